/* Billing stand-in (see IabHelper): a purchase as the store reports it. */
package net.zalsarix.billing;

public class Purchase {
	private final String orderId;
	private final String sku;
	private final String originalJson;
	private final String signature;

	/**
	 * Nothing is read from originalJson; each field is kept as passed.
	 */
	public Purchase(String orderId, String sku, String originalJson, String signature) {
		this.orderId = orderId;
		this.sku = sku;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
