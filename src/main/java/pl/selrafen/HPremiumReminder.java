/*
 * Fades a premium-reminder overlay in and out. A single static shown flag is shared by all views,
 * so repeated show or hide calls do nothing until the opposite call. Each animation is built on
 * first use and reused, and the click listener hides the tapped view and opens ActPremium.
 */
package pl.selrafen;

import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import net.zalsarix.util.Log;

public class HPremiumReminder {
	
	private static final String LOG_TAG = "HPremiumReminder";
	
	private static final float solidTransparency = 0.94f;
	
	private static Animation fadeIn = null;
	private static Animation fadeOut = null;
	
	private static boolean shown = false;

	public static void show(View v) {
		Log.v(LOG_TAG, "show(), view: " + ((v == null) ? "NULL" : "exist"));
		if (v != null && !shown) {
			
			if (fadeIn == null){
				// Fades from fully transparent to 0.94 alpha over 400 ms; fillAfter keeps that
				// alpha once the animation ends.
				fadeIn = new AlphaAnimation(0.0f, solidTransparency);
				fadeIn.setDuration(400);
				fadeIn.setFillAfter(true);
			}
			
			v.setVisibility(View.VISIBLE);
			v.setClickable(true);
			v.startAnimation(fadeIn);
			shown = true;
		}
	}
	
	public static void hide(View v) {
		Log.v(LOG_TAG, "hide(), view: " + ((v == null) ? "NULL" : "exist"));
		if (v != null && shown) {
			
			if (fadeOut == null){
				fadeOut = new AlphaAnimation(solidTransparency, 0.0f);
				fadeOut.setDuration(400);
				fadeOut.setFillAfter(false);
			}
			
			// Visibility is set to GONE right after the fade starts, and fillAfter is false, so no
			// alpha is kept for the next show.
			v.startAnimation(fadeOut);
			v.setVisibility(View.GONE);
			v.setClickable(false);
			shown = false;
		}
	}
	
	public static View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			Log.v(LOG_TAG, "click(), view: " + ((v == null) ? "NULL" : "exist"));
			hide(v);
			// The tapped view's own context launches the premium screen.
			Intent i = new Intent(v.getContext(), ActPremium.class);
			v.getContext().startActivity(i);
		}
	};

}
