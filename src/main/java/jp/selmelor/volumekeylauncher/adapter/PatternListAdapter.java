/*
 * Lists stored profiles as radio rows with a name, added and updated times and a delete button,
 * using ActivityState's profile list. Tapping a row selects that profile through LauncherKeys and
 * closes the drawer held in ActivityState, while tapping delete hands the id to DialogHelper. Each
 * row keeps a RadioViewHolder in its tag, and the profile id is written into the tags of the radio
 * and delete buttons so the shared listeners can tell rows apart. notifyDataSetChanged re-sorts
 * the items by the sort key and direction held in ActivityState.
 */
package jp.selmelor.volumekeylauncher.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Collections;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.adapter.holder.RadioViewHolder;
import jp.selmelor.volumekeylauncher.comparator.ItemSortComparator;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.dialog.DialogHelper;
import jp.selmelor.volumekeylauncher.dialog.LauncherKeys;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;

public final class PatternListAdapter extends SearchableAdapter<Profile> {

	/**
	 * Reassigned on every getView call, so it points only at the row being drawn at that moment;
	 * the listeners read holders from view tags instead.
	 */
	private RadioViewHolder holder;

	private View.OnClickListener rowClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(final View v) {
			// The listener is attached to the row view, whose tag is the holder created in
			// getView.
			final RadioViewHolder holder = (RadioViewHolder) v.getTag();
			// The radio button tag holds the profile id.
			LauncherKeys.selectPattern(LauncherKeys.findPatternById((Long) holder.radioButton.getTag()));
			ActivityState.getDrawerLayout().closeDrawers();
		}
	};

	private View.OnClickListener deleteClickListener = new View.OnClickListener() {

		@Override
		public final void onClick(final View v) {
			// The delete button's tag is the id of the profile shown in its row, set again on each
			// bind.
			DialogHelper.deletePattern((Long) v.getTag());
		}
	};

	public PatternListAdapter(final Context context) {
		super(context, R.layout.array_list_pattern, R.id.pattern_name, ActivityState.getProfiles());
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		// A view without a holder tag is set up again: the row listener is attached, the child
		// views are looked up once and stored in a new holder, and the holder becomes the tag.
		if (view == null || view.getTag() == null) {
			view = super.getView(position, view, parent);
			view.setOnClickListener(rowClickListener);
			holder = new RadioViewHolder();
			holder.radioButton = (RadioButton) view.findViewById(R.id.pattern_radio);
			holder.titleView = (TextView) view.findViewById(R.id.pattern_name);
			holder.addedView = (TextView) view.findViewById(R.id.pattern_added);
			holder.updatedView = (TextView) view.findViewById(R.id.pattern_updated);
			holder.deleteButton = (ImageButton) view.findViewById(R.id.pattern_delete);
			holder.deleteButton.setOnClickListener(deleteClickListener);
			view.setTag(holder);
		}
		else
			holder = (RadioViewHolder) view.getTag();

		final Profile item = getItem(position);
		// Only the profile whose id equals the stored pattern id is checked.
		holder.radioButton.setChecked(item.id == AppPreferences.getPatternId());
		// These tags are rebound on every call, so they stay current when a recycled row shows a
		// different profile.
		holder.radioButton.setTag(item.id);
		holder.titleView.setText(highlight(item.name));
		// Times are formatted with the date, year, time and abbreviated names.
		holder.addedView.setText(context.getString(R.string.text_added, DateUtils.formatDateTime(
			context, item.createdTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME)));
		holder.updatedView.setText(context.getString(R.string.text_updated, DateUtils.formatDateTime(
			context, item.updatedTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
				| DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME)));
		holder.deleteButton.setTag(item.id);
		return view;
	}

	@Override
	public final void notifyDataSetChanged() {
		// Sorting before the notify keeps the shown order in step, in the chosen direction.
		Collections.sort(items, new ItemSortComparator(ActivityState.isPatternSortAscending() ? 1 : -1, ActivityState.getPatternSortKey()));
		super.notifyDataSetChanged();
	}
}
