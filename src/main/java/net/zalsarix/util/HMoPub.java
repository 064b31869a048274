/*
 * Sets up MoPub banner and interstitial ads for a fixed pair of ad unit ids, and only logs each ad
 * event. The banner is bound to a view the caller's layout already holds. The interstitial is
 * created, loaded and then shown by its own listener as soon as loading finishes.
 */
package net.zalsarix.util;

import android.app.Activity;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class HMoPub {
    private static final String TAG = "HMoPub";

    private static final String adUnitBanner = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
    private static final String adUnitInterstitial = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";

    /**
     * Returns null without loading anything when activity is null or resId does not resolve to a
     * view in it. Otherwise it configures the view, attaches a listener that only logs, and starts
     * the request with loadAd.
     */
    public static MoPubView initBanner(Activity activity, int resId) {
        Log.v(TAG, "initBanner, unit: " + adUnitBanner);
        MoPubView view = null;
        if (null != activity) {
            view = (MoPubView) activity.findViewById(resId);
            if (null != view) {
                view.setAdUnitId(adUnitBanner);
                // Comma-separated targeting keywords sent with each banner request.
                view.setKeywords("m_gender:m,m_marital:single");
                view.setBannerAdListener(new MoPubView.BannerAdListener() {
                    @Override
                    public void onBannerLoaded(MoPubView banner) {
                        Log.d(TAG, "onBannerLoaded");
                    }

                    @Override
                    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                        Log.d(TAG, "onBannerFailed");
                    }

                    @Override
                    public void onBannerClicked(MoPubView banner) {
                        Log.d(TAG, "onBannerClicked");
                    }

                    @Override
                    public void onBannerExpanded(MoPubView banner) {
                        Log.d(TAG, "onBannerExpanded");
                    }

                    @Override
                    public void onBannerCollapsed(MoPubView banner) {
                        Log.d(TAG, "onBannerCollapsed");
                    }
                });
                view.loadAd();
            }
        }
        return view;
    }

    public static MoPubInterstitial initInterstitial(Activity activity) {
        Log.v(TAG, "initInterstitial, unit: " + adUnitInterstitial);
        // Declared final so the anonymous listener below can show this same instance.
        final MoPubInterstitial mInterstitial = new MoPubInterstitial(activity, adUnitInterstitial);
        mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                Log.d(TAG, "onInterstitialLoaded");
                // Showing right after the load means calling initInterstitial both fetches the ad
                // and displays it without any further call.
                if (interstitial.isReady()) {
                    mInterstitial.show();
                } else {
                    Log.d(TAG, "onInterstitialLoaded - not ready");
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                Log.d(TAG, "onInterstitialFailed");
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                Log.d(TAG, "onInterstitialShown");
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                Log.d(TAG, "onInterstitialClicked");
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                Log.d(TAG, "onInterstitialDismissed");
            }
        });
        // Loads asynchronously. The returned object may not be ready yet, and failures only reach
        // onInterstitialFailed, which just logs.
        mInterstitial.load();
        return mInterstitial;
    }
}
