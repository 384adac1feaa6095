/*
 * Binds purchase rows through SimpleAdapter's mapping from keys to views, then sets each row's
 * checkbox from the ENABLE entry of its map.
 */
package jp.selmelor.volumekeylauncher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.adapter2.PurchaseItemBuilder;

public final class PurchaseListAdapter extends SimpleAdapter {

	public PurchaseListAdapter(final Context context, final List<? extends Map<String, ?>> data,
		final String[] from, final int[] to) {
		super(context, data, R.layout.array_list_billing, from, to);
	}

	@Override
	public final View getView(final int position,
		final View convertView, final ViewGroup parent) {
		final View row = super.getView(position, convertView, parent);

		// The ENABLE value must be a non-null Boolean, because a missing entry makes the unboxing
		// throw NullPointerException. An enabled row gets an enabled checkbox and is made
		// non-focusable, while a disabled row stays focusable.
		final boolean status = (Boolean) ((Map<?, ?>) getItem(position))
			.get(PurchaseItemBuilder.PurchaseKey.ENABLE.toString());

		((CheckBox) row.findViewById(android.R.id.checkbox)).setEnabled(status);
		row.setFocusable(!status);

		return row;
	}
}
