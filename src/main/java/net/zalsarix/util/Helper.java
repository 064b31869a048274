package net.zalsarix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;

public class Helper {

	/**
	 * True when a network is connected, so a request can go out.
	 */
	public static boolean isOnline(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Lowercase hex SHA-1 of the UTF-8 bytes of s: 40 characters.
	 */
	public static String sha1(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
			return hex(digest, "");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Two lowercase hex digits a byte, joined by separator.
	 */
	static String hex(byte[] bytes, String separator) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0) sb.append(separator);
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
