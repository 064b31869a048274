/* Stand-in for Google Play services analytics (see GoogleAnalytics): keeps the hits, sends none. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private String screenName;
	final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&cd", screenName);
		hits.add(hit);
	}
}
