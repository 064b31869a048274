package net.zalsarix.billing;

/** For tests alone: a Google Play that takes every purchase as paid, or none. */
public final class PaidPlayStore {
	private PaidPlayStore() {}

	public static void paying(boolean on) {
		IabHelper.playStore = !on ? null : sku -> new Purchase("order-" + System.nanoTime(), sku,
			"{\"productId\":\"" + sku + "\"}", "test-signature");
	}
}
