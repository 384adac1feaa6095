/*
 * Builds one list row per Catalog purchase item and marks which items are already purchased or
 * unlocked. Each row holds the purchase type, a name with a completion suffix when bought, a
 * summary, an icon resource id and an enable flag. The caller also gets a parallel list of unlock
 * flags through the checks argument.
 */
package jp.selmelor.volumekeylauncher.adapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.Catalog;

public final class PurchaseItemBuilder {

    public enum PurchaseKey {
        ID, IMAGE, NAME, SUMMARY, ENABLE
    }

    public static final String[] keys;
    public static final int[] viewIds;

    static {
        keys = new String[] { PurchaseKey.IMAGE.toString(), PurchaseKey.NAME.toString(),
                PurchaseKey.SUMMARY.toString() };
        viewIds = new int[] { android.R.id.icon, android.R.id.text1, android.R.id.text2 };
    }

    /**
     * checks is an output parameter that gets one boolean appended per row in row order, so if it
     * starts empty, checks.get(i) belongs to the returned row i.
     */
    public static List<Map<String, ?>> buildPurchaseItems(Set<Catalog.PurchaseType> purchased, List<String> unlocked, List<Boolean> checks) {
        List<Map<String, ?>> listItems = new ArrayList<>();
        for (Map.Entry<Catalog.PurchaseType, Integer[]> entry : Catalog.purchaseItems.entrySet()) {
            Map<String, Object> item = new HashMap<>();
            boolean isThisPurchased = purchased.contains(entry.getKey());
            // Unlocks are matched by comparing the enum's toString() against the strings in
            // unlocked.
            boolean isUnlocked = unlocked.indexOf(entry.getKey().toString()) != -1;
            checks.add(isUnlocked);
            item.put(PurchaseKey.ID.toString(), entry.getKey());
            {
                final StringBuilder sb = new StringBuilder();
                sb.append(App.getContext().getString(entry.getValue()[0]));
                // A purchased item gets the purchase_completed text appended to its name;
                // otherwise an empty string is appended and the name is unchanged.
                sb.append(isThisPurchased
                        ? App.getContext().getString(R.string.purchase_completed) : "");
                item.put(PurchaseKey.NAME.toString(), sb.toString());
            }
            item.put(PurchaseKey.SUMMARY.toString(), App.getContext().getString(entry.getValue()[1]));
            // Unlike the other builders, IMAGE holds the Integer drawable resource id rather than
            // a loaded Drawable.
            item.put(PurchaseKey.IMAGE.toString(), entry.getValue()[2]);
            // ENABLE is the inverse of the purchase state, so an item that is already bought is
            // marked as not enabled.
            item.put(PurchaseKey.ENABLE.toString(), !isThisPurchased);
            listItems.add(item);
        }
        return listItems;
    }
}
