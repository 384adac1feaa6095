/*
 * Builds swipeable pages that each show a click entry and a long-click entry from a keymap,
 * colored from the launcher settings. The constructor walks levels while the stored pattern has
 * consecutive bits set from bit 0 and keeps the highest level that has an entry. It then fills two
 * lists of equal length up to that level. instantiateItem inflates a page and fills it from both
 * lists at the same index, and setPrimaryItem records the page being shown in currentView.
 */
package jp.selmelor.volumekeylauncher.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.preference.settings.LauncherSettings;

public final class NavigationPagerAdapter extends PagerAdapter {

	private Context context;
	/**
	 * Highest level index that has an entry. It stays 0 when none is found, which still gives one
	 * page of empty rows.
	 */
	private int lastIndex = 0;
	private List<KeymapRow> clickRows = new ArrayList<KeymapRow>();
	private List<KeymapRow> longClickRows = new ArrayList<KeymapRow>();
	private LauncherSettings settings;
	/**
	 * The view the pager last made primary; null until the pager first calls setPrimaryItem.
	 */
	public View currentView;

	//######### Constructor
	public NavigationPagerAdapter(final Context context, final SparseArray<KeymapRow> keymap, final LauncherSettings settings ) {
		this.context = context;
		this.settings = settings;
		// find the last level that has a click or long-click entry
		for (int i = 0; (AppPreferences.getPattern() & 1 << i) != 0; i++) {
			if ((keymap.get(1 << i) != null)
				|| (keymap.get((1 << 12) << i) != null))
				this.lastIndex = i;
		}
		// Both lists are filled to the same length, so getCount() can use the click list alone.
		for (int i = 0; i <= this.lastIndex; i++) {
			// SparseArray.get with a default fills a level that has no entry with a new, empty
			// KeymapRow, so every index up to lastIndex has a row in both lists.
			clickRows.add(keymap.get(1 << i, new KeymapRow()));
			longClickRows.add(keymap.get((1 << 12) << i, new KeymapRow()));
		}
	}

	//######### Override Methods
	@Override
	public final Object instantiateItem(final ViewGroup container, final int position) {
		// The page is inflated unattached and added to the container by hand. The same view is
		// returned as the key that isViewFromObject compares.
		final View view = LayoutInflater.from(context).inflate(R.layout.navigation_item, container, false);
		((TextView) view.findViewById(R.id.navigation_click_text)).setText(clickRows.get(position).toString());
		((TextView) view.findViewById(R.id.navigation_click_text)).setTextColor(settings.navigationFontColor);
		((TextView) view.findViewById(R.id.navigation_click)).setTextColor(settings.navigationFontColor);
		((ImageView) view.findViewById(R.id.navigation_click_icon)).setImageDrawable(clickRows.get(position).loadIcon());
		((TextView) view.findViewById(R.id.navigation_longclick_text)).setText(longClickRows.get(position).toString());
		((TextView) view.findViewById(R.id.navigation_longclick_text)).setTextColor(settings.navigationFontColor);
		((TextView) view.findViewById(R.id.navigation_longclick)).setTextColor(settings.navigationFontColor);
		((ImageView) view.findViewById(R.id.navigation_longclick_icon)).setImageDrawable(longClickRows.get(position).loadIcon());
		// The labels, their headings and the border take their colors from the settings passed to
		// the constructor.
		view.findViewById(R.id.navigation_border).setBackgroundColor(settings.navigationBorderColor);
		container.addView(view);
		return view;
	}

	@Override
	public final void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
		if (currentView != object) {
			currentView = (View) object;
		}
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public final void destroyItem(final ViewGroup container, final int position, final Object object) {
		// The key object is the page view itself, so it can be removed directly.
		container.removeView((View) object);
	}

	@Override
	public final boolean isViewFromObject(final View view, final Object object) {
		return view == object;
	}

	@Override
	public final int getCount() {
		// The page count is fixed when the adapter is built, because the lists are filled only in
		// the constructor; a different keymap needs a new adapter.
		return clickRows.size();
	}

	@Override
	public final int getItemPosition(final Object object) {
		// Pages are recreated on every data change.
		return POSITION_NONE;
	}

}
