/*
 * Hosts a ViewPager of user list pages, one for each entry in the application's aPage list, and
 * keeps per-page state in the static data map keyed by each page's "key". The selected page index
 * is kept in the static focusedPage, so it outlives the activity and is restored in onCreate. A
 * Handler published through AppData.usersHandler lets other code trigger refreshUsers, which drops
 * all cached page data and rebinds the adapter and indicator. The refresh button and the header
 * message both handle clicks. A receiver for new-message broadcasts is registered only between
 * onResume and onPause.
 */
package pl.selrafen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.PivotPageIndicator;

import java.util.HashMap;

import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

public class ActUsers extends FragmentActivity implements View.OnClickListener {

    private static final String LOG_TAG = "ActUsers";
    private AdpUsersPager mAdapter;
    private ViewPager mPager;
    private PivotPageIndicator indicator;
    private BroadcastReceiver broadcastNewMsgReceiver;
    private TextView tvHeadMsg;
    private ImageButton ibRefresh;
    private ImageView ivExtra;

    /**
     * Defaults to the second page; onCreate restores it only when a page with that index exists.
     */
    public static int focusedPage = 1;
    /**
     * Values are maps whose "status" is read in onPageSelected; refreshUsers replaces the whole
     * map.
     */
    public static HashMap<String, Object> data = new HashMap<String, Object>();
    public HashMap<String, Object> hmItem;

    @SuppressLint("HandlerLeak")
    public Handler mGeoOnHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.v(LOG_TAG, "handleMessage");
            if (hasWindowFocus()) {
                refreshUsers();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate");
        // Passing null instead of the saved bundle means no saved fragment or view state is
        // restored, so pages come only from the adapter.
        super.onCreate(null);
        setContentView(R.layout.users);

        // Published so code outside this activity can post to mGeoOnHandler; onDestroy clears it
        // again.
        AppData.usersHandler = mGeoOnHandler;

        ibRefresh = (ImageButton) findViewById(R.id.refresh);
        ibRefresh.setOnClickListener(this);

        tvHeadMsg = (TextView) findViewById(R.id.header_msg);
        tvHeadMsg.setOnClickListener(this);
        broadcastNewMsgReceiver = new RcvNewMsg(tvHeadMsg);
        ivExtra = (ImageView) findViewById(R.id.ivExtra);

        mAdapter = new AdpUsersPager(this, getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.viewpager);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new MyPageChangeListener());
        // Keeps one page on each side of the current one alive.
        mPager.setOffscreenPageLimit(1);

        indicator = (PivotPageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        indicator.addPageSelectedListener(new MyPageChangeListener());

        // With three pages and focusedPage 2 the pager opens on page 2; with only two pages it
        // stays on its initial page.
        if (getPageCount() > focusedPage) {
            mPager.setCurrentItem(focusedPage);
            indicator.onPageSelected(focusedPage);
        }
    }

    @Override
    protected void onResume() {
        Log.v(LOG_TAG, "onResume:" + focusedPage);
        super.onResume();

        ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);

        // Makes the pager rebind its pages against the current static data each time the screen
        // returns.
        mAdapter.notifyDataSetChanged();

        IntentFilter filter = new IntentFilter();
        filter.addAction(AppData.broadcastActionNewMsg);
        // Paired with unregisterReceiver in onPause; unregistering a receiver that is not
        // registered throws, so the two calls must stay in these matching callbacks.
        registerReceiver(broadcastNewMsgReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();

        HPremiumReminder.hide(AppData.premiumReminder);
        unregisterReceiver(broadcastNewMsgReceiver);
    }

    @Override
    protected void onDestroy() {
        AppData.usersHandler = null;
        mGeoOnHandler = null;

        super.onDestroy();
    }

    /**
     * These lookups read the application's aPage list, so position must be within 0 to
     * getPageCount() - 1.
     */
    public String getKeyOnPosition(int position) {
        return ((App) getApplicationContext()).aPage.get(position).get("key");
    }

    public String getTitleOnPosition(int position) {
        return ((App) getApplicationContext()).aPage.get(position).get("title");
    }

    public String getRadarOnPosition(int position) {
        return ((App) getApplicationContext()).aPage.get(position).get("radar");
    }

    public int getPageCount() {
        return ((App) getApplicationContext()).aPage.size();
    }

    public void refreshUsers() {
        Log.v(LOG_TAG, "refreshUsers");

        // A fresh map drops every page's cached data. Setting the adapter again and rebinding the
        // indicator makes the pager recreate its pages rather than only being notified.
        data = new HashMap<String, Object>();
        mAdapter.notifyDataSetChanged();
        mPager.setAdapter(mAdapter);
        indicator.setViewPager(mPager);
        indicator.invalidate();
    }

    @Override
    public void onStart() {
        super.onStart();

        App.gaReportActivity(this, "start");
    }

    @Override
    public void onStop() {
        super.onStop();

        App.gaReportActivity(this, "stop");
    }

    @Override
    public void onClick(View v) {
        if (v == ibRefresh) {
            // The connectivity check and the dialog both use getParent(), so this screen relies on
            // being hosted inside a parent activity.
            if (!Helper.isOnline((this.getParent()))) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
                builder.setTitle(R.string.err_nonet_title).setMessage(R.string.err_nonet_msg).setCancelable(false)
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                try {
                    Log.v("ActUsers", "ActUsers.focusedPage: " + focusedPage);
                    // Reloads only the focused page; any exception is logged, and the click then
                    // has no other effect.
                    FrgUsers.newInstance(focusedPage).refreshData();
                } catch (Exception e) {
                    Log.e("ActUsers", "e" + e.getLocalizedMessage());
                }
            }
        } else if (v.getId() == R.id.header_msg) {
            // Tapping the header message switches the host's tab to the messages tab.
            ActMain.mTabHost.setCurrentTab(AppData.TAB_MSGS);
        }
    }

    private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Stored first so the refresh button and a later onCreate both use the page just
            // selected.
            focusedPage = position;
            String key = getKeyOnPosition(position);
            Log.v(LOG_TAG, "onPageSelected: " + focusedPage + ", key: " + key);

            hmItem = (HashMap<String, Object>) data.get(key);
            // The refresh button is hidden only while the page's status is "load". A page with no
            // entry yet, with status "empty" or with any other status shows it. An existing entry
            // must carry "status".
            if (hmItem == null || hmItem.get("status").equals("empty")) {
                ibRefresh.setVisibility(View.VISIBLE);
            } else if (hmItem.get("status").equals("load")) {
                ibRefresh.setVisibility(View.INVISIBLE);
            } else {
                ibRefresh.setVisibility(View.VISIBLE);
            }

            HPremiumReminder.hide(AppData.premiumReminder);

            FrgUsers.newInstance(position).pageSelected();
            // Leaving any page other than page 0 also hides the keyboard through page 0's
            // fragment.
            if (position != 0) {
                FrgUsers.newInstance(0).hideKeyboard();
            }
        }
    }
}
