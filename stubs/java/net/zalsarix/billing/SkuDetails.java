/* Billing stand-in (see IabHelper): a product's price. */
package net.zalsarix.billing;

public class SkuDetails {
	private final String price;

	public SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
