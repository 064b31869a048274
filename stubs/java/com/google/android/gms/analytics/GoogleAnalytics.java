/*
 * Stand-in for Google Play services analytics, which no registry serves: it keeps count of the
 * activities it is told of and the hits its trackers build, and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();
	/** Activities started and not yet stopped. */
	final List<Activity> started = new ArrayList<Activity>();

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	/** Every run is dry here. */
	public void setDryRun(boolean dryRun) {}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
		started.add(activity);
	}

	public void reportActivityStop(Activity activity) {
		started.remove(activity);
	}
}
