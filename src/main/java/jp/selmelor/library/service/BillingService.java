/*
 * Abstract service base whose subclasses must implement both the purchase updates callback and the
 * BillingClient listener, starting from an empty mutable SKU set.
 */
package jp.selmelor.library.service;

import java.util.HashSet;
import java.util.Set;

import jp.selmelor.base.service.BaseService;
import jp.selmelor.library.iap.PurchaseManager;
import jp.selmelor.library.util.BillingClient;

public abstract class BillingService extends BaseService implements PurchaseManager.UpdatesCallback, BillingClient.BillingListener {
	protected Set<String> skus = new HashSet<String>();
}
