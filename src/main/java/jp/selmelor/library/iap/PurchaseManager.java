/*
 * Holds the state the purchase listener reads: the SKU set and updates callback set by start, and
 * the public sku and resultCallback that a caller sets before a purchase. start stores its
 * arguments before registering the listener, so the listener can use them once responses arrive.
 */
package jp.selmelor.library.iap;

import android.content.Context;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;

import java.util.Set;

public final class PurchaseManager {
	public final Context context;

	public PurchaseManager(Context context) {
		this.context = context;
	}

	Set<String> skus;
	UpdatesCallback updatesCallback;
	public ResultCallback resultCallback;

	public final void start(final Set<String> skus, UpdatesCallback updatesCallback) {
		this.skus = skus;
		this.updatesCallback = updatesCallback;
		PurchasingService.registerListener(context, new PurchaseListener(this));
		PurchasingService.getProductData(this.skus);
		// Passing true asks for the full receipt history rather than only changes since the last
		// call.
		PurchasingService.getPurchaseUpdates(true);
	}

	public String sku;

	public interface UpdatesCallback {
		void onUpdates(boolean success, PurchaseUpdatesResponse response);
	}

	public interface ResultCallback {
		void onResult(boolean success, String sku);
	}
}
