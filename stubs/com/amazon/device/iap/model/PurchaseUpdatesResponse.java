/*
 * Stand-in for the Amazon Appstore SDK's PurchaseUpdatesResponse (the SDK is served by no
 * registry): the receipts PurchasingService holds for the user.
 */
package com.amazon.device.iap.model;

import java.util.List;

public final class PurchaseUpdatesResponse {
	/**
	 * The SDK also has FAILED and NOT_SUPPORTED.
	 */
	public enum RequestStatus {
		SUCCESSFUL
	}

	private final RequestStatus requestStatus;
	private final List<Receipt> receipts;

	public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
		this.requestStatus = requestStatus;
		this.receipts = receipts;
	}

	public RequestStatus getRequestStatus() {
		return requestStatus;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}
}
