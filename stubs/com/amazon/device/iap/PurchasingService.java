/*
 * Stand-in for the Amazon Appstore SDK's PurchasingService (the SDK is served by no registry; it
 * takes the place of the Appstore on the device). It answers every request later, on the main
 * thread, through the PurchasingListener registered when the request came, from its own state: it
 * holds no receipt and no purchase completes, unless a test's own call sets it. The test hooks are
 * addReceipt, setPurchaseCompletes and reset; no main code calls them.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PurchasingService {
	private static PurchasingListener listener;
	private static final List<Receipt> receipts = new ArrayList<Receipt>();
	private static final Set<String> completing = new HashSet<String>();

	private PurchasingService() {
	}

	/** Test hook: the user owns sku from an earlier purchase. */
	public static synchronized Receipt addReceipt(String sku) {
		Receipt receipt = new Receipt("receipt-" + (receipts.size() + 1), sku);
		receipts.add(receipt);
		return receipt;
	}

	/** Test hook: a purchase of sku goes through (otherwise the user never pays and it fails). */
	public static synchronized void setPurchaseCompletes(String sku) {
		completing.add(sku);
	}

	/** Test hook: back to the state of a new user. */
	public static synchronized void reset() {
		listener = null;
		receipts.clear();
		completing.clear();
	}

	public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
		listener = purchasingListener;
	}

	/**
	 * skus is ignored and the response is empty. The Amazon SDK answers with data for the asked
	 * skus, and it returns a RequestId here as it does for its other requests.
	 */
	public static synchronized void getProductData(Set<String> skus) {
		final PurchasingListener to = listener;
		answer(to, new Runnable() {
			@Override
			public void run() {
				to.onProductDataResponse(new ProductDataResponse());
			}
		});
	}

	/** Hands out every receipt; the app asks only with reset true. */
	public static synchronized void getPurchaseUpdates(boolean reset) {
		final List<Receipt> list = new ArrayList<Receipt>(receipts);
		final PurchasingListener to = listener;
		answer(to, new Runnable() {
			@Override
			public void run() {
				to.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, list));
			}
		});
	}

	public static synchronized void purchase(String sku) {
		final PurchaseResponse response;
		if (owned(sku)) {
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
		} else if (completing.contains(sku)) {
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, addReceipt(sku));
		} else {
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
		}
		final PurchasingListener to = listener;
		answer(to, new Runnable() {
			@Override
			public void run() {
				to.onPurchaseResponse(response);
			}
		});
	}

	/**
	 * FULFILLED settles the receipt; UNAVAILABLE on a receipt not yet settled cancels it (the
	 * store refunds an item the app cannot deliver).
	 */
	public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
		for (Receipt receipt : receipts) {
			if (receipt.getReceiptId().equals(receiptId)) {
				receipt.settle(result);
			}
		}
	}

	private static boolean owned(String sku) {
		for (Receipt receipt : receipts) {
			if (receipt.getSku().equals(sku) && !receipt.isCanceled()) {
				return true;
			}
		}
		return false;
	}

	/** Delivered later on the main thread, to the listener registered when the request came. */
	private static void answer(PurchasingListener to, Runnable delivery) {
		if (to != null) {
			new Handler(Looper.getMainLooper()).post(delivery);
		}
	}
}
