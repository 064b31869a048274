/* Billing stand-in (see IabHelper): the prices of the products, none here. */
package net.zalsarix.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	public boolean hasDetails(String sku) {
		return details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}
}
