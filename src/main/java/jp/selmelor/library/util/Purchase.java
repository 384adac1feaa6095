package jp.selmelor.library.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase record as the store hands it over (its INAPP_PURCHASE_DATA JSON).
 */
public final class Purchase {
	public final String sku;
	/** The string the app gave to launchPurchaseFlow; empty when none. */
	public final String developerPayload;
	/** 0 purchased, 1 canceled, 2 refunded. */
	public final int purchaseState;

	/**
	 * Throws JSONException when productId or purchaseState is missing. A missing developerPayload
	 * becomes the empty string.
	 */
	Purchase(String json) throws JSONException {
		JSONObject record = new JSONObject(json);
		sku = record.getString("productId");
		developerPayload = record.optString("developerPayload");
		purchaseState = record.getInt("purchaseState");
	}
}
