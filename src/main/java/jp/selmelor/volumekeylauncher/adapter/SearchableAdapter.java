/*
 * Shows a list of items by their text form in a TextView, narrows it with a case-insensitive
 * substring search, and highlights every match in yellow. getFilter hands out one lazily made
 * SearchFilter. On the first filtering after a reset it snapshots items into backupItems, searches
 * that snapshot, and records the query in filterText. publishResults then swaps in the result list
 * and notifies observers. getView and getDropDownView inflate or reuse a row through
 * createViewFromResource, which runs the row text through highlight, so filterText, items,
 * allItems and backupItems are state shared between the filter and view building.
 */
package jp.selmelor.volumekeylauncher.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableAdapter<T> extends BaseAdapter implements ThemedSpinnerAdapter, Filterable {
	private final LayoutInflater inflater;
	Context context;
	
	private LayoutInflater themedInflater;
	private CharSequence filterText;

	public List<T> items;
	public List<T> allItems;

	private int resId;
	private int dropDownResId;

	private int textResId=0;  //R.id of the TextView, 0 if the whole view is the TextView

	/**
	 * Guards the copies of backupItems taken inside the filter.
	 */
	public final Object lock = new Object();
	/**
	 * Set to true by every notifyDataSetChanged call below.
	 */
	public boolean dataSetDirty=true;

	private SearchFilter filter;
	/**
	 * Snapshot searched by every filtering instead of the already narrowed items, so a shorter
	 * query can widen the result again; null until the first filtering and after a result as large
	 * as allItems.
	 */
	public ArrayList<T> backupItems;

	
	/**
	 * items and allItems start as the same list object; one layout serves both normal and
	 * drop-down rows until a theme changes the inflater.
	 */
	public SearchableAdapter(Context ctx, int resource, int textViewResourceId, List<T> objects) {
		super();
		this.context = ctx;
		this.inflater = LayoutInflater.from(ctx);
		this.dropDownResId = resource;
		this.resId = resource;
		this.items = objects;
		this.allItems=objects;
		textResId=textViewResourceId;
	}
	
	/**
	 * A recycled convertView is reused as is, otherwise the layout is inflated without attaching
	 * to parent; textResId 0 means the row itself is cast to TextView, and a failed cast is
	 * rethrown as IllegalStateException.
	 */
	private View createViewFromResource(LayoutInflater inflater, int pos, View convertView, ViewGroup parent, int resId) {
		View view;
		TextView tv;
		if (convertView == null) {
			view = inflater.inflate(resId, parent, false);
		} else {
			view = convertView;
		}
		try {
			if (textResId == 0) {
				tv = (TextView) view;
			} else {
				tv = (TextView) view.findViewById(textResId);
			}
		} catch (ClassCastException e) {
			throw new IllegalStateException("SearchableArrayAdapter requires the resource ID to be a TextView", e);
		}
		tv.setText(highlight(getItem(pos).toString()));
		return view;
	}

	/**
	 * Returns the plain text when there is no query or no match, otherwise a SpannableString. For
	 * query "ab" and text "xABcab": the lower-cased text is "xabcab", so spans cover 1..3 and
	 * 4..6, and the next search from 6 returns -1. Matches never overlap because each search
	 * resumes at the end of the last match.
	 */
	public final CharSequence highlight(String text) {
		CharSequence highlightedText = text;
		if (filterText != null && !filterText.toString().equals("")) {
			String str = filterText.toString().toLowerCase(Locale.getDefault());
			String lowerCaseText = text.toLowerCase(Locale.getDefault());
			int start = lowerCaseText.indexOf(str);
			if (start >= 0) {
				Spannable spannable = new SpannableString(text);
				while (start >= 0) {
					// Lower-casing can change a string's length, so offsets found in lowerCaseText
					// are clamped to keep each span inside text.
					int spanStart = Math.min(start, text.length());
					int spanEnd = Math.min(start + str.length(), text.length());
					BackgroundColorSpan highlightSpan = new BackgroundColorSpan(0xFFFFFF00);
					spannable.setSpan(highlightSpan, spanStart, spanEnd,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					start = lowerCaseText.indexOf(str, start + str.length());
				}
				highlightedText = spannable;
			}
		}
		return highlightedText;
	}

	/**
	 * null drops the themed inflater so drop-downs fall back to the base one; the base inflater's
	 * own theme reuses it; any other theme gets a ContextThemeWrapper.
	 */
	@SuppressLint("NewApi")
	@Override
	public final void setDropDownViewTheme(Resources.Theme theme) {
		if (theme == null) {
			themedInflater = null;
		} else if (theme == inflater.getContext().getTheme()) {
			themedInflater = inflater;
		} else {
			final Context context = new ContextThemeWrapper(this.context, theme);
			themedInflater = LayoutInflater.from(context);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		final LayoutInflater inflater = themedInflater == null ? this.inflater : themedInflater;
		return createViewFromResource(inflater, position, convertView, parent, dropDownResId);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new SearchFilter();
		}
		return filter;
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the current, possibly filtered, list, so ids shift after each
		// filtering.
		return position;
	}

	@Override
	public final Resources.Theme getDropDownViewTheme() {
		return themedInflater == null ? null : themedInflater.getContext().getTheme();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(inflater, position, convertView, parent, resId);
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		dataSetDirty=true;
	}

	
	private final class SearchFilter extends Filter {
		@Override
		protected final FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// Recorded even for an empty query, in which case highlight leaves text unchanged.
			filterText=prefix;
			
			// The snapshot is taken only once per reset, so later filterings search the full list
			// and not the last result.
			if (backupItems == null) {
				synchronized (lock) {
					backupItems = new ArrayList<T>(items);
				}
			}

			// An empty or null query returns a copy of the whole snapshot.
			if (prefix == null || prefix.length() == 0) {
				ArrayList<T> list;
				synchronized (lock) {
					list = new ArrayList<T>(backupItems);
				}
				results.values = list;
				results.count = list.size();
			} else {
				String prefixString = prefix.toString().toLowerCase(Locale.getDefault());

				ArrayList<T> values;
				synchronized (lock) {
					values = new ArrayList<T>(backupItems);
				}

				final int count = values.size();
				final ArrayList<T> newValues = new ArrayList<T>();

				for (int i = 0; i < count; i ++) {

					final T value = values.get(i);
					final String valueText = value.toString().toLowerCase(Locale.getDefault());

					// Substring match anywhere in the text, not a prefix match: "cam" keeps both
					// "Camera" and "WebCam".
					if (valueText.indexOf(prefixString) != -1)
						newValues.add(value);
				}

				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected final void publishResults(CharSequence constraint, FilterResults results) {
			items = (List<T>) results.values;
			// a result as large as the full list switches back to the original list
			if (items.size() == allItems.size()) {
				items = allItems;
				// Dropping the snapshot makes the next filtering copy items afresh, which picks up
				// later changes to allItems.
				backupItems = null;
			}
			// An empty result invalidates the list instead of reporting a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
