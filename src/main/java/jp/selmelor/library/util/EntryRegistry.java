package jp.selmelor.library.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by sku, as BillingClient.queryInventory found them.
 */
public final class EntryRegistry {
	/**
	 * Filled only from within this package. A later put for the same sku replaces the earlier
	 * purchase.
	 */
	final Map<String, Purchase> entries = new HashMap<String, Purchase>();

	/**
	 * Returns null when the user does not own sku.
	 */
	public Purchase getEntry(String sku) {
		return entries.get(sku);
	}
}
