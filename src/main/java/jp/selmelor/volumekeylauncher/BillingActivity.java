package jp.selmelor.volumekeylauncher;

import android.os.Bundle;

import com.amazon.device.iap.model.PurchaseUpdatesResponse;

import jp.selmelor.billing.activity.BaseBillingActivity;
import jp.selmelor.library.util.EntryRegistry;
import jp.selmelor.volumekeylauncher.data.Catalog.PurchaseType;
import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.dialog.DialogHelper;
import jp.selmelor.volumekeylauncher.dialog.LauncherKeys;

/**
 * The purchase screen. Once the store has told what is owned, it shows the trial end notice (when
 * a locked function sent the user here) or the product choice; a completed purchase is recorded
 * through LauncherKeys.
 */
public class BillingActivity extends BaseBillingActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The store is asked about every product, so the skus are set before the base class
		// starts it.
		for (PurchaseType type : PurchaseType.values())
			skus.add(type.toString());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onInventoryLoaded(final EntryRegistry registry) {
		// Both this path and onUpdates restore the owned keys before the dialog appears, so the
		// dialog reflects what the store reported.
		LauncherKeys.restoreInventory(true, registry);
		showPurchaseDialog();
	}

	@Override
	public void onUpdates(final boolean success, final PurchaseUpdatesResponse response) {
		LauncherKeys.restorePurchases(success, response);
		showPurchaseDialog();
	}

	@Override
	public void onPurchaseResult(final boolean result, final String sku) {
		// A failed or canceled purchase enables nothing. Either way, the screen closes.
		if (result)
			LauncherKeys.enableKey(sku);
		finish();
	}

	private void showPurchaseDialog() {
		if (getIntent().hasExtra(LauncherConfig.extraBilling))
			DialogHelper.showTrialEndDialog(this);
		else
			DialogHelper.showPurchaseSelectDialog(this);
	}
}
