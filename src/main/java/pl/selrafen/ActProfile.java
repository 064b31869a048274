/*
 * Shows the user's own profile, fetched with the "myprofile" request: name, age and city, status
 * text, and a paging strip of pictures. onResume downloads the profile through the inner
 * DownloadFile task when nothing is loaded yet or the static bReload flag is set; otherwise it
 * redraws from data already held. The task fills the static hmUserData, hmUserPic and
 * hmUserDetail, which ActProfileImages reads directly, then sets sStatus, and refreshView turns
 * that status into one of three layouts. A new-message receiver is registered in onResume and
 * unregistered in onPause, so the header count updates only while the screen is visible.
 */
package pl.selrafen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActProfile extends Activity implements View.OnClickListener {

	// My Debugging
	private static final String LOG_TAG = "ActProfile";

	protected String sUser;
	protected String sStatus;
	/**
	 * Static so other activities can read the loaded profile; the keys are the ones insertData
	 * writes, such as "name", "age" and "pic_count".
	 */
	public static HashMap<String, String> hmUserData = null; // User-Date
	/**
	 * Picture entries with "thumb", "uri" and "desc" keys, in server order.
	 */
	public static ArrayList<HashMap<String, String>> hmUserPic = null; // User-Date
	/**
	 * Detail groups, each holding "name", "key" and an "items" list of label/value maps.
	 */
	public static ArrayList<HashMap<String, Object>> hmUserDetail = null; // User-Date

	/**
	 * When set, the next onResume reloads the profile and clears the flag.
	 */
	public static boolean bReload = false;

	protected ArrayList<String> data;
	protected ScrollView svScroll;
	protected RelativeLayout rlError;
	protected TextView tvHeadMsg;
	protected ImageButton ibRefresh;
	protected ImageView ivNext;
	protected ImageView ivPrev;

	private RelativeLayout rlEdit;
	private RelativeLayout rlPics;
	private ImageView ivExtra;

	protected ViewPager mPager;
	protected AdpProfileImagesPager mAdapter;
	private BroadcastReceiver broadcastNewMsgReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		// Reset Values
		sStatus = "empty";
		hmUserData = null;
		hmUserPic = new ArrayList<HashMap<String, String>>();
		hmUserDetail = new ArrayList<HashMap<String, Object>>();

		svScroll = (ScrollView) findViewById(R.id.scrollview);
		rlError = (RelativeLayout) findViewById(R.id.error);
		ibRefresh = (ImageButton) findViewById(R.id.refresh);
		ibRefresh.setOnClickListener(this);

		ivExtra = (ImageView) this.findViewById(R.id.ivExtra);

		tvHeadMsg = (TextView) findViewById(R.id.header_msg);
		tvHeadMsg.setOnClickListener(this);

		// Init Broadcast Receiver
		broadcastNewMsgReceiver = new RcvNewMsg(tvHeadMsg);

		RelativeLayout lStatus = (RelativeLayout) findViewById(R.id.status);
		lStatus.setOnClickListener(this);

		rlEdit = (RelativeLayout) findViewById(R.id.rlEdit);
		rlEdit.setOnClickListener(this);

		rlPics = (RelativeLayout) findViewById(R.id.rlPics);
		rlPics.setOnClickListener(this);

		ivNext = (ImageView) findViewById(R.id.next);
		ivPrev = (ImageView) findViewById(R.id.prev);

		mPager = (ViewPager) findViewById(R.id.viewpager);
		mPager.setOnPageChangeListener(new MyPageChangeListener());

		// The pager starts on the empty list, and refreshView later replaces the adapter with one
		// over the downloaded list.
		mAdapter = new AdpProfileImagesPager(this, hmUserPic);
		mPager.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();

		tvHeadMsg.setText(AppData.sCountMsg);
		ivExtra.setVisibility(AppData.isPremium == true ? View.VISIBLE : View.GONE);

		if (sStatus.equals("empty") || bReload) {
			bReload = false;

			// Fresh containers are required because insertData writes into hmUserData and appends
			// to hmUserPic rather than replacing them; reusing the old list would show each
			// picture twice.
			hmUserData = new HashMap<String, String>();
			hmUserPic = new ArrayList<HashMap<String, String>>();

			enableLoading();
			startDownload();
		} else
			refreshView(false);

		// Init Msg-Broadcast
		final IntentFilter filter = new IntentFilter();
		filter.addAction(AppData.broadcastActionNewMsg);
		registerReceiver(broadcastNewMsgReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Delete Msg-Broadcast
		unregisterReceiver(broadcastNewMsgReceiver);
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.refresh) {
			hmUserData = new HashMap<String, String>();
			hmUserPic = new ArrayList<HashMap<String, String>>();

			enableLoading();
			startDownload();

		} else if (v.getId() == R.id.header_msg)
			ActMain.mTabHost.setCurrentTab(AppData.TAB_MSGS);

		else if (v.getId() == R.id.image) {
			// Opens the full-screen viewer at the current page only when the profile reports at
			// least one picture; "pic_count" is absent until a load succeeds.
			if (hmUserData.get("pic_count") != null && !hmUserData.get("pic_count").equals("0")) {
				final Intent i = new Intent(this, ActProfileImages.class);
				i.putExtra("position", mPager.getCurrentItem());
				startActivity(i);
			}
		} else if (v.getId() == R.id.status) {
			final Intent i = new Intent(this, ActProfileStatus.class);
			startActivity(i);
		} else if (v == rlEdit) {
			final Intent i = new Intent(this, ActEdit.class);
			startActivity(i);
		} else if (v == rlPics) {
			final Intent i = new Intent(this, ActEditPics.class);
			startActivity(i);
		}
	}

	/**
	 * The refresh button is hidden while a request runs, and disableLoading shows it again.
	 */
	public void enableLoading() {
		ibRefresh.setVisibility(View.INVISIBLE);
	}

	public void disableLoading() {
		ibRefresh.setVisibility(View.VISIBLE);
	}

	/**
	 * start AsyncTask
	 */
	private void startDownload() {
		Log.v(LOG_TAG, "startDownload");
		// When offline, no request is made and sStatus keeps its value; only the refresh button
		// comes back, so the user can retry.
		if (!Helper.isOnline(this)) {
			disableLoading();

		} else {
			// Execute AsyncTask
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("auth", AppData.authToken);
			final String url = DownloadFile.buildUri("myprofile", params);
			new DownloadFile().execute(url);
		}
	}

	protected void refreshView(final boolean bAnimation) {
		tvHeadMsg.setText(AppData.sCountMsg); // Message-count

		// "empty" shows the still-blank profile with refresh hidden, "error" swaps the profile for
		// the error panel, and any other status fills the views from hmUserData.
		if (sStatus.equals("empty")) {
			svScroll.setVisibility(ScrollView.VISIBLE);
			rlError.setVisibility(RelativeLayout.GONE);
			enableLoading();
		} else if (sStatus.equals("error")) {
			svScroll.setVisibility(ScrollView.GONE);
			rlError.setVisibility(RelativeLayout.VISIBLE);
			disableLoading();
		} else {
			disableLoading();
			rlError.setVisibility(RelativeLayout.GONE);

			final TextView tvName = (TextView) findViewById(R.id.name);
			tvName.setText(hmUserData.get("name"));

			final TextView tvDesc = (TextView) findViewById(R.id.desc);
			tvDesc.setText(hmUserData.get("age") + ", " + hmUserData.get("city"));

			final TextView tvStatus = (TextView) findViewById(R.id.status_text);
			tvStatus.setText(hmUserData.get("user_status"));

			// Refresh Images
			mAdapter = new AdpProfileImagesPager(this, hmUserPic);
			mPager.setAdapter(mAdapter);

			// The new adapter starts on the first page, so with two or more pictures only the next
			// arrow is shown.
			if (hmUserPic.size() < 2) {
				ivNext.setVisibility(ImageView.INVISIBLE);
				ivPrev.setVisibility(ImageView.INVISIBLE);
			} else {
				ivNext.setVisibility(ImageView.VISIBLE);
				ivPrev.setVisibility(ImageView.INVISIBLE);
			}

			if (bAnimation) {
				final Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				// fillAfter keeps the faded-in end state after the animation finishes.
				in.setFillAfter(true);
				svScroll.setVisibility(ScrollView.VISIBLE);
				svScroll.startAnimation(in);
			} else
				svScroll.setVisibility(ScrollView.VISIBLE);
		}
	}

	class DownloadFile extends ApiBackend {

		public DownloadFile() {
			super(ActProfile.this.getApplicationContext());
		}

		@Override
		protected void insertData(final JSONObject json) {

			try {
				// getString and getJSONArray throw when their key is missing, so a body lacking
				// any expected field ends in the catch with isError set, possibly after some
				// fields and pictures were already stored.
				if (!json.isNull("body")) {
					final JSONObject body = json.getJSONObject("body");
					hmUserData.put("name", body.getString("user_name"));
					hmUserData.put("online", body.getString("online"));
					hmUserData.put("age", body.getString("age"));
					hmUserData.put("city", body.getString("user_city"));
					hmUserData.put("radar", body.getString("distance"));
					hmUserData.put("pm_new", body.getString("pm_new"));
					hmUserData.put("pm_count", body.getString("pm_count"));
					hmUserData.put("user_status", body.getString("user_status"));
					hmUserData.put("user_statustext", body.getString("user_statustext"));
					hmUserData.put("pic_count", body.getString("pic_count"));

					// pic
					HashMap<String, String> map;
					final JSONArray pic = body.getJSONArray("pic");
					if (pic.length() > 0)
						for (int i = 0; i < pic.length(); i++) {
							final JSONObject jsonItem = pic.getJSONObject(i);
							map = new HashMap<String, String>();
							map.put("thumb", jsonItem.getString("thumb"));
							map.put("uri", jsonItem.getString("uri"));
							map.put("desc", jsonItem.getString("desc"));
							hmUserPic.add(map);
						}

					// detail, rebuilt with every response
					hmUserDetail = new ArrayList<HashMap<String, Object>>();
					HashMap<String, Object> map2;
					final JSONArray detail = body.getJSONArray("detail");
					if (detail.length() > 0)
						for (int i = 0; i < detail.length(); i++) {
							final JSONObject jsonDetail = detail.getJSONObject(i);
							map2 = new HashMap<String, Object>();
							map2.put("name", jsonDetail.getString("name"));
							map2.put("key", jsonDetail.getString("key"));

							// item-list
							final ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
							HashMap<String, String> mapItem;
							final JSONArray jsonItems = jsonDetail.getJSONArray("items");
							if (jsonItems.length() > 0)
								for (int j = 0; j < jsonItems.length(); j++) {
									final JSONObject jsonItem = jsonItems.getJSONObject(j);
									mapItem = new HashMap<String, String>();
									mapItem.put("label", jsonItem.getString("label"));
									mapItem.put("value", jsonItem.getString("value"));

									items.add(mapItem);
								}
							map2.put("items", items);
							hmUserDetail.add(map2);
						}

					isError = false;
				} else
					isError = true;
			} catch (final Exception e) {
				isError = true;
				Log.e("A", e.getLocalizedMessage());
			}

		}

		@Override
		protected void onPostExecute(final String unused) {

			// finish() does not end this method; the status and the redraw below still run.
			if (!checkResponse(ActProfile.this))
				ActProfile.this.finish();

			if (isError) {
				sStatus = "error";
			} else
				sStatus = "ok";

			refreshView(true);
			disableLoading();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		App.gaReportActivity(this, "start");
	}

	@Override
	public void onStop() {
		super.onStop();
		// Tracker Beenden, bitte in onStop() aufrufen
		App.gaReportActivity(this, "stop");
	}

	// Page-Turn-Listener
	private class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(final int position) {
			// With three pictures, page 0 shows only the next arrow, page 2 only the previous one,
			// and page 1 both; with fewer than two pictures both arrows stay hidden.
			if (hmUserPic.size() < 2) {
				ivNext.setVisibility(ImageView.INVISIBLE);
				ivPrev.setVisibility(ImageView.INVISIBLE);
			} else if (position == 0) {
				ivNext.setVisibility(ImageView.VISIBLE);
				ivPrev.setVisibility(ImageView.INVISIBLE);
			} else if (hmUserPic.size() - 1 == position) {
				ivNext.setVisibility(ImageView.INVISIBLE);
				ivPrev.setVisibility(ImageView.VISIBLE);
			} else {
				ivNext.setVisibility(ImageView.VISIBLE);
				ivPrev.setVisibility(ImageView.VISIBLE);
			}
		}
	}
}
