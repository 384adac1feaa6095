/*
 * Stand-in for the Amazon Appstore SDK's FulfillmentResult (the SDK is served by no registry):
 * what the app tells PurchasingService.notifyFulfillment about a receipt.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED,
	UNAVAILABLE
}
