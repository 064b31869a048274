/*
 * Logging facade that copies every message, stamped with time of day, tag and thread, into an
 * in-memory queue capped at the last 200 lines. It forwards the message to Android logcat only
 * when App.LOG_ENABLED is set. processDebugClicks turns a burst of rapid calls into an info dialog
 * with app, signing and device details. That dialog can send the details through a share chooser,
 * or open a second dialog listing and sending the buffered log.
 */
package net.zalsarix.util;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import pl.selrafen.App;
import pl.selrafen.R;

public class Log {
    private static int debugClicks; // used by processDebugClicks()
    private static long debugClickLast; // used by processDebugClicks()

    private static final int QUEUE_MAX = 200;
    /**
     * Concurrent queue because logging can come from any thread; oldest entries sit at the head
     * and are dropped first.
     */
    private static Queue<String> queue = new ConcurrentLinkedQueue<String>();

    /**
     * Buffered even when LOG_ENABLED is false, so the in-app log dialog still has messages.
     */
    public static void i(String tag, String string) {
        addToQueue(tag, string);

        if (App.LOG_ENABLED) {
            android.util.Log.i(tag, "| Thread: " + Thread.currentThread().getName() + " | " + string);
        }
    }

    public static void e(String tag, String string) {
        addToQueue(tag, string);

        if (App.LOG_ENABLED) {
            android.util.Log.e(tag, "| Thread: " + Thread.currentThread().getName() + " | " + string);
        }
    }

    public static void d(String tag, String string) {
        addToQueue(tag, string);

        if (App.LOG_ENABLED) {
            android.util.Log.d(tag, "| Thread: " + Thread.currentThread().getName() + " | " + string);
        }
    }

    public static void v(String tag, String string) {
        addToQueue(tag, string);

        if (App.LOG_ENABLED) {
            android.util.Log.v(tag, "| Thread: " + Thread.currentThread().getName() + " | " + string);
        }
    }

    public static void w(String tag, String string) {
        addToQueue(tag, string);

        if (App.LOG_ENABLED) {
            android.util.Log.w(tag, "| Thread: " + Thread.currentThread().getName() + " | " + string);
        }
    }

    public static void dumpBundle(String tag, Bundle bundle) {
        if (bundle == null) {
            addToQueue(tag, "dumpBundle(null)");

            if (App.LOG_ENABLED) {
                android.util.Log.d(tag, "| dumpBundle(null)");
            }
        } else {
            // One line per key, formatted as the value, then its class name, with "[null]"
            // standing in for both when the value is null.
            for (String key : bundle.keySet()) {
                Object val = bundle.get(key);
                String sVal = String.format("dumpBundle | key: %s, val: %s (%s)",
                        key,
                        (val != null) ? val.toString() : "[null]",
                        (val != null) ? val.getClass().getName() : "[null]");

                addToQueue(tag, sVal);

                if (App.LOG_ENABLED) {
                    android.util.Log.d(tag, "| " + sVal);
                }
            }
        }
    }

    /**
     * Counts rapid calls: a call within 3000 ms of the previous one increments the count, and a
     * slower one resets it to 0. The first tap of a burst sets 0, so the sixth tap, each within 3
     * s of the last, reaches 5 and opens the dialog.
     */
    public static void processDebugClicks(final Context ctx) {
        if (debugClickLast > System.currentTimeMillis() - 3000) {
            debugClicks++;
        } else {
            debugClicks = 0;
        }
        if (debugClicks > 4) {
            String sI = "ENV: " + App.ENV + "\n";
            sI += "APP_VERSION: " + App.APP_VERSION + "\n";
            sI += "APP_VERSION_INT: " + App.APP_VERSION_INT + "\n";
            sI += "-------------------------------------------\n";
            sI += "AppStartCount: " + HSettings.getInt("AppStartCount", 1) + "\n";
            PackageManager pm = ctx.getPackageManager();
            try {
                // Failures reading package info are printed and skipped, so the dialog still opens
                // with just those lines missing.
                ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
                String installer = pm.getInstallerPackageName(appInfo.packageName);
                // The installer package is compared with the Play Store's package name; a null
                // installer prints "null" and counts as not Play Store.
                sI += "Installer: " + installer + " (" + (("com.android.vending".equals(installer)) ? "Play Store" : "NOT Play Store") + ")\n";
                File f = new File(appInfo.publicSourceDir);
                sI += "APK size: " + readableFileSize(f.length()) + "\n";
                sI += "targetSdkVersion: " + appInfo.targetSdkVersion + "\n";
            } catch (Exception e) {
                e.printStackTrace();
            }

            sI += "Signature MD5: " + SignedCertificates.getCertificate((Application) App.getAppContext(), "MD5") + "\n";
            sI += "Signature SHA1: " + SignedCertificates.getCertificate((Application) App.getAppContext(), "SHA1") + "\n";
            sI += "-------------------------------------------\n";
            sI += "OS: " + App.OS + "\n";
            sI += "Android: " + android.os.Build.VERSION.RELEASE + " (SDK_INT: " + android.os.Build.VERSION.SDK_INT + ")\n";
            sI += "Manufacturer: " + android.os.Build.MANUFACTURER + "\n";
            sI += "Model: " + android.os.Build.BRAND + ", " + android.os.Build.MODEL + "\n";
            sI += "Product: " + android.os.Build.PRODUCT + " (" + android.os.Build.DEVICE + ")\n";

            // Copied into a final local so the anonymous Send handlers can use the finished text.
            final String sSendI = sI;
            AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                    .setTitle("App info")
                    .setMessage(sI)
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + App.getAppContext().getResources().getString(R.string.app_name) + "] App info");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, sSendI);
                        ctx.startActivity(Intent.createChooser(emailIntent, null));
                        }
                    })
                    .setNeutralButton("Log", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Joins the buffered lines oldest first, one per line, or shows a
                            // placeholder when nothing was logged.
                            String s = "Log is empty.";
                            if (queue.size() > 0) {
                                s = "";
                                Iterator<String> it = queue.iterator();
                                while (it.hasNext()) {
                                    s += it.next() + "\n";
                                }
                            }
                            final String sSend = s;
                            AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                                    .setTitle("Last " + QUEUE_MAX + " log messages")
                                    .setMessage(s)
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                        emailIntent.setType("text/plain");
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + App.getAppContext().getResources().getString(R.string.app_name) + "] App log");
                                        // The sent log carries the app info text, a separator,
                                        // then the buffered lines.
                                        emailIntent.putExtra(Intent.EXTRA_TEXT, sSendI + "\n------------------\n" + sSend);
                                        ctx.startActivity(Intent.createChooser(emailIntent, null));
                                        }
                                    })
                                    .create();
                            alertDialog.show();
                            // The message TextView exists only after show(), so the font size is
                            // set afterwards.
                            TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
                            tv.setTextSize(10);
                        }
                    })
                    .create();
            alertDialog.show();
            TextView tv = (TextView) alertDialog.findViewById(android.R.id.message);
            tv.setTextSize(12);
            // Resetting here means another five rapid taps are needed to open the dialog again.
            debugClicks = 0;
        }
        debugClickLast = System.currentTimeMillis();
    }

    /**
     * Picks the 1024-based unit from the base-1024 logarithm. For 1536 bytes,
     * log10(1536)/log10(1024) is about 1.06, which truncates to 1, and 1536/1024 formats as "1.5
     * KB". Zero and negative sizes return "0 B" before the logarithm is taken.
     */
    public static String readableFileSize(long size) {
        if(size <= 0) return "0 B";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    private static void addToQueue(String tag, String string) {
        Calendar calendar = Calendar.getInstance();
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);

        // Each entry reads like "09:05:07 | tag | Thread: main | message", with hours, minutes and
        // seconds zero-padded to two digits.
        queue.add(
                ((h < 10) ? "0" : "") + h + ":"
                        + ((m < 10) ? "0" : "") + m + ":"
                        + ((s < 10) ? "0" : "") + s + " | "
                        + tag + " | Thread: " + Thread.currentThread().getName() + " | " + string);

        // Removes the head after each add once the size passes QUEUE_MAX, keeping the newest 200
        // lines.
        if (queue.size() > QUEUE_MAX) {
            queue.remove();
        }
    }
}
