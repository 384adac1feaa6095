/*
 * Base for purchase screens that chooses a store at runtime. On Amazon builds it drives
 * PurchasingService through a PurchaseManager. Otherwise it sets up a BillingClient, queries the
 * inventory and launches purchase flows. Subclasses get the inventory through onInventoryLoaded,
 * call purchase(sku) and receive results through onPurchaseResult. Errors show a dialog that
 * finishes the activity when dismissed, and onDestroy releases the client.
 */
package jp.selmelor.billing.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.iap.PurchasingService;

import java.util.HashSet;
import java.util.Set;

import jp.selmelor.resources.AppResources;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.BuildFlags;
import jp.selmelor.base.data.DialogBuilder;
import jp.selmelor.base.dialog.DialogUtil;
import jp.selmelor.base.preference.ActivityContext;
import jp.selmelor.base.util.ThemeResolver;
import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.library.iap.PurchaseListener;
import jp.selmelor.library.iap.PurchaseManager;
import jp.selmelor.library.util.BillingClient;
import jp.selmelor.library.util.BillingResult;
import jp.selmelor.library.util.EntryRegistry;
import jp.selmelor.library.util.Purchase;

public abstract class BaseBillingActivity extends Activity implements PurchaseManager.ResultCallback, PurchaseManager.UpdatesCallback, BillingClient.OnInventoryReadyListener, BillingClient.BillingListener {
	
	private final int billingRequestCode = 10807;
	
	/**
	 * Read on the Amazon path during onCreate, so ids must be added before super.onCreate runs.
	 */
	protected Set<String> skus = new HashSet<String>();
	
	private BillingClient billingClient;
	/**
	 * Kept so the purchase callback can check the returned id and developer payload against the
	 * requested id.
	 */
	protected String pendingSku;
	
	protected PurchaseManager manager;
	
	public abstract void onPurchaseResult(boolean result, String sku);
	
	public abstract void onInventoryLoaded(EntryRegistry registry);
	
	public final void purchase(String sku) {
		if (BuildFlags.isAmazon()) {
			// Each purchase builds a new manager and registers a new listener, replacing the
			// manager made in onCreate.
			manager = new PurchaseManager(this);
			manager.sku = sku;
			manager.resultCallback = this;
			PurchasingService.registerListener(manager.context, new PurchaseListener(manager));
			PurchasingService.purchase(sku);
		} else {
			// With no client (setup never ran, or the activity was destroyed), the activity closes
			// instead of buying.
			if (billingClient == null) {
				finish();
				return;
			}
			pendingSku = sku;
			try {
				// The id is also sent as the developer payload, which onPurchaseFinished compares
				// with pendingSku. If IabException is thrown, no result callback follows.
				billingClient.launchPurchaseFlow(BaseBillingActivity.this, sku, this, sku);
			} catch (BillingClient.IabException e) {}
		}
	}
	
	protected final void showError(final String error) {
		DialogBuilder builder = new DialogBuilder(this, ThemeResolver.getThemeResId(ActivityContext.getThemeSetting(this)));
		builder.setTitle(AppResources.Strings.dialog_title_error);
		builder.setMessage(AppResources.Strings.dialog_message_billing_error, error);
		// A null listener lets the button simply dismiss, and the dismiss listener then finishes
		// the activity.
		builder.setPositiveButton((DialogInterface.OnClickListener) null);
		builder.dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public final void onDismiss(DialogInterface dialog) {
				finish();
			}
		};
		DialogUtil.show(builder);
	}
	
	@Override
	public final void onInventoryReady(BillingResult result, EntryRegistry registry) {
		// A null client means onDestroy already ran, so the late callback just finishes.
		if (billingClient == null) {
			finish();
		} else if (result.isFailure()) {
			showError(result.toString());
		} else {
			onInventoryLoaded(registry);
		}
	}
	
	@Override
	public final void onPurchaseFinished(BillingResult result, Purchase purchase) {
		if (billingClient != null) {
			if (result.isFailure()) {
				// A failure with code 7 is reported as true, and any other failure as false.
				onPurchaseResult(result.code == 7, pendingSku);
			} else if (!purchase.sku.equals(pendingSku)) {
				// The purchase came back for a different id than requested, so it is shown as an
				// error through a message decoded at runtime.
				showError(Base64Codec.decodeBase64("RXJyb3IgcHVyY2hhc2luZy4gQXV0aGVudGljaXR5IHZlcmlmaWNhdGlvbiBmYWlsZWQu"));
			} else {
				// Success requires the payload sent in purchase() to come back equal to
				// pendingSku.
				onPurchaseResult(purchase.developerPayload.equals(pendingSku), pendingSku);
			}
		}
	}
	
	@Override
	public final void onResult(boolean result, String sku) {
		if (manager != null) {
			manager = null;
		}
		onPurchaseResult(result, sku);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Zero animations make the activity close without a transition.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The client sees each activity result first, and only results it does not handle reach
		// the superclass. Without a client, none reach it.
		if (billingClient != null && !billingClient.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (BuildFlags.isAmazon()) {
			manager = new PurchaseManager(this);
			manager.start(skus, this);
		} else {
			billingClient = new BillingClient(this, AppConstants.licenseKey);
			// Setup is asynchronous, and the inventory is queried only after it succeeds. The null
			// check covers destruction while setup was pending.
			billingClient.startSetup(new BillingClient.OnIabSetupFinishedListener() {
				@Override
				public final void onSetupFinished(BillingResult result) {
					if (!result.isSuccess()) {
						showError(result.toString());
					} else if (billingClient == null) {
						finish();
					} else {
						try {
							billingClient.queryInventory(BaseBillingActivity.this);
						} catch (BillingClient.IabException ignore) {}
					}
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (manager != null) {
			manager = null;
		}
		
		if (billingClient != null) {
			try {
				billingClient.dispose();
			} catch (BillingClient.IabException ignore) {}
			billingClient = null;
		}
	}
}
