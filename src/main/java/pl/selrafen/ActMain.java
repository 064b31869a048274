/*
 * Builds the app's main tabbed screen once the user is logged in, and otherwise sends them to the
 * login screen and closes. For a logged-in user, onCreate registers for GCM push, adds five tabs,
 * each hosting its own activity, and then picks the starting tab from the intent. It also sets up
 * MoPub ads for users without premium. The same tab selection is applied to later intents
 * delivered through onNewIntent. The lifecycle methods pair location connect and disconnect around
 * resume and pause, report start and stop to analytics, and free the ads and the image cache on
 * destroy.
 */
package pl.selrafen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import net.zalsarix.util.HFilesystem;
import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HLocation;
import net.zalsarix.util.HMoPub;
import net.zalsarix.util.HSettings;
import net.zalsarix.util.Log;

public class ActMain extends TabActivity {
	private static final String LOG_TAG = "ActMain";
	/**
	 * Public and static, so it can be reached without an instance. It is assigned only on the
	 * logged-in path of onCreate, and processIntent depends on it being set.
	 */
	public static TabHost mTabHost;
	private MoPubView adView;
	private MoPubInterstitial adInterstitial;

	protected LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Null is passed instead of savedInstanceState, so the superclass restores no saved state
		// and the tabs are always rebuilt from scratch.
		super.onCreate(null);
		setContentView(R.layout.main);

		AppData.udid = HFilesystem.getUniqueId();
		Log.v(LOG_TAG, "onCreate");

		// A fresh map is created on every creation of this screen, replacing whatever FrgUsers
		// held from an earlier instance.
		FrgUsers.fragments = new SparseArray<>();

		// When not logged in, the login screen is started with NO_HISTORY and this activity
		// finishes at once, so no tabs or ads are set up and mTabHost is not assigned here.
		if (AppData.isLogged) {
			Log.v(LOG_TAG, "After login");

			gcm();

			mTabHost = getTabHost();
			Intent intent;
			View tabview;
			TabHost.TabSpec spec;

			// The order tabs are added in fixes their indexes: 0 users, 1 places, 2 messages, 3
			// profile, 4 settings. processIntent selects tabs by these indexes.
			intent = new Intent().setClass(this, ActUsers.class);
			tabview = createTabView(mTabHost.getContext(), getResources()
					.getString(R.string.tab_people), R.drawable.ic_users_tab);
			spec = mTabHost.newTabSpec("users").setIndicator(tabview)
					.setContent(intent);
			mTabHost.addTab(spec);

			intent = new Intent().setClass(this, ActPlaces.class);
			tabview = createTabView(mTabHost.getContext(), getResources()
					.getString(R.string.tab_places), R.drawable.ic_places_tab);
			spec = mTabHost.newTabSpec("places").setIndicator(tabview)
					.setContent(intent);
			mTabHost.addTab(spec);

			intent = new Intent().setClass(this, ActMessages.class);
			tabview = createTabView(mTabHost.getContext(), getResources()
					.getString(R.string.tab_priv), R.drawable.ic_messages_tab);
			spec = mTabHost.newTabSpec("messages").setIndicator(tabview)
					.setContent(intent);
			mTabHost.addTab(spec);

			intent = new Intent().setClass(this, ActProfile.class);
			tabview = createTabView(mTabHost.getContext(), getResources()
					.getString(R.string.tab_me), R.drawable.ic_profile_tab);
			spec = mTabHost.newTabSpec("myprofile").setIndicator(tabview)
					.setContent(intent);
			mTabHost.addTab(spec);

			intent = new Intent().setClass(this, ActSettings.class);
			tabview = createTabView(mTabHost.getContext(), getResources()
					.getString(R.string.tab_settings), R.drawable.ic_settings_tab);
			spec = mTabHost.newTabSpec("settings").setIndicator(tabview)
					.setContent(intent);
			mTabHost.addTab(spec);

			// This must come after all tabs are added, because setCurrentTab selects by index.
			processIntent(getIntent());

			// Premium users get no ads created; the banner view is only looked up, so onDestroy
			// still has it to destroy. Without premium, the interstitial is skipped when the
			// intent carries disableInterstitial=true.
			if (!AppData.isPremium) {
				if (!getIntent().getBooleanExtra("disableInterstitial", false))
					this.adInterstitial = HMoPub.initInterstitial(this);
				this.adView = HMoPub.initBanner(this, R.id.adholder);
			} else {
				this.adView = (MoPubView) findViewById(R.id.adholder);
			}

		} else {
			AppData.isLogged = false;

			Intent i = new Intent(this, ActLogin.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(i);

			finish();
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.v(LOG_TAG, "onNewIntent");

		// The tab is chosen from the new intent before the superclass call.
		processIntent(intent);
		super.onNewIntent(intent);
	}

	protected void processIntent(Intent intent) {
		Log.v(LOG_TAG, "processIntent");

		int iCurrentTab = 0;
		Bundle extras = intent.getExtras();

		if ((extras != null) && (extras.containsKey("start_tab"))) {
			int i = extras.getInt("start_tab");

			// Only values 0 to 3 are accepted. For example, start_tab=2 opens the messages tab,
			// while 7, -1 or a missing key falls back to tab 0, the users tab.
			if ((i >= 0) && (i < 4)) {
				iCurrentTab = i;
			}

		}

		mTabHost.setCurrentTab(iCurrentTab);
	}

	@Override
	public void onResume() {
		Log.v(LOG_TAG, "onResume");

		super.onResume();

		geoCheck();

		// The reminder view is looked up again on every resume and kept in AppData, so tab
		// activities can reach it; ActMessages hides it in its onPause.
		AppData.premiumReminder = (RelativeLayout) findViewById(R.id.rlPremiumReminder);
		AppData.premiumReminder.setOnClickListener(HPremiumReminder.click);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Tracks whether this screen's window currently has focus, in shared state others can
		// read.
		AppData.mainIsStarted = hasFocus;

		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPause() {
		Log.v(LOG_TAG, "onPause");

		// Location is released on every pause; geoCheck in onResume reconnects it only if the
		// "geo" setting is on.
		HLocation.disconnect(App.getAppContext());

		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.v(LOG_TAG, "onDestroy");

		if (adView != null) {
			adView.destroy();
		}

		if (adInterstitial != null) {
			adInterstitial.destroy();
		}

		HLoadImage.cleanOldCache();

		super.onDestroy();
	}

	/**
	 * The "geo" setting defaults to false, so location stays disconnected until it has been
	 * switched on.
	 */
	public void geoCheck() {
		if (HSettings.getBoolean("geo", false))
			HLocation.connect(App.getAppContext());
		else
			HLocation.disconnect(App.getAppContext());
	}

	public void geoSettings() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The dialog cannot be dismissed with Back. "Yes" opens the system location settings with
		// request code 0, and "Cancel" just closes it.
		builder.setTitle(R.string.geo_setting_title)
				.setMessage(R.string.geo_setting_msg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								startActivityForResult(
										new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS),
										0);
							}
						})
				.setNegativeButton(getResources().getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		// create alert dialog
		final AlertDialog alert = builder.create();

		// show it
		alert.show();
	}

	/**
	 * If checkDevice throws, the error is only logged and registration still goes on;
	 * checkManifest is not guarded.
	 */
	protected void gcm() {
		try {
			GCMRegistrar.checkDevice(this);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Device not support GCM or there is no Gapps");
		}
		GCMRegistrar.checkManifest(this);

		AppData.registrationId = GCMRegistrar.getRegistrationId(this);
		// An empty registration id means the device is not yet registered, so a registration with
		// the sender id is requested; otherwise the stored id is only logged.
		if (AppData.registrationId.equals(""))
			GCMRegistrar.register(this, AppData.GCM_SENDER_ID);
		else
			Log.v(LOG_TAG, "Already registered: " + AppData.registrationId);
	}

	/**
	 * Inflates the tab indicator with no parent, which is why the lint warning is suppressed, and
	 * fills in the tab's icon and label.
	 */
	@SuppressLint("InflateParams")
	private static View createTabView(final Context context, final String text,
			final int img) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		ImageView icon = (ImageView) view.findViewById(R.id.icon);
		icon.setImageResource(img);
		tv.setText(text);
		return view;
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

}
