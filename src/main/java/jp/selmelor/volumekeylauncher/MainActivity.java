/*
 * Builds the launcher screen and hands its drawer, pager and both lists to ActivityState, so they
 * are in place before handleIntent can open a dialog on them. At start it selects the stored
 * pattern and, on a first creation, acts on the intent's extras. Results from the shortcut chooser
 * (14) and the device admin request (15) come back to onActivityResult, which takes its row from
 * pendingRow; that field has to be set before either screen is started. A long press on the target
 * list starts a selection mode whose check box enables or disables every shown target, writes each
 * change through KeymapDao and starts the extended service once.
 */
package jp.selmelor.volumekeylauncher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;


import jp.selmelor.base.activity.BaseFinishFragmentActivity;
import jp.selmelor.base.io.BitmapUtils;
import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.library.json.JsonUtils;
import jp.selmelor.volumekeylauncher.adapter.PatternListAdapter;
import jp.selmelor.volumekeylauncher.adapter.SearchableAdapter;
import jp.selmelor.volumekeylauncher.adapter.TargetListAdapter;
import jp.selmelor.volumekeylauncher.adapter.holder.TargetEntry;
import jp.selmelor.volumekeylauncher.adapter2.TargetListBuilder;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.dialog.DialogHelper;
import jp.selmelor.volumekeylauncher.dialog.LauncherKeys;
import jp.selmelor.volumekeylauncher.intent.IntentLauncher;
import jp.selmelor.volumekeylauncher.intent.NotificationHelper;
import jp.selmelor.volumekeylauncher.model.NamedUri;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;

/**
 * The launcher screen: the key pages of the chosen pattern, with the patterns and the target apps
 * in the drawer. DialogHelper works on the views and state this screen hands to ActivityState.
 */
public class MainActivity extends BaseFinishFragmentActivity {

	/**
	 * The row waiting for the result of another screen: the shortcut chooser (14) or the device
	 * admin request (15).
	 */
	public KeymapRow pendingRow;

	/**
	 * Null until onCreateOptionsMenu has built the menu, which can come after the first toggle
	 * broadcast.
	 */
	private SwitchCompat enableSwitch;

	/**
	 * Keeps the switch in step when the notification turns the launcher on or off.
	 */
	private final BroadcastReceiver toggleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A broadcast can arrive before the menu exists, so there may be no switch to update
			// yet.
			if (enableSwitch != null)
				enableSwitch.setChecked(AppPreferences.isEnabled());
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ActivityState.setMainActivity(this);
		ActivityState.setDrawerLayout((DrawerLayout) findViewById(R.id.drawer_layout));
		final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		ActivityState.setViewPager(viewPager);
		// Names the key of the page in view.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				// Rounds to the page that covers more than half the screen: position 2 with offset
				// 0.6 gives page 3, with offset 0.4 page 2.
				final int page = Math.round(position + positionOffset);
				// Keeps the rounded page inside the adapter's range before its title is asked for.
				if (page < viewPager.getAdapter().getCount())
					((TextView) findViewById(R.id.main_page_title)).setText(viewPager.getAdapter().getPageTitle(page));
			}
			@Override
			public void onPageScrollStateChanged(final int state) {}
			@Override
			public void onPageSelected(final int position) {}
		});

		final ListView patternList = (ListView) findViewById(R.id.main_list_pattern);
		ActivityState.setProfileList(patternList);
		patternList.setAdapter(new PatternListAdapter(this));

		final ListView targetList = (ListView) findViewById(R.id.main_list_target);
		ActivityState.setTargetList(targetList);
		targetList.setAdapter(new TargetListAdapter(this, TargetListBuilder.TargetType.COMMON));
		// A tap picks the target's pattern; a target without a stored toggle gets one in memory.
		targetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The key names the target, and the stored toggles in ActivityState are looked up
				// by that same key.
				final String key = ((TargetEntry) parent.getItemAtPosition(position)).key;
				Toggle toggle = ActivityState.getToggles().get(key);
				if (toggle == null) {
					toggle = new Toggle();
					toggle.name = key;
				}
				// A new toggle made here is not stored; only the dialog's later choices can store
				// it.
				DialogHelper.showPatternChoiceDialog(null, toggle, -1L);
			}
		});
		targetList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Only one selection mode runs at a time; returning true consumes the long press,
				// so no item click follows it.
				if (ActivityState.getActionMode() == null)
					ActivityState.setActionMode(startActionMode(targetActionCallback));
				return true;
			}
		});

		findViewById(R.id.button_pattern_modify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Edits whichever pattern is selected at the moment of the tap.
				DialogHelper.showPatternEditDialog(ActivityState.getCurrentProfile(), null);
			}
		});
		findViewById(R.id.button_key_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				DialogHelper.confirmKeyAdd();
			}
		});

		// Registered on the application context; the filter's action is the one the notification
		// side broadcasts.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(toggleReceiver,
				new IntentFilter(LauncherConfig.toggleBroadcastAction));

		// The stored pattern, or the first one when it is gone.
		final Profile stored = LauncherKeys.findPatternById(AppPreferences.getPatternId());
		// Relies on ActivityState.getProfiles() holding at least one pattern, since get(0) is the
		// fallback.
		LauncherKeys.selectPattern(stored != null ? stored : ActivityState.getProfiles().get(0));

		// A recreated screen has already handled its intent, so a rotation does not open the
		// pattern editor a second time.
		if (savedInstanceState == null)
			handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls then see this intent rather than the one that first started the
		// screen.
		setIntent(intent);
		// After ActivityState.reset (an import) the screen is built again from the new state.
		if (ActivityState.getProfileAdapter().allItems != ActivityState.getProfiles()) {
			// The adapter's list and the state's list are compared as objects, so any replaced
			// list leads here even when its contents are equal.
			recreate();
			return;
		}
		handleIntent(intent);
	}

	/**
	 * A package name asks for a new pattern for that app; a pattern id opens that pattern.
	 */
	private void handleIntent(final Intent intent) {
		// A package name wins when both extras are present; the pattern id's default of 0 is never
		// used, because hasExtra is checked first.
		final String packageName = intent.getStringExtra(LauncherConfig.extraPackageName);
		if (packageName != null) {
			final Profile profile = new Profile();
			final PackageManager pm = getPackageManager();
			try {
				// With a class name the activity's label is used, otherwise the app's label; an
				// unknown package or class leaves the package name as the pattern's name.
				final String className = intent.getStringExtra(LauncherConfig.extraClassName);
				profile.name = (className != null
						? pm.getActivityInfo(new ComponentName(packageName, className), 0).loadLabel(pm)
						: pm.getApplicationInfo(packageName, 0).loadLabel(pm)).toString();
			} catch (final PackageManager.NameNotFoundException e) {
				profile.name = packageName;
			}
			// The new profile is not stored here; the package name goes along with it to the
			// dialog.
			DialogHelper.showPatternEditDialog(profile, packageName);
		} else if (intent.hasExtra(LauncherConfig.extraPatternId))
			LauncherKeys.selectPattern(LauncherKeys.findPatternById(intent.getLongExtra(LauncherConfig.extraPatternId, 0L)));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The switch is the action view of the enable item, so it exists only once the menu is
		// inflated.
		enableSwitch = (SwitchCompat) menu.findItem(R.id.main_menu_enable).getActionView();
		// Set before the listener is attached, so showing the menu does not run the listener.
		enableSwitch.setChecked(AppPreferences.isEnabled());
		enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// setChecked from the receiver also reaches this listener; the comparison keeps a
				// state that already matches from being stored again and the notification from
				// being shown again.
				if (isChecked != AppPreferences.isEnabled()) {
					AppPreferences.setEnabled(isChecked);
					NotificationHelper.showNotification(MainActivity.this);
				}
				// The launcher works only through its accessibility service.
				if (isChecked && !PermissionChecker.isAccessibilityEnabled(MainActivity.this))
					DialogHelper.showAccessibilityDialog(MainActivity.this, enableSwitch);
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
				return true;
			case R.id.main_menu_pattern_add:
				DialogHelper.showPatternEditDialog(new Profile(), null);
				return true;
			case R.id.main_menu_pattern_sort:
				DialogHelper.showPatternSortDialog();
				return true;
			case R.id.main_menu_pattern_delete:
				// Deletes the pattern currently selected, by its id.
				DialogHelper.deletePattern(ActivityState.getCurrentProfile().id);
				return true;
			case R.id.main_menu_target_sort:
				DialogHelper.showSortDialog();
				return true;
			case R.id.main_menu_limit:
				DialogHelper.showLimitDialog();
				return true;
			case R.id.main_menu_purchase:
				startActivity(new Intent(this, BillingActivity.class));
				return true;
			case R.id.main_menu_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Read before it is cleared, so each case still has the row to work on.
		final KeymapRow row = pendingRow;
		switch (requestCode) {
			case 14:
				// Cleared whatever the result, so a cancelled chooser leaves no row behind for a
				// later result.
				pendingRow = null;
				if (resultCode == RESULT_OK && data != null && row != null)
					saveShortcut(row, data);
				break;
			case 15:
				// Cleared here too; only a refused or cancelled request deletes the row.
				pendingRow = null;
				// Without device admin the SLEEP row cannot work, so it is removed again.
				if (resultCode != RESULT_OK && row != null)
					KeymapDao.deleteAction(row);
				break;
		}
	}

	/**
	 * Stores the shortcut that ShortcutActivity returned as the row's function: its name and intent
	 * URI as a NamedUri, and its icon as PNG bytes.
	 */
	private void saveShortcut(final KeymapRow row, final Intent data) {
		// A result without a shortcut intent leaves the row as it was and stores nothing.
		final Intent shortcut = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		if (shortcut == null)
			return;
		Bitmap icon = (Bitmap) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		final Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// A bitmap in the result is used first; the icon resource is looked up in its package only
		// when there is none, and a missing package or resource leaves no icon.
		if (icon == null && iconResource != null) {
			try {
				final Resources resources = getPackageManager().getResourcesForApplication(iconResource.packageName);
				icon = BitmapUtils.drawableToBitmap(resources.getDrawable(resources.getIdentifier(iconResource.resourceName, null, null)));
			} catch (final PackageManager.NameNotFoundException | Resources.NotFoundException e) {
				e.toString();
			}
		}

		// Read before the type is replaced below: a row still of type NONE is inserted, any other
		// row updated; functionType must name a Category or valueOf throws.
		final boolean newRow = Catalog.Category.NONE.equals(Catalog.Category.valueOf(row.functionType));
		row.reset(false);
		row.functionType = Catalog.Category.SHORTCUT.toString();
		final NamedUri item = new NamedUri();
		item.setName(data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The intent is kept as a URI string inside the NamedUri, which is then stored as JSON in
		// the row's value.
		item.setUri(shortcut.toUri(0));
		row.value = JsonUtils.toJson(item);
		// Without an icon the row's icon fields are not set here.
		if (icon != null) {
			row.iconBytes = BitmapUtils.bitmapToPngBytes(icon);
			row.icon = new BitmapDrawable(getResources(), icon);
		}
		((TextView) row.rootView.findViewById(R.id.keymap_summary)).setText(row.getFunctionLabel());
		((TextView) row.rootView.findViewById(R.id.keymap_value)).setText(row.toString());

		// Runs after the labels are set, so the row's view and its stored values agree.
		if (newRow)
			KeymapDao.insertAction(row);
		else
			KeymapDao.updateAction(row);
	}

	/**
	 * The target list's selection mode: its title counts the enabled targets, and the check box
	 * in its bar enables or disables every target shown.
	 */
	private final ActionMode.Callback targetActionCallback = new ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			getMenuInflater().inflate(R.menu.main_target, menu);
			final SearchableAdapter<TargetEntry> adapter = ActivityState.getTargetAdapter();
			// Counts the enabled targets among those shown: with 5 targets, of which 2 have
			// toggles and 1 of those is disabled, selected is 4.
			int selected = 0;
			for (int i = 0; i < adapter.getCount(); i++)
				if (isTargetEnabled(adapter.getItem(i).key))
					selected++;
			updateActionMode(mode, selected);
			((CheckBox) menu.findItem(R.id.menu_check).getActionView()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The box's new state is applied to every shown target.
					setAllTargetsEnabled(mode, ((CheckBox) v).isChecked());
				}
			});
			return true;
		}

		@Override
		public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
			// Returns false because the menu is left as it is.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
			return false;
		}

		@Override
		public void onDestroyActionMode(final ActionMode mode) {
			// Clearing it lets the next long press start a new selection mode.
			ActivityState.setActionMode(null);
		}
	};

	private static boolean isTargetEnabled(final String key) {
		// A target with no stored toggle counts as enabled.
		return !ActivityState.getToggles().containsKey(key) || ActivityState.getToggles().get(key).isEnabled();
	}

	private void updateActionMode(final ActionMode mode, final int selected) {
		// The count is kept as the mode's tag as well as shown in its title.
		mode.setTag(selected);
		// The box is checked only when every shown target is counted: 4 of 5 leaves it unchecked,
		// 5 of 5 checks it.
		mode.setTitle(getString(R.string.text_selected, selected));
		((CheckBox) mode.getMenu().findItem(R.id.menu_check).getActionView())
				.setChecked(selected == ActivityState.getTargetAdapter().getCount());
	}

	/**
	 * Stores each shown target as TargetListAdapter stores one: only a disabled target or one with
	 * a pattern keeps a row.
	 */
	private void setAllTargetsEnabled(final ActionMode mode, final boolean enabled) {
		final SearchableAdapter<TargetEntry> adapter = ActivityState.getTargetAdapter();
		// Covers only the items the adapter shows at this moment.
		for (int i = 0; i < adapter.getCount(); i++) {
			final String key = adapter.getItem(i).key;
			Toggle toggle = ActivityState.getToggles().get(key);
			// A target without a toggle gets a stored row only when it is being disabled; an
			// enabled one needs none.
			if (toggle == null) {
				toggle = new Toggle();
				toggle.name = key;
				toggle.setEnabled(enabled);
				if (!toggle.isEnabled())
					KeymapDao.insertTarget(toggle);
			} else {
				toggle.setEnabled(enabled);
				// An enabled toggle without a pattern has nothing left to store, so its row is
				// deleted; any other is updated.
				if (toggle.isEnabled() && toggle.profile == null)
					KeymapDao.deleteTarget(toggle);
				else
					KeymapDao.updateTarget(toggle);
			}
		}
		// Started once after the whole loop, not for each target.
		IntentLauncher.startExtendedService(this);
		adapter.notifyDataSetChanged();
		// Every shown target now has the same state, so the count is either all of them or none,
		// with no recount.
		updateActionMode(mode, enabled ? adapter.getCount() : 0);
	}
}
