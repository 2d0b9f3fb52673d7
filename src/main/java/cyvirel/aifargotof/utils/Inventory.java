package cyvirel.aifargotof.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases that a query returned, by product id.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	/** Returns the purchase of the product, or null when it is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
