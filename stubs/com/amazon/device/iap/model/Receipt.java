/*
 * Stand-in for the Amazon Appstore SDK's Receipt (the SDK is served by no registry): one purchase
 * of one sku, as PurchasingService records it.
 */
package com.amazon.device.iap.model;

/**
 * Unlike the SDK's Receipt, this one has settle.
 */
public final class Receipt {
	private final String receiptId;
	private final String sku;
	private boolean canceled;
	private boolean fulfilled;

	public Receipt(String receiptId, String sku) {
		this.receiptId = receiptId;
		this.sku = sku;
	}

	public String getReceiptId() {
		return receiptId;
	}

	public String getSku() {
		return sku;
	}

	public boolean isCanceled() {
		return canceled;
	}

	/** The store's side of notifyFulfillment: see PurchasingService. */
	public void settle(FulfillmentResult result) {
		if (result == FulfillmentResult.FULFILLED) {
			fulfilled = true;
		} else if (!fulfilled) {
			canceled = true;
		}
	}
}
