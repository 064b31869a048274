/*
 * Billing stand-in for Google Play's in-app billing, which can't be reached here. It answers
 * unpaid: the setup succeeds, the inventory holds no prices and no purchases, and every purchase
 * ends with "billing unavailable"; nothing is ever bought or consumed. Only a test, from this
 * package, can put a store that pays in playStore.
 */
package net.zalsarix.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Google Play's side of a purchase: the purchase of sku, or null when it is not paid. */
	interface PlayStore {
		Purchase buy(String sku);
	}

	/** None here: nothing is paid. */
	static PlayStore playStore;

	private boolean setupDone;
	private boolean disposed;

	public IabHelper(Context context) {}

	public void enableDebugLogging(boolean enable) {}

	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		setupDone = true;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		checkSetupDone();
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone();
		Purchase paid = playStore == null ? null : playStore.buy(sku);
		if (paid == null)
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), paid);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkSetupDone();
		listener.onConsumeFinished(purchase, playStore == null
			? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable")
			: new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
	}

	/** No purchase flow is ever started, so no result is ever its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		disposed = true;
		setupDone = false;
	}

	private void checkNotDisposed() {
		if (disposed) throw new IllegalStateException("IabHelper was disposed of");
	}

	private void checkSetupDone() {
		checkNotDisposed();
		if (!setupDone) throw new IllegalStateException("IAB helper is not set up");
	}
}
