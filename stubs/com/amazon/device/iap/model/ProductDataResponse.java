/*
 * Stand-in for the Amazon Appstore SDK's ProductDataResponse (the SDK is served by no registry).
 * The app reads nothing of it; PurchasingService answers getProductData with it.
 */
package com.amazon.device.iap.model;

public final class ProductDataResponse {
}
