/*
 * Shows the pictures held in ActUser.hmUserPic in a swipeable pager, starting at the "position"
 * extra. A title with the user's name and "index/count" and the picture's description are laid
 * over the image. One second after start the labels slide out; animateText flips bIsLabelVisible
 * on each call, and on every page change toggleVisibility applies that flag before setText fills
 * in the new labels.
 */
package pl.selrafen;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.HashMap;

import net.zalsarix.util.ViewPagerForGestureImage;

public class ActImages extends FragmentActivity {
	protected  AdpImagesPager mAdapter;
	protected ViewPagerForGestureImage mPager;
	protected TextView tvTitle;
	protected TextView tvDesc;
	protected boolean bIsLabelVisible = true;
	protected HashMap<String, String> hmItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images);
		// Requires extras on the intent; a missing "position" key reads as 0.
		int selecteditem = getIntent().getExtras().getInt("position");
		tvTitle = (TextView) findViewById(R.id.title);
		tvDesc = (TextView) findViewById(R.id.desc);
        // The adapter is given only the count; pages are looked up by position.
        mAdapter = new AdpImagesPager(getSupportFragmentManager(), getDataCount());
        mPager = (ViewPagerForGestureImage) findViewById(R.id.viewpager);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(selecteditem);
        // Added after setCurrentItem, so the first page is labelled by the direct setText call
        // instead of the listener.
        mPager.setOnPageChangeListener(new MyPageChangeListener());
        setText(selecteditem);
        final Handler handler = new Handler();
        // hide the labels after one second
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
        	  // Forcing the flag to true makes animateText take its slide-out branch and leave the
        	  // flag false.
        	  bIsLabelVisible = true;
        	  animateText();
          }
        }, 1000);
	}
	public HashMap<String, String> getData(int position) {
		// Returns null when there are no pictures.
		return ActUser.hmUserPic != null ? ActUser.hmUserPic.get(position) : null;
	}
	public int getDataCount() {
		return ActUser.hmUserPic == null ? 0 : ActUser.hmUserPic.size();
	}
	protected void setText(int selecteditem) {
		hmItem = getData(selecteditem);
    	if (ActUser.hmUserData != null) {
    		// Positions are zero-based, so position 2 of 5 shows "(3/5)".
    		tvTitle.setText(ActUser.hmUserData.get("name") + " (" + (selecteditem + 1) + "/" + getDataCount() + ")");
    	}
		// A picture without a description keeps the previous page's text.
		if (hmItem != null && hmItem.get("desc") != null) {
			tvDesc.setText(hmItem.get("desc"));
		}
	}
	protected class MyPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int selecteditem) {
        	// After the labels have slid out the flag is false, so the new page's labels stay
        	// invisible.
        	toggleVisibility();
        	setText(selecteditem);
        }
	}
    public void animateText() {		
        Animation animOutTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
        Animation animInTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);        
        Animation animOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        Animation animInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
 
        // Keeps each view at the animation's end position instead of snapping back.
        animOutTop.setFillAfter(true);
        animInTop.setFillAfter(true);
        animOutBottom.setFillAfter(true);
        animInBottom.setFillAfter(true);
 
        if (bIsLabelVisible) {
        	bIsLabelVisible = false;
        	tvTitle.startAnimation(animOutTop);
        	tvDesc.startAnimation(animOutBottom);
        } else {
        	bIsLabelVisible = true;
        	tvTitle.startAnimation(animInTop);
        	tvDesc.startAnimation(animInBottom);
        }
    }
    protected void toggleVisibility() {
        if (bIsLabelVisible) {
            tvTitle.setVisibility(View.VISIBLE);
            tvDesc.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.INVISIBLE);
            tvDesc.setVisibility(View.INVISIBLE);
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
}
