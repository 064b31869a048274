/* Stand-in for Google Play services analytics (see GoogleAnalytics): takes a log level. */
package com.google.android.gms.analytics;

public class Logger {
	public static class LogLevel {
		public static final int VERBOSE = 0;
		public static final int INFO = 1;
		public static final int WARNING = 2;
		public static final int ERROR = 3;
	}

	/** Nothing is logged, so no level applies. */
	public void setLogLevel(int level) {}
}
