/*
 * Static helpers over the shared launcher state of ActivityState: the profile list and current
 * profile, the pager of key bindings, and the set of purchased PurchaseType values. Purchases come
 * from store receipts or an EntryRegistry and land both in selectedPurchases and in the SKU set in
 * AppPreferences. requestPurchase checks both before deciding whether to open BillingActivity.
 * Profile changes go through selectPattern, which saves the id and rebuilds the pager, so
 * removePattern relies on it to refresh the screen.
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.library.util.EntryRegistry;
import jp.selmelor.library.util.Purchase;
import jp.selmelor.volumekeylauncher.BillingActivity;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.adapter.PatternAdapter;
import jp.selmelor.volumekeylauncher.adapter.SearchableAdapter;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.data.Catalog.PurchaseType;
import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;

public class LauncherKeys extends ActivityState {
    /**
     * Returns null when no profile has that id.
     */
    public static Profile findPatternById(long id) {
        // Linear scan in which the first profile with a matching id wins.
        Profile result = null;
        for (Profile profile : profiles) {
            if (profile.id == id) {
                result = profile;
                break;
            }
        }
        return result;
    }

    private static ViewPager.OnPageChangeListener pageListener;

    public static void setupPager() {
        // The current page index is kept so that replacing the adapter does not jump back to the
        // first page.
        final int previous = viewPager.getCurrentItem();
        ((Button) mainActivity.findViewById(R.id.button_pattern_modify)).setText(currentProfile.toString());
        pagerAdapter = new PatternAdapter(mainActivity.getSupportFragmentManager(), getBindings());
        viewPager.setAdapter(pagerAdapter);
        // The listener of the previous setup is replaced, so listeners do not pile up.
        viewPager.removeOnPageChangeListener(pageListener);
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The add-key button is visible only while the scrolled position is the last page
                // of the adapter.
                if (position == viewPager.getAdapter().getCount() - 1)
                    mainActivity.findViewById(R.id.button_key_add).setVisibility(View.VISIBLE);
                else
                    mainActivity.findViewById(R.id.button_key_add).setVisibility(View.GONE);
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageSelected(int index) {}
        };
        viewPager.addOnPageChangeListener(pageListener);
        // Restores the page index saved before the adapter was replaced.
        viewPager.setCurrentItem(previous);
    }

    public static void enableKey(String type) {
        final Set<String> selectedInventory = AppPreferences.getSkus();
        // valueOf throws IllegalArgumentException for a name that is not a PurchaseType constant.
        PurchaseType sku = PurchaseType.valueOf(type);
        // The "all" sku grants every PurchaseType in Catalog.purchaseItems.
        if (PurchaseType.all.equals(sku))
            for (Map.Entry<PurchaseType, ?> entry : Catalog.purchaseItems.entrySet()) {
                selectedPurchases.add(entry.getKey());
                selectedInventory.add(entry.getKey().toString());
            }
        else {
            selectedPurchases.add(sku);
            selectedInventory.add(sku.toString());
        }
        // The in-memory set and the saved SKU set gain the same names, so requestPurchase sees the
        // key through either one.
        AppPreferences.setSkus(selectedInventory);
    }

    /**
     * A null profile is ignored; otherwise the choice is saved to AppPreferences and the profile
     * list and pager are refreshed.
     */
    public static void selectPattern(Profile profile) {
        if (profile != null) {
            currentProfile = profile;
            AppPreferences.setPatternId(profile.id);
            getProfileAdapter().notifyDataSetChanged();
            setupPager();
        }
    }

    public static void restorePurchases(boolean forceUpdate, PurchaseUpdatesResponse data) {
        // In-memory purchases are cleared even without forceUpdate, while the saved SKUs are
        // replaced only when forceUpdate is true.
        selectedPurchases.clear();
        if (forceUpdate) {
            final Set<String> selectedInventory = new HashSet<>();
            // Canceled receipts are skipped. A receipt for the "all" SKU grants every PurchaseType
            // and ends the loop, so later receipts are not read. Each SKU goes through valueOf,
            // which throws on a name that is not a PurchaseType.
            for (Receipt receipt : data.getReceipts())
                if (!receipt.isCanceled())
                    if (!PurchaseType.all.equals(PurchaseType.valueOf(receipt.getSku()))) {
                        selectedPurchases.add(PurchaseType.valueOf(receipt.getSku()));
                        selectedInventory.add(receipt.getSku());
                    }
                    else {
                        for (PurchaseType type : PurchaseType.values()) {
                            selectedPurchases.add(type);
                            selectedInventory.add(type.toString());
                        }
                        break;
                    }
            // The saved set is replaced, not merged, so SKUs without a live receipt are dropped.
            AppPreferences.setSkus(selectedInventory);
        }
    }

    public static void restoreInventory(boolean forceUpdate, EntryRegistry items) {
        selectedPurchases.clear();
        if (forceUpdate) {
            final Set<String> selectedInventory = new HashSet<>();
            // An "all" entry counts only when its sku matches and its purchaseState is 0, and then
            // every type is granted. Otherwise each type needs its own entry that passes the same
            // test.
            Purchase allEntry = items.getEntry(PurchaseType.all.toString());
            if (allEntry == null || !allEntry.sku.equals(PurchaseType.all.toString())
                    || allEntry.purchaseState != 0)
                for (PurchaseType type : PurchaseType.values()) {
                    Purchase typeEntry = items.getEntry(type.toString());
                    if (typeEntry != null
                            && typeEntry.sku.equals(type.toString())
                            && typeEntry.purchaseState == 0) {
                        selectedPurchases.add(type);
                        selectedInventory.add(type.toString());
                    }
                }
            else
                for (PurchaseType type : PurchaseType.values()) {
                    selectedPurchases.add(type);
                    selectedInventory.add(type.toString());
                }
            AppPreferences.setSkus(selectedInventory);
        }
    }

    /**
     * Returns true when the caller may go ahead: the type is already in selectedPurchases or in
     * the saved SKUs, or none of the gating conditions hold. Otherwise it opens BillingActivity
     * for the type and returns false.
     */
    public static boolean requestPurchase(PurchaseType type) {
        long apkUpdateTime = 0;
        try {
            // The APK file's modification time; it stays 0 if the package is not found, which
            // makes the two-delta age test below pass for a positive delta.
            apkUpdateTime = new File(App.getContext().getPackageManager().getApplicationInfo(App.getContext().getPackageName(), 0).publicSourceDir).lastModified();
        } catch (PackageManager.NameNotFoundException e) {
            /* Ignore. */
        }
        // introduction holds when KeymapDao.verifyStoredKey() is true or the trial has ended;
        // either one sends an unowned type to billing with no timing test.
        boolean introduction = KeymapDao.verifyStoredKey() || AppPreferences.isTrialEnded();
        // lastCheckStr is a stored millisecond time parsed with Long.parseLong, so text that is
        // not a number throws NumberFormatException.
        String lastCheckStr = KeymapDao.readEncryptedKey();
        // Without introduction, billing starts when dirty is set, no check time is stored, the
        // stored time is in the future or more than one delta in the past, or the APK is older
        // than two deltas. Example with a delta of 86,400,000: a check time 90,000,000 ms ago
        // passes the one-delta test.
        if (!selectedPurchases.contains(type)
                && !AppPreferences.getSkus().contains(type.toString())
                && (introduction ||
                (dirty ||
                        (lastCheckStr == null
                                || Long.parseLong(lastCheckStr) >= System.currentTimeMillis()
                                || Long.parseLong(lastCheckStr) + getDayMillisDelta() < System.currentTimeMillis()
                                || apkUpdateTime + getDayMillisDelta() * 2 < System.currentTimeMillis()
                        )))) {
            // When those time conditions hold without introduction, or no time is stored, a new
            // check value is saved and the trial is marked ended before billing opens.
            if (!introduction
                    && lastCheckStr != null
                    && (Long.parseLong(lastCheckStr) + getDayMillisDelta() <= System.currentTimeMillis()
                    || Long.parseLong(lastCheckStr) > System.currentTimeMillis()
                    || apkUpdateTime + getDayMillisDelta() * 2 <= System.currentTimeMillis()
                    || dirty)
                    || lastCheckStr == null) {
                KeymapDao.saveCheckValue();
                AppPreferences.endTrial();
            }
            // The type joins the history, ACTION_FINISH is broadcast locally, and BillingActivity
            // starts in a new task with the SKU name as its billing extra.
            getHistory().add(type.toString());
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(new Intent(AppConstants.ACTION_FINISH));
            Intent start = new Intent(App.getContext(), BillingActivity.class);
            start.putExtra(LauncherConfig.extraBilling, type.toString());
            start.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(start);
            return false;
        } else {
            return true;
        }
    }

    protected static void removePattern(Profile profile) {
        // The index is taken before removal so a neighbour can be selected: the profile now at
        // that index, or the one before it when the removed profile was last. At least one profile
        // must remain for get to find one. Example: removing index 2 of 3 leaves size 2, so index
        // 1 is selected.
        int position = profiles.indexOf(profile);
        KeymapDao.deletePattern(profile);
        profiles.remove(profile);
        selectPattern(profiles.get((position == profiles.size()) ? position - 1 : position));
        // The toggle targets are reloaded from KeymapDao after the deletion.
        toggles = KeymapDao.getTargets();
        SearchableAdapter<Profile> map = getProfileAdapter();
        // Under the adapter's lock the profile leaves both backupItems and items when a backup
        // list exists, and otherwise only items.
        synchronized (map.lock) {
            if (map.backupItems != null) {
                map.backupItems.remove(profile);
                map.items.remove(profile);
            }
            else
                map.items.remove(profile);
        }

        if (map.dataSetDirty)
            map.notifyDataSetChanged();
        getTargetAdapter().notifyDataSetChanged();
        getProfileAdapter().notifyDataSetChanged();
    }

    /**
     * Returns 86,400,000 (one day in ms) when SystemValues.dayMillis equals it. Otherwise it
     * returns 86,400,000 minus dayMillis when that is negative, else dayMillis minus 86,400,000.
     * With dayMillis at 86,400,000 the tests above use one and two days.
     */
    private static int getDayMillisDelta() {
        return 24 * 60 * 60 * 1000 != SystemValues.dayMillis ?
                (24 * 60 * 60 * 1000 - SystemValues.dayMillis < 0
                        ?
                        (24 * 60 * 60 * 1000 - SystemValues.dayMillis)
                        : SystemValues.dayMillis - 24 * 60 * 60 * 1000)
                : 24 * 60 * 60 * 1000;
    }
}
