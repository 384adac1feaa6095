/*
 * Lists apps as rows of an icon and a label, with the label passed through SearchableAdapter's
 * highlight.
 */
package jp.selmelor.volumekeylauncher.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.adapter.holder.AppEntry;

public final class AppListAdapter extends SearchableAdapter<AppEntry> {

	public AppListAdapter(final Context context, final List<AppEntry> list) {
		super(context, R.layout.array_list_app, android.R.id.text1, list);
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		// A recycled row is reused and only refilled, and the superclass inflates a new row only
		// when none is given. The row layout must have an ImageView at child 0 and a TextView at
		// child 1.
		View view = convertView;
		if (view == null)
			view = super.getView(position, view, parent);
		final LinearLayout row = (LinearLayout) view;
		((ImageView) row.getChildAt(0)).setImageDrawable(getItem(position).icon);
		((TextView) row.getChildAt(1)).setText(highlight(getItem(position).toString()));
		return view;
	}
}
