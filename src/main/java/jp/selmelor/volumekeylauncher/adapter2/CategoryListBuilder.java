/*
 * Turns the Catalog category table into list rows, one map per category except NONE, each holding
 * the category itself, a tinted icon and the localized name and summary. keys and viewIds are
 * parallel arrays that pair each displayed map key with the view id at the same index, so the ID
 * value travels in the row without being bound to any view.
 */
package jp.selmelor.volumekeylauncher.adapter2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.Catalog;

public final class CategoryListBuilder {
    public enum CategoryKey {
        ID, IMAGE, NAME, SUMMARY
    }

    public static final String[] keys;
    public static final int[] viewIds;

    static {
        keys = new String[] { CategoryKey.IMAGE.toString(), CategoryKey.NAME.toString(),
                CategoryKey.SUMMARY.toString() };
        viewIds = new int[] { R.id.category_image, R.id.category_name, R.id.category_summary };
    }

    public static List<Map<String, ?>> buildCategories() {
        List<Map<String, ?>> listItems = new ArrayList<>();
        for (Map.Entry<Catalog.Category, Integer[]> entry : Catalog.categoryItems.entrySet()) {
            if (entry.getKey().equals(Catalog.Category.NONE)) continue;
            // Each Catalog value is an array of resource ids read as [0] name string, [1] summary
            // string, [2] drawable.
            Drawable image = App.getContext().getResources().getDrawable(entry.getValue()[2]);
            // mutate() gives this drawable its own state, so the SRC_IN color filter tints only
            // this copy and not other drawables loaded from the same resource.
            image.mutate().setColorFilter(
                    App.getContext().getResources().getColor(R.color.icon), PorterDuff.Mode.SRC_IN);

            Map<String, Object> item = new HashMap<>();
            item.put(CategoryKey.ID.toString(), entry.getKey());
            item.put(CategoryKey.IMAGE.toString(), image);
            item.put(CategoryKey.NAME.toString(), App.getContext().getString(entry.getValue()[0]));
            item.put(CategoryKey.SUMMARY.toString(), App.getContext().getString(entry.getValue()[1]));
            listItems.add(item);
        }
        return listItems;
    }
}
