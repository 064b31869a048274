/*
 * Process-wide mutable state kept in static fields and read and written across the app: session
 * and user data, message counters, premium and billing state, ad publisher, tab indexes, language
 * and the list hash. ApiBackend overwrites several fields from server replies and mirrors some of
 * them into the preferences named PREFS_NAME.
 */
package pl.selrafen;

import android.os.Handler;
import android.widget.RelativeLayout;

import net.zalsarix.billing.IabHelper;

public class AppData {
	public static final String PREFS_NAME = "pl.selrafen";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String broadcastActionNewMsg = "pl.selrafen.BROADCAST_NEW_MSG";
	
	public static String registrationId = "";
	public static String versionName = null;
	public static String agent = null;
	public static String userEmail = "";
	public static String userName = "";
	public static String udid = null;
	public static String serial = null;
	public static long serialExpire = 0;
	public static boolean hasPremium = true;
	public static RelativeLayout premiumReminder = null;
	public static String geoLog = "";
	public static Handler usersHandler = null;
	public static boolean isLogged = false;
	public static String authToken = null;
	/**
	 * Unread message count kept as the string the server sends, and compared with equals in
	 * ApiBackend.
	 */
	public static String sCountMsg = "0";
	public static String sNewMsgFrom = "";
	public static String adPublisher = "";
	public static boolean mainIsStarted = false;
	/**
	 * Tab indexes.
	 */
	public static int TAB_USERS = 0;
	public static int TAB_PLACES = 1;
	public static int TAB_MSGS = 2;
	
	public static final boolean iabDebugLogging = true;
	public static IabHelper iabHelper = null;
	public static boolean isPremium = false;
	public static String premiumValid = "";
	public static final String SKU_PREMIUM_180 = "mobile.extra.180";
	public static final String SKU_PREMIUM_30 = "mobile.extra.30";
	public static final String SKU_PREMIUM_5 = "mobile.extra.5";
	public static final String SKU_PREMIUM_TEST = "android.test.purchased";
	public static final int RC_REQUEST = 10001;
	
	public static final String defaultLang = "en";
	/**
	 * Parallel to aLangDesc: the same index gives a code and its display name, so index 2 is "de"
	 * with "Deutsch".
	 */
	public static final String[] aLang = {"pl", "en", "de"};
	public static final String[] aLangDesc = {"Polski", "English", "Deutsch"};
	
	public static String currentLang = "";
	/**
	 * Null until App.pages stores the server's hash; buildUri sends it with every request.
	 */
	public static String listsHash;
}
