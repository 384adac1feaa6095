/*
 * Stand-in for the Amazon Appstore SDK's PurchaseResponse (the SDK is served by no registry):
 * PurchasingService's answer to one purchase; a receipt only when it is SUCCESSFUL.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
	/**
	 * The SDK also has INVALID_SKU and NOT_SUPPORTED.
	 */
	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		ALREADY_PURCHASED
	}

	private final RequestStatus requestStatus;
	private final Receipt receipt;

	public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
		this.requestStatus = requestStatus;
		this.receipt = receipt;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
