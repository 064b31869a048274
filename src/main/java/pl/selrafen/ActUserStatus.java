/*
 * Fills the user_status layout with the same status details as the profile screen, plus the shared
 * header message and a premium-only icon. onCreate finds the header and icon views and sets up a
 * banner ad only for non-premium users. onResume refreshes every field from ActUser's static maps
 * and from AppData, so premium state and the header text are re-read whenever the screen returns.
 * Analytics events mark start and stop, and onDestroy frees the ad view.
 */
package pl.selrafen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HMoPub;

public class ActUserStatus extends Activity {

	protected HashMap<String, Object> hmItem;
	protected TextView tvHeadMsg;
	private ImageView ivExtra;
	private MoPubView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_status);

		tvHeadMsg = (TextView) findViewById(R.id.header_msg);
		ivExtra = (ImageView) findViewById(R.id.ivExtra);

		// AdView
		if (!AppData.isPremium) {
			adView = HMoPub.initBanner(ActUserStatus.this, R.id.adholder);
		} else {
			adView = (MoPubView) findViewById(R.id.adholder);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on each resume so a premium change made while this screen was in the background
		// shows at once.
		ivExtra.setVisibility(AppData.isPremium ? View.VISIBLE : View.GONE);

		tvHeadMsg.setText(AppData.sCountMsg);
		TextView tv = (TextView) findViewById(R.id.name);
		tv.setText(ActUser.hmUserData.get("name"));

		String sText = ActUser.hmUserData.get("age");
		// The city is appended only when non-empty, and the map must contain "city" for length()
		// to be called.
		if (ActUser.hmUserData.get("city").length() > 0)
			sText += ", " + ActUser.hmUserData.get("city");

		tv = (TextView) findViewById(R.id.desc);
		tv.setText(sText);

		tv = (TextView) findViewById(R.id.radar);
		tv.setText(ActUser.hmUserData.get("radar"));

		ImageView ivStatus = (ImageView) findViewById(R.id.status_icon);
		if (ActUser.hmUserData.get("online").equals("0")) {
			ivStatus.setBackgroundResource(R.drawable.ic_offline_big);
		} else {
			ivStatus.setBackgroundResource(R.drawable.ic_online_big);
		}

		tv = (TextView) findViewById(R.id.status);
		tv.setText(ActUser.hmUserData.get("user_status"));
		tv = (TextView) findViewById(R.id.status_text);
		tv.setText(ActUser.hmUserData.get("user_statustext"));

		// load main pic
		String url = ActUser.hmUserPic.get(0).get("thumb");
		ImageView iv = (ImageView) findViewById(R.id.image);
		if (url.length() > 0) {
			HLoadImage.load(iv, url);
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
