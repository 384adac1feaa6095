/*
 * Buys the single product named by the launch intent's EXTRA_SKU through BillingClient. After
 * setup it queries the inventory. If the product is already owned it reports success, otherwise it
 * launches the purchase flow. Success sends the service the purchased flag and id, then shows a
 * completion dialog that finishes on dismiss. Failures either finish at once or show an error
 * dialog.
 */
package jp.selmelor.billing.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.selmelor.resources.AppResources;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.BuildFlags;
import jp.selmelor.base.data.DialogBuilder;
import jp.selmelor.base.dialog.DialogUtil;
import jp.selmelor.base.preference.ActivityContext;
import jp.selmelor.base.util.ThemeResolver;
import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.library.util.BillingClient;
import jp.selmelor.library.util.BillingResult;
import jp.selmelor.library.util.EntryRegistry;
import jp.selmelor.library.util.Purchase;

public class BillingActivity extends Activity implements BillingClient.OnInventoryReadyListener, BillingClient.BillingListener {
	
	private final int billingRequestCode = 10807;
	
	private BillingClient billingClient;
	/**
	 * Set once from the launch intent, and used as both the product id and the developer payload.
	 */
	private String pendingSku;
	
	private void showError(final String error) {
		final DialogBuilder builder = new DialogBuilder(this, ThemeResolver.getThemeResId(ActivityContext.getThemeSetting(this)));
		builder.setTitle(AppResources.Strings.dialog_title_error);
		builder.setMessage(AppResources.Strings.dialog_message_billing_error, error);
		builder.setPositiveButton((DialogInterface.OnClickListener) null);
		builder.dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public final void onDismiss(DialogInterface dialog) {
				finish();
			}
		};
		DialogUtil.show(builder);
	}
	
	/**
	 * Returns its argument so callers can finish on false; on true, the dialog's dismiss listener
	 * does the finishing.
	 */
	private boolean showPurchaseResult(boolean result) {
		if (result) {
			// The service receives the purchase before the dialog is shown.
			final Intent intent = new Intent(this, AppConstants.serviceClass);
			intent.putExtra(AppConstants.EXTRA_PURCHASED, result);
			intent.putExtra(AppConstants.EXTRA_SKU, pendingSku);
			startService(intent);
			
			DialogBuilder builder = new DialogBuilder(this, ThemeResolver.getThemeResId(ActivityContext.getThemeSetting(this)));
			builder.setTitle(AppResources.Strings.dialog_title_purchase_completed);
			builder.setMessage(AppResources.Strings.dialog_message_purchase_completed);
			builder.setPositiveButton((DialogInterface.OnClickListener) null);
			builder.dismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public final void onDismiss(DialogInterface dialog) {
					finish();
				}
			};
			DialogUtil.show(builder);
		}
		return result;
	}
	
	@Override
	public final void onInventoryReady(BillingResult result, EntryRegistry registry) {
		if (billingClient == null) {
			finish();
		} else if (result.isFailure()) {
			showError(result.toString());
		} else {
			// An entry for the id in the inventory counts as already bought, so no new purchase
			// flow starts.
			final Purchase purchase = registry.getEntry(pendingSku);
			if (!showPurchaseResult(purchase != null && purchase.sku.equals(pendingSku))) {
				try {
					// If IabException is thrown here, the activity stays open with no dialog.
					billingClient.launchPurchaseFlow(BillingActivity.this, pendingSku, this, pendingSku);
				} catch (BillingClient.IabException e) {}
			}
		}
	}
	
	@Override
	public final void onPurchaseFinished(BillingResult result, Purchase purchase) {
		if (billingClient != null) {
			if (result.isFailure()) {
				// Code 7 failures go through the completion path, while other failures close
				// without a dialog.
				if (!showPurchaseResult(result.code == 7)) {
					finish();
				}
			} else if (!purchase.sku.equals(pendingSku)) {
				// A mismatched id shows an error whose message is decoded at runtime.
				showError(Base64Codec.decodeBase64("RXJyb3IgcHVyY2hhc2luZy4gQXV0aGVudGljaXR5IHZlcmlmaWNhdGlvbiBmYWlsZWQu"));
			} else if (!showPurchaseResult(purchase.developerPayload.equals(pendingSku))) {
				finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (billingClient != null && !billingClient.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		pendingSku = getIntent().getStringExtra(AppConstants.EXTRA_SKU);
		// Without an id there is nothing to buy. billingClient then stays null, so onDestroy skips
		// disposal.
		if (pendingSku == null) {
			finish();
		} else {
			billingClient = new BillingClient(this, AppConstants.licenseKey);
			// Setup is asynchronous, and the inventory is queried only on success. The null check
			// covers destruction while setup was pending.
			billingClient.startSetup(new BillingClient.OnIabSetupFinishedListener() {
				@Override
				public final void onSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						showError(result.toString());
					} else if (billingClient == null) {
						finish();
					} else {
						try {
							billingClient.queryInventory(BillingActivity.this);
						} catch (BillingClient.IabException ignore) {}
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Nulling the client after dispose makes any late setup, inventory or purchase callback
		// finish or do nothing.
		if (billingClient != null) {
			try {
				billingClient.dispose();
			} catch (BillingClient.IabException ignore) {}
			billingClient = null;
		}
	}
	
}
