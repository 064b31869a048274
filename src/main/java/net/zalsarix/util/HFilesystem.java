package net.zalsarix.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class HFilesystem {
	private static final String TAG = "HFilesystem";

	/**
	 * An id of this installation, made once and kept in the settings across starts.
	 */
	public static String getUniqueId() {
		String id = HSettings.getString("udid", "");
		if (id.equals("")) {
			id = UUID.randomUUID().toString();
			HSettings.putString("udid", id);
		}
		return id;
	}

	/**
	 * The directory "name" (or "cache" for "") under Android/data/<package> on external storage
	 * when it is mounted, else the app's cache directory; it is created when missing.
	 */
	public static File getDirectory(Context ctx, String type) {
		if (type.equals("")) type = "cache";
		File dir = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    File sdDir = Environment.getExternalStorageDirectory();
		    dir = new File(sdDir + "/Android/data/" + ctx.getApplicationContext().getApplicationInfo().packageName, type);
		} else {
		    dir = ctx.getApplicationContext().getCacheDir();
		}
		if (!dir.exists()) dir.mkdirs();
		return dir;
	}

	/**
	 * Writes an empty ".nomedia" file into dirPath, which keeps media scanners out. True when it
	 * is there afterwards.
	 */
	public static boolean createNomediaFile(String dirPath) {
		File f = new File(dirPath, ".nomedia");
		try {
			return f.exists() || f.createNewFile();
		} catch (IOException e) {
			Log.e(TAG, "createNomediaFile: " + e.getMessage());
			return false;
		}
	}

	/**
	 * A file name for a URL: the hex SHA-1 of the whole URL, "#" suffix included, so each URL
	 * keeps its own file.
	 */
	public static String safeFileName(String url) {
		return Helper.sha1(url);
	}

	/**
	 * Bytes of all files under dir.
	 */
	public static long dirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? dirSize(f) : f.length();
			}
		}
		return size;
	}
}
