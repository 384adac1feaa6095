/*
 * Base accessibility service that checks past purchases at startup and passes them to
 * LauncherKeys. Amazon builds query every PurchaseType SKU and get the answer in onUpdates. Other
 * builds set up the Google client asynchronously and get the answer in onInventoryReady. onCreate
 * also schedules one restart of billing ten seconds later. A successful answer calls release,
 * which cancels that pending restart. A failed answer only disposes the client, so the single
 * retry still runs.
 */
package jp.selmelor.volumekeylauncher.service;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;

import com.amazon.device.iap.model.PurchaseUpdatesResponse;

import java.util.HashSet;
import java.util.Set;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.BuildFlags;
import jp.selmelor.library.iap.PurchaseManager;
import jp.selmelor.library.util.BillingClient;
import jp.selmelor.library.util.BillingResult;
import jp.selmelor.library.util.EntryRegistry;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.dialog.LauncherKeys;

public abstract class BaseAccessibilityService extends AccessibilityService
        implements PurchaseManager.UpdatesCallback, BillingClient.OnInventoryReadyListener {

    protected BillingClient googleBilling;
    protected PurchaseManager amazonBilling;
    /**
     * Runs the delayed billing restart; release clears it.
     */
    private final Handler handler = new Handler();

    private void initBilling() {
        if (BuildFlags.isAmazon()) {
            amazonBilling = new PurchaseManager(this);

            final Set<String> skuSet = new HashSet<String>();
            for (final Catalog.PurchaseType sku : Catalog.PurchaseType.values()) {
                skuSet.add(sku.toString());
            }

            amazonBilling.start(skuSet, this);
        } else {
            googleBilling = new BillingClient(this, AppConstants.licenseKey);
            // Setup finishes asynchronously, so the client may have been disposed by then, which
            // is why it is checked for null before querying.
            googleBilling.startSetup(new BillingClient.OnIabSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    if (!result.isSuccess())
                        disposeBilling();
                    else if (googleBilling != null)
                        try {
                            googleBilling.queryInventory(BaseAccessibilityService.this);
                        } catch (BillingClient.IabException ignored) {
                        }
                }
            });
        }
    }

    /**
     * Removing the handler's callbacks cancels the pending restart before the billing client is
     * dropped.
     */
    private void release() {
        handler.removeCallbacksAndMessages(null);
        disposeBilling();
    }

    private void disposeBilling() {
        // The Amazon manager has no dispose step; dropping the reference is all the cleanup it
        // gets.
        if (amazonBilling != null)
            amazonBilling = null;
        if (googleBilling != null) {
            try {
                googleBilling.dispose();
            } catch (BillingClient.IabException ignored) {
            }
            googleBilling = null;
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public final void onInventoryReady(BillingResult result, EntryRegistry responseData) {
        if (result.isSuccess())
            release();
        else
            disposeBilling();
        LauncherKeys.restoreInventory(result.isSuccess(), responseData);
    }

    @Override
    public final void onUpdates(boolean isSuccess, PurchaseUpdatesResponse updatesResult) {
        if (isSuccess)
            release();
        else
            disposeBilling();
        LauncherKeys.restorePurchases(isSuccess, updatesResult);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBilling();
        // Restart billing from scratch after 10 seconds
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The old client is disposed before a new one replaces it, so two Google clients
                // are never held in the field at once.
                disposeBilling();
                initBilling();
            }
        }, 10000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }
}
