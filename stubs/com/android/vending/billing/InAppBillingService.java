/*
 * Stand-in for the Play Store's in-app billing service (the store's side of IInAppBillingService),
 * taking the Play Store's place in this app's process; no registry serves the Play Store. It answers
 * from its own state and answers unpaid: the user owns nothing, and the purchase screen ends
 * without a purchase, unless a test's own call sets it. Test hooks (no main code calls them):
 * setOwned(sku), setPurchaseCompletes(sku), buyResult(), reset().
 * The store signs no purchase record, so BillingClient, which checks each record against the app's
 * licence key, takes none. The host has no purchase screen: buyResult() is the answer that screen
 * gives.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ERROR = 6;
	private static final int ITEM_ALREADY_OWNED = 7;

	static final InAppBillingService store = new InAppBillingService();

	/** sku → the purchase record of the item the user owns. */
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();
	private static final Set<String> completing = new HashSet<String>();
	/** The purchase screen opened last: package, sku, developer payload. */
	private static String[] request;

	/** Test hook: the user owns sku from an earlier purchase. */
	public static synchronized void setOwned(String sku) {
		owned.put(sku, record(sku, ""));
	}

	/** Test hook: on the purchase screen of sku, the user pays. */
	public static synchronized void setPurchaseCompletes(String sku) {
		completing.add(sku);
	}

	/**
	 * Test hook: the data the purchase screen opened last returns to the activity (with
	 * Activity.RESULT_OK): the purchase when setPurchaseCompletes named its sku, which the
	 * user then owns; otherwise RESPONSE_CODE 1, the user left without paying.
	 */
	public static synchronized Intent buyResult() {
		Intent result = new Intent();
		if (request == null || !completing.contains(request[1])) {
			request = null;
			return result.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		String data = record(request[1], request[2]);
		owned.put(request[1], data);
		request = null;
		return result.putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", "");
	}

	/** Test hook: back to the state of a new user. */
	public static synchronized void reset() {
		owned.clear();
		completing.clear();
		request = null;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// The Play Store also accepts later API versions and type "subs"; here only version 3 with
		// "inapp" succeeds.
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		Application app = ActivityThread.currentApplication();
		synchronized (InAppBillingService.class) {
			if (isBillingSupported(apiVersion, packageName, type) != OK) {
				bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			} else if (owned.containsKey(sku)) {
				bundle.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			} else if (app == null) {
				bundle.putInt("RESPONSE_CODE", ERROR);
			} else {
				// Any sku not owned is sold here; the Play Store answers 4, item unavailable, for
				// a sku it does not list.
				request = new String[] {packageName, sku, developerPayload == null ? "" : developerPayload};
				Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
				bundle.putInt("RESPONSE_CODE", OK);
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE));
			}
		}
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type) {
		Bundle bundle = new Bundle();
		if (isBillingSupported(apiVersion, packageName, type) != OK) {
			bundle.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return bundle;
		}
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		synchronized (InAppBillingService.class) {
			for (String record : owned.values()) {
				data.add(record);
				signatures.add("");
			}
		}
		// Unlike the Play Store, no INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN is
		// returned.
		bundle.putInt("RESPONSE_CODE", OK);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	private static int orders;

	private static String record(String sku, String developerPayload) {
		try {
			return new JSONObject()
					.put("orderId", "order." + (++orders))
					.put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0)
					.put("developerPayload", developerPayload)
					.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
