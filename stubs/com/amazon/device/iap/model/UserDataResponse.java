/*
 * Stand-in for the Amazon Appstore SDK's UserDataResponse (the SDK is served by no registry).
 * The app neither asks for it nor reads it; PurchasingListener names it.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
