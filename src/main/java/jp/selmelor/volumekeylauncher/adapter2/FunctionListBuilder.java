/*
 * Builds the list rows of functions for one Catalog category: the category selects one of
 * Catalog's item maps, and each map entry becomes a row holding its string key, a tinted icon and
 * its localized name. keys and viewIds are parallel arrays that pair each displayed key with a
 * view id, while ID stays in the row without a view.
 */
package jp.selmelor.volumekeylauncher.adapter2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.Catalog;

public final class FunctionListBuilder {
    public enum FunctionKey {
        ID, IMAGE, NAME
    }
    public static final String[] keys;
    public static final int[] viewIds;

    static {
        keys = new String[] { FunctionKey.IMAGE.toString(), FunctionKey.NAME.toString() };
        viewIds = new int[] { android.R.id.text1, android.R.id.text1 };
    }

    public static List<Map<String, ?>> buildItems(Catalog.Category category) {
        Map<String, Integer[]> items = null;
        switch (category) {
            case MANAGEMENT:
                items = Catalog.managementItems;
                // On Android 7.0 (N) and later the TASKKILL entry is dropped; the removal acts on
                // the map held by Catalog itself, not on a copy, so it stays removed for every
                // later call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    items.remove(Catalog.ManagementAction.TASKKILL.toString());
                break;
            case ACTION:
                items = Catalog.actionItems;
                break;
            case SYSTEM:
                items = Catalog.systemItems;
                break;
            case INPUT:
                items = Catalog.inputItems;
                break;
            case ROOT:
                items = Catalog.rootItems;
                break;
            case SCREEN:
                items = Catalog.screenItems;
                break;
        }

        List<Map<String, ?>> listItems = new ArrayList<>();
        for (Map.Entry<String, Integer[]> entry : items.entrySet()) {
            // Here the resource array is read as [0] name string and [1] drawable, unlike the
            // category table, which puts the drawable at [2].
            Drawable image = App.getContext().getResources().getDrawable(entry.getValue()[1]);
            // mutate() keeps the SRC_IN tint on this drawable only, so other drawables from the
            // same resource stay untouched.
            image.mutate().setColorFilter(
                    App.getContext().getResources().getColor(R.color.icon), PorterDuff.Mode.SRC_IN);

            Map<String, Object> item = new HashMap<>();
            // ID is the string key of the Catalog map, for example the toString() of an action
            // enum such as ManagementAction.TASKKILL.
            item.put(FunctionKey.ID.toString(), entry.getKey());
            item.put(FunctionKey.IMAGE.toString(), image);
            item.put(FunctionKey.NAME.toString(), App.getContext().getString(entry.getValue()[0]));
            listItems.add(item);
        }
        return listItems;
    }
}
