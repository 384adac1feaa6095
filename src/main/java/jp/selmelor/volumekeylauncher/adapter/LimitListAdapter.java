/*
 * Shows a multiple-choice list of strings whose clickable, enabled and checked states come from
 * bits of the public limit field.
 */
package jp.selmelor.volumekeylauncher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

public final class LimitListAdapter extends ArrayAdapter<String> {
	/**
	 * Bit mask read by getView each time a row is drawn; a change shows only on rows drawn
	 * afterwards.
	 */
	public int limit;

	public LimitListAdapter(final Context context,
		final List<String> list, final int limit) {
		super(context, android.R.layout.simple_list_item_multiple_choice, list);
		this.limit = limit;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		if (view == null)
			view = super.getView(position, view, parent);
		final CheckedTextView item = (CheckedTextView) view;
		item.setText(getItem(position));
		// even rows use the low bits of limit, odd rows the bits from 12 up
		if (position % 2 == 0) {
			// Division and subtraction bind before the shift: position 2 tests bit 0 and takes its
			// check from bit 1, and position 4 tests bit 1 and checks from bit 2. For position 0
			// the shift is -1, which Java reads as 31, so bit 31 is tested.
			if ((limit & (1 << position / 2 - 1)) != 0) {
				item.setClickable(false);
				item.setEnabled(true);
				item.setChecked((limit & (1 << position / 2)) != 0);
			}
			else {
				// When the test bit is clear, the row is drawn disabled, and only position 0 still
				// shows as checked.
				item.setClickable(true);
				item.setEnabled(false);
				item.setChecked(position == 0);
			}
		}
		else {
			// Position 1 tests bit 0 and takes its check from bit 12; position 3 tests bit 1 and
			// checks from bit 13.
			if ((limit & (1 << position / 2)) != 0) {
				item.setClickable(false);
				item.setEnabled(true);
				item.setChecked((limit & (1 << 12) << position / 2) != 0);
			}
			else {
				item.setClickable(true);
				item.setEnabled(false);
				item.setChecked(false);
			}
		}
		return view;
	}
}
