/*
 * Handles Amazon in-app purchasing callbacks for one PurchaseManager: it decides whether a
 * purchase or a restored receipt counts as owned, reports fulfillment to PurchasingService, shows
 * a toast and passes the outcome to the manager's callbacks. It reads the manager's sku, skus,
 * resultCallback and updatesCallback fields, so each must be set before the matching response
 * arrives. Product data and user data responses are ignored.
 */
package jp.selmelor.library.iap;

import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;

import jp.selmelor.resources.AppResources.Strings;
import jp.selmelor.base.data.BaseApp;

public final class PurchaseListener implements PurchasingListener {
	private final PurchaseManager manager;
	public PurchaseListener(PurchaseManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onProductDataResponse(ProductDataResponse response) {
	}

	@Override
	public final void onPurchaseResponse(PurchaseResponse response) {
		PurchaseManager manager = PurchaseListener.this.manager;

		// A SUCCESSFUL status with a canceled receipt counts as failure, while ALREADY_PURCHASED
		// counts as success even though no receipt is fulfilled for it.
		boolean success = (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL
				&& !response.getReceipt().isCanceled())
				|| response.getRequestStatus() == PurchaseResponse.RequestStatus.ALREADY_PURCHASED;

		// Every non-success outcome keeps the canceled message.
		int toastString = Strings.toast_purchase_canceled;
		if (success)
			switch (response.getRequestStatus()) {
				case SUCCESSFUL:
					if (!response.getReceipt().isCanceled()) {
						toastString = Strings.toast_purchase_completed;

						// A receipt whose SKU differs from the requested one is reported
						// UNAVAILABLE rather than FULFILLED.
						PurchasingService.notifyFulfillment(
								response.getReceipt().getReceiptId(),
								manager.sku.equals(response.getReceipt().getSku())
										? FulfillmentResult.FULFILLED
										: FulfillmentResult.UNAVAILABLE);
					}
					break;
				case ALREADY_PURCHASED:
					toastString = Strings.toast_already_purchased;
					break;
				default:
					break;
			}

		Toast.makeText(BaseApp.getContext(), toastString, Toast.LENGTH_LONG).show();

		// Runs after the toast for every response and reports the requested sku, not the receipt's
		// SKU.
		manager.resultCallback.onResult(success, manager.sku);
	}

	@Override
	public final void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		PurchaseManager manager = PurchaseListener.this.manager;

		if(response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			List<Receipt> receiptList = response.getReceipts();
			for(Receipt receipt : receiptList) {
				// Canceled receipts are skipped, and the rest are fulfilled only when their SKU is
				// in the set passed to start.
				if(!receipt.isCanceled()) {
					PurchasingService.notifyFulfillment(
							receipt.getReceiptId(),
							manager.skus.contains(receipt.getSku())
									? FulfillmentResult.FULFILLED
									: FulfillmentResult.UNAVAILABLE);
				}
			}
		}

		// Called even when the request failed, with false and the raw response.
		manager.updatesCallback.onUpdates(response.getRequestStatus()
				== PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, response);
	}

	@Override
	public final void onUserDataResponse(UserDataResponse response) {
	}
}
