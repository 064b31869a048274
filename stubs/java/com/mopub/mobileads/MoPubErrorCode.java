/* Stand-in for the MoPub ad SDK (see MoPubView). */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL
}
