/*
 * Lists the targets that TargetListBuilder builds for one type. Each row shows an icon, a
 * highlighted title, a summary naming the row's pattern, a checkbox for enabling it and a button
 * that opens the pattern editor. Row state comes from ActivityState.getToggles(), keyed by the
 * entry key. Tags pass data from getView to the shared listeners: the checkbox carries the key and
 * the add button carries the entry. A checkbox click writes its toggle through KeymapDao, restarts
 * the extended service and updates the action mode's selection count.
 */
package jp.selmelor.volumekeylauncher.adapter;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.adapter.holder.CheckViewHolder;
import jp.selmelor.volumekeylauncher.adapter.holder.TargetEntry;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.dialog.DialogHelper;
import jp.selmelor.volumekeylauncher.intent.IntentLauncher;
import jp.selmelor.volumekeylauncher.adapter2.TargetListBuilder;

public final class TargetListAdapter extends SearchableAdapter<TargetEntry> {
	
	public TargetListAdapter(Context ctx, int type) {
		super(ctx, R.layout.array_list_target, R.id.target_name,
				TargetListBuilder.buildTargets(type));
	}
	
	/**
	 * Holds whichever row holder was bound last; it is reassigned on each getView call.
	 */
	private CheckViewHolder holder;

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		
		// A tagged recycled row reuses its holder. Otherwise super.getView inflates the row, the
		// children are looked up once, and the listeners are attached only at that point, because
		// they read everything they need from tags.
		if(convertView != null && convertView.getTag() != null) {
			holder=(CheckViewHolder)convertView.getTag();
			
		} else {
			convertView=super.getView(position, convertView, parent);
			
			holder=new CheckViewHolder();
			holder.checkBox=(CheckBox)convertView.findViewById(R.id.target_checkbox);
			holder.iconView=(ImageView)convertView.findViewById(R.id.target_image);
			holder.nameView=(TextView)convertView.findViewById(R.id.target_name);
			holder.summaryView=(TextView)convertView.findViewById(R.id.target_summary);
			holder.addButton=(ImageButton)convertView.findViewById(R.id.target_pattern_add);
			
			holder.checkBox.setOnClickListener(checkClickListener);
			holder.addButton.setOnClickListener(patternAddClickListener);

			convertView.setTag(holder);
		}
		
		TargetEntry entry=getItem(position);
		
		holder.iconView.setImageDrawable(entry.icon);
		holder.nameView.setText(highlight(entry.title));
		// A toggle with a profile shows that profile's name; with no toggle or no profile, the
		// text depends on whether the key equals SystemValues.keyboardValue.
		holder.summaryView.setText(context.getString(R.string.text_pattern_summary,
				ActivityState.getToggles().containsKey(entry.key) ?
						(ActivityState.getToggles().get(entry.key).profile == null) ? context.getString(
								entry.key.equals(SystemValues.keyboardValue) ? R.string.text_target_pattern_app :
								R.string.text_target_pattern_common) :
						(ActivityState.getToggles().get(entry.key).profile.name) :
						context.getString(entry.key.equals(SystemValues.keyboardValue) ?
								R.string.text_target_pattern_app :
								R.string.text_target_pattern_common)));
		// A target without a stored toggle counts as enabled.
		holder.checkBox.setChecked(ActivityState.getToggles().containsKey(entry.key)?
				ActivityState.getToggles().get(entry.key).isEnabled():true);
		holder.checkBox.setTag(entry.key);
		holder.addButton.setTag(entry);
		return convertView;
	}
	/**
	 * An existing toggle that ends up enabled with no profile is deleted, since that matches a
	 * target with no toggle; otherwise it is updated. A new toggle is inserted only when it is
	 * disabled or has a profile.
	 */
	private final View.OnClickListener checkClickListener=new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			CheckBox checkBox=(CheckBox)v;
			String key=(String)v.getTag();
			Toggle toggle;
			if(ActivityState.getToggles().containsKey(key)) {
				toggle = ActivityState.getToggles().get(key);
				toggle.setEnabled(checkBox.isChecked());
				if(toggle.isEnabled() && toggle.profile == null) {
					KeymapDao.deleteTarget(toggle);
				} else {
					KeymapDao.updateTarget(toggle);
				}
			} else {
				toggle = new Toggle();
				toggle.name = key;
				toggle.setEnabled(checkBox.isChecked());
				if(!toggle.isEnabled() || toggle.profile != null) {
					KeymapDao.insertTarget(toggle);
				}
			}
			IntentLauncher.startExtendedService(ActivityState.getMainActivity());
			
			// The action mode tag holds the selected count as an Integer. Each click adds or
			// removes one, and the header checkbox is checked when the count equals getCount(),
			// the current filtered row count.
			if(ActivityState.getActionMode() != null) {
				int selected=(Integer)ActivityState.getActionMode().getTag();
				selected=(checkBox.isChecked()) ? selected+1:selected-1;
				ActivityState.getActionMode().setTag(selected);
				ActivityState.getActionMode().setTitle(
						context.getString(R.string.text_selected, selected));
				MenuItem menuItem=ActivityState.getActionMode().getMenu().findItem(R.id.menu_check);
				CheckBox actionCheck=(CheckBox) menuItem.getActionView();
				actionCheck.setChecked(selected == getCount());
			}
		}
	};
	private final View.OnClickListener patternAddClickListener=new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			// The new profile is named after the row's title and is edited for the row's key.
			Profile profile=new Profile();
			profile.name=((TargetEntry)v.getTag()).title;
			DialogHelper.showPatternEditDialog(profile, ((TargetEntry)v.getTag()).key);
		}
	};
}
