/*
 * Shows a user's name, an age and city line, the "radar" text, an online or offline icon, a status
 * with its text, and the main picture, all from the static maps in ActUser. The ad banner is set
 * up once in onCreate for non-premium users. onResume re-reads the data each time the screen comes
 * to the front. Start and stop are reported to App analytics, and the ad view is destroyed with
 * the activity.
 */
package pl.selrafen;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;

import java.util.HashMap;

import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.HMoPub;

public class ActUserProfile extends Activity {
    private MoPubView adView;
    protected HashMap<String, Object> hmItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_status);

        // AdView
        if (!AppData.isPremium) {
            adView = HMoPub.initBanner(ActUserProfile.this, R.id.adholder);
        } else {
            adView = (MoPubView) findViewById(R.id.adholder);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView tv = (TextView) findViewById(R.id.name);
        tv.setText(ActUser.hmUserData.get("name"));
        tv = (TextView) findViewById(R.id.desc);
        // The comma is always added here, so an empty city gives text such as "30, ".
        tv.setText(ActUser.hmUserData.get("age") + ", " + ActUser.hmUserData.get("city"));
        tv = (TextView) findViewById(R.id.radar);
        tv.setText(ActUser.hmUserData.get("radar"));

        ImageView ivStatus = (ImageView) findViewById(R.id.status_icon);
        // Any "online" value other than "0" shows the online icon; the map must contain the key.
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
