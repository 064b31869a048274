package net.zalsarix.util;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class SignedCertificates {

	/**
	 * Fingerprint of the app's signing certificate under alg ("MD5" or "SHA1"), as colon-joined
	 * hex pairs; null when the app has no signature to read.
	 */
	public static String getCertificate(Application app, String alg) {
		try {
			Signature[] signatures = app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures == null || signatures.length == 0) return null;
			byte[] digest = MessageDigest.getInstance(alg).digest(signatures[0].toByteArray());
			return Helper.hex(digest, ":").toUpperCase();
		} catch (Exception e) {
			Log.e("SignedCertificates", "getCertificate: " + e.getMessage());
			return null;
		}
	}
}
