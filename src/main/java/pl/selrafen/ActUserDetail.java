/*
 * Shows one user's summary and one detail section as label/value rows, all read from static maps
 * held by ActUser. onCreate binds the header views and sets up a banner ad for non-premium users.
 * onResume refills every view from the current ActUser data, so changes made while the screen was
 * away appear when it returns. The section shown is chosen by the "position" intent extra, which
 * indexes ActUser.hmUserDetail. onStart and onStop report to App analytics, and onDestroy releases
 * the ad view.
 */
package pl.selrafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HMoPub;

public class ActUserDetail extends Activity {

	protected RelativeLayout rlItem;
	protected LinearLayout llDivider;
	protected LayoutInflater mInflater;
	protected HashMap<String, Object> hmItem;
	protected int position;
	protected TextView tvHeadMsg;
	private View ivExtra;
	private MoPubView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_detail);

		Intent in = getIntent();
		// getExtras() must be non-null: the launching intent has to carry the "position" int,
		// which later picks the entry from ActUser.hmUserDetail.
		position = in.getExtras().getInt("position");

		mInflater = getLayoutInflater();

		tvHeadMsg = (TextView) findViewById(R.id.header_msg);
		ivExtra = (ImageView) findViewById(R.id.ivExtra);

		// AdView
		if (!AppData.isPremium) {
			adView = HMoPub.initBanner(ActUserDetail.this, R.id.adholder);
		} else {
			// Premium users get no banner set up, but the holder is still kept in adView, so
			// onDestroy destroys it in both cases.
			adView = (MoPubView) findViewById(R.id.adholder);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onResume() {
		super.onResume();

		// Re-read on every resume, so a premium change made while this screen was hidden takes
		// effect here.
		ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);
		tvHeadMsg.setText(AppData.sCountMsg);

		TextView tv = (TextView) findViewById(R.id.name);
		tv.setText(ActUser.hmUserData.get("name"));

		// The line reads "age" alone or "age, city": the city part is added only when non-empty,
		// so age "30" with an empty city gives just "30".
		String sText = ActUser.hmUserData.get("age");
		if (ActUser.hmUserData.get("city").length() > 0)
			sText += ", " + ActUser.hmUserData.get("city");

		tv = (TextView) findViewById(R.id.desc);
		tv.setText(sText);
		tv = (TextView) findViewById(R.id.radar);
		tv.setText(ActUser.hmUserData.get("radar"));
        ImageView ivOnline = (ImageView) findViewById(R.id.online);
        if (ActUser.hmUserData.get("online").equals("0")) {
            ivOnline.setImageResource(R.drawable.ic_offline_med);
        } else {
            ivOnline.setImageResource(R.drawable.ic_online_med);
        }

		// load main pic
		String url = ActUser.hmUserPic.get(0).get("thumb");
		ImageView iv = (ImageView) findViewById(R.id.image);
		if (url.length() > 0) {
			HLoadImage.load(iv, url);
		}

		// The entry must hold an "items" list of maps with "label" and "value" keys.
		hmItem = ActUser.hmUserDetail.get(this.position);
		ViewGroup llDetail = (ViewGroup) findViewById(R.id.detail);
		// rebuilt on every resume
		llDetail.removeAllViews();

		// Each item becomes one inflated row, and a divider goes before every row except the
		// first, so three items give row, divider, row, divider, row.
		ArrayList<HashMap<String, String>> items = (ArrayList<HashMap<String, String>>) hmItem.get("items");
		int iSize = items.size();
		if (iSize > 0) {
			for (int i = 0; i < iSize; i++) {
				rlItem = (RelativeLayout) mInflater.inflate(R.layout.user_detail_line, null);
				llDivider = (LinearLayout) mInflater.inflate(R.layout.divider, null);

				tv = (TextView) rlItem.findViewById(R.id.label);
				tv.setText(items.get(i).get("label"));
				tv = (TextView) rlItem.findViewById(R.id.value);
				tv.setText(items.get(i).get("value"));

				if (i != 0) {
					llDetail.addView(llDivider);
				}
				llDetail.addView(rlItem);
			}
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

		App.gaReportActivity(this, "stop");
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();

		super.onDestroy();
	}
}
