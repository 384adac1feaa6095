/*
 * Robolectric tests of how MainActivity manages patterns (Profile objects): adding, renaming,
 * picking from the drawer, sorting and deleting them. After each step the test checks the stored
 * rows in KeymapDao, the selected id in AppPreferences, the current profile in ActivityState and
 * the drawer's adapter rows. Dialogs are driven through helpers statically imported from
 * FirstStartTest (start, dialog, press, item, text). The last test checks ItemSortComparator
 * directly on two profiles.
 */
package jp.selmelor.volumekeylauncher;

import static jp.selmelor.volumekeylauncher.FirstStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.selmelor.volumekeylauncher.comparator.ItemSortComparator;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;

/**
 * Patterns are added, renamed, picked from the drawer list, sorted and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class PatternTest {

	/**
	 * Names in the order KeymapDao returns them, which the drawer's sort does not change.
	 */
	private static List<String> stored() {
		final List<String> names = new ArrayList<>();
		for (final Profile p : KeymapDao.getPatterns())
			names.add(p.name);
		return names;
	}

	/**
	 * Builds every drawer row from the adapter with no recycled view and reads its name, so the
	 * result follows the adapter's current order.
	 */
	private static List<String> listed(final MainActivity activity) {
		final ListView list = activity.findViewById(R.id.main_list_pattern);
		final List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(text(list.getAdapter().getView(i, null, list), R.id.pattern_name));
		return names;
	}

	/** The drawer's row of the pattern with this name. */
	private static View entry(final MainActivity activity, final String name) {
		final ListView list = activity.findViewById(R.id.main_list_pattern);
		// The name must be listed; the row view is made fresh from the adapter each time.
		final int position = listed(activity).indexOf(name);
		return list.getAdapter().getView(position, null, list);
	}

	private static void named(final String name) {
		// Fills the latest dialog's edit field and confirms it; add and rename both use this.
		final AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static void add(final MainActivity activity, final String name) {
		shadowOf(activity).clickMenuItem(R.id.main_menu_pattern_add);
		assertEquals(activity.getString(R.string.dialog_title_pattern_add), shadowOf(dialog()).getTitle());
		named(name);
	}

	@Test
	public void addRenameSelectSortAndDelete() {
		final MainActivity activity = start();
		add(activity, "Work");
		// A new pattern becomes current at once, and its id is saved as the selected pattern.
		final Profile work = ActivityState.getCurrentProfile();
		assertEquals("Work", work.name);
		assertEquals(work.id, AppPreferences.getPatternId());
		assertEquals(KeymapDao.getPatternById(work.id).name, "Work");
		assertEquals("Work", text(activity.getWindow().getDecorView(), R.id.button_pattern_modify));
		assertTrue(((RadioButton) entry(activity, "Work").findViewById(R.id.pattern_radio)).isChecked());

		// Rename through the pattern button; names are cut at 20 characters.
		activity.findViewById(R.id.button_pattern_modify).performClick();
		assertEquals("Work", ((EditText) dialog().findViewById(android.R.id.edit)).getText().toString());
		// Twenty-five characters go in; the first 20 are kept, "Office hours and wee".
		named("Office hours and weekends");
		assertEquals("Office hours and wee", KeymapDao.getPatternById(work.id).name);
		assertEquals("Office hours and wee", text(activity.getWindow().getDecorView(), R.id.button_pattern_modify));
		// Two rows, Common and the renamed one, so renaming does not add a row.
		assertEquals(2, stored().size());

		// Pick the common pattern from the drawer; the drawer closes.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		KeyTest.slide(activity);
		// The drawer is the list's parent, and its visibility shows whether the drawer is open.
		final View drawer = (View) activity.findViewById(R.id.main_list_pattern).getParent();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		entry(activity, "Common").performClick();
		KeyTest.slide(activity);
		assertEquals(View.INVISIBLE, drawer.getVisibility());
		// Common is the pattern with id 1.
		assertEquals(1L, AppPreferences.getPatternId());
		assertEquals("Common", ActivityState.getCurrentProfile().name);
		assertEquals("Common", text(activity.getWindow().getDecorView(), R.id.button_pattern_modify));

		// Sort by name, descending.
		assertEquals(List.of("Common", "Office hours and wee"), listed(activity));
		shadowOf(activity).clickMenuItem(R.id.main_menu_pattern_sort);
		AlertDialog dialog = dialog();
		((RadioButton) dialog.findViewById(R.id.descRadioButton)).setChecked(true);
		item(dialog, 2);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Office hours and wee", "Common"), listed(activity));

		// Delete from the drawer row, after the confirmation.
		entry(activity, "Office hours and wee").findViewById(R.id.pattern_delete).performClick();
		dialog = dialog();
		assertEquals(activity.getString(R.string.dialog_message_pattern_delete), shadowOf(dialog).getMessage());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Common"), stored());
		assertEquals(List.of("Common"), listed(activity));
		assertEquals("Common", ActivityState.getCurrentProfile().name);
	}

	@Test
	public void theLastPatternIsNotDeleted() {
		final MainActivity activity = start();
		// Common is the only pattern, so delete shows an error message and removes nothing.
		shadowOf(activity).clickMenuItem(R.id.main_menu_pattern_delete);
		final AlertDialog dialog = dialog();
		assertEquals(activity.getString(R.string.dialog_message_error_pattern_delete), shadowOf(dialog).getMessage());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Common"), stored());
		assertEquals(1, ActivityState.getProfiles().size());
	}

	@Test
	public void deletingTheDefaultTargetsPatternAsksForAnother() {
		final MainActivity activity = start();
		add(activity, "Other");
		final long other = AppPreferences.getPatternId();
		// Common is used by the default target, so a warning comes before the delete.
		entry(activity, "Common").findViewById(R.id.pattern_delete).performClick();
		AlertDialog dialog = dialog();
		assertEquals(activity.getString(R.string.dialog_message_warning_pattern_delete_common), shadowOf(dialog).getMessage());
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		// The default target offers no "none" item; the pattern being deleted cannot be chosen.
		dialog = dialog();
		// Only the two patterns are listed, with no none item. Confirm stays disabled while
		// Common, the pattern being deleted, is picked at index 0.
		assertEquals(2, dialog.getListView().getCount());
		assertEquals("Common", dialog.getListView().getItemAtPosition(0).toString());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		item(dialog, 1);
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		item(dialog, 0);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		item(dialog, 1);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// The default target moves to Other before the deletion is confirmed.
		assertEquals(other, KeymapDao.getTargets().get(SystemValues.defaultValue).profile.id);
		// Then the plain confirmation of the delete.
		dialog = dialog();
		assertEquals(activity.getString(R.string.dialog_message_pattern_delete), shadowOf(dialog).getMessage());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Other"), stored());
		assertEquals(other, KeymapDao.getTargets().get(SystemValues.defaultValue).profile.id);
		assertEquals(List.of("Other"), listed(activity));
	}

	@Test
	public void deletingAPatternOfTargetsDropsTheEnabledOnesAndRemembersDontAsk() {
		final MainActivity activity = start();
		add(activity, "Apps");
		final Profile apps = ActivityState.getCurrentProfile();
		// Two targets on the new pattern, one enabled and one disabled, to show how a delete
		// treats each.
		final Toggle on = new Toggle(), off = new Toggle();
		on.name = "com.example.on";
		off.name = "com.example.off";
		off.setEnabled(false);
		on.profile = off.profile = apps;
		KeymapDao.insertTarget(on);
		KeymapDao.insertTarget(off);

		shadowOf(activity).clickMenuItem(R.id.main_menu_pattern_delete);
		AlertDialog dialog = dialog();
		assertEquals(activity.getString(R.string.dialog_message_warning_pattern_delete), shadowOf(dialog).getMessage());
		((CheckBox) dialog.findViewById(android.R.id.checkbox)).setChecked(true);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Common"), stored());
		// The enabled target is removed, while the disabled one is kept with no pattern.
		assertFalse(KeymapDao.getTargets().containsKey("com.example.on"));
		assertNull(KeymapDao.getTargets().get("com.example.off").profile);

		// "Don't ask again" for a pattern with targets: the next one goes at once.
		add(activity, "More");
		// Binding a target to the new pattern makes the warning apply to it again.
		on.profile = ActivityState.getCurrentProfile();
		KeymapDao.insertTarget(on);
		dialog = dialog();
		// The dialog is taken before the menu press; getting the same one back shows that no
		// warning opened and the pattern was deleted at once.
		shadowOf(activity).clickMenuItem(R.id.main_menu_pattern_delete);
		assertSame(dialog, dialog());
		assertEquals(List.of("Common"), stored());
	}

	@Test
	public void sortComparatorOrdersByAddedUpdatedOrName() {
		final Profile a = new Profile(), b = new Profile();
		a.name = "beta";
		a.createdTime = 1L;
		a.updatedTime = 5L;
		b.name = "Alpha";
		b.createdTime = 2L;
		b.updatedTime = 3L;
		// a was created at 1 and b at 2, so type 0 sorts by creation time and a comes first; order
		// -1 reverses this. Type 1 uses updated time (5 against 3), so a comes last. Type 2
		// compares names, and "beta" comes after "Alpha". Type 3 treats the two as equal. With
		// order 1, a null profile sorts after any profile.
		assertTrue(new ItemSortComparator(1, 0).compare(a, b) < 0);
		assertTrue(new ItemSortComparator(-1, 0).compare(a, b) > 0);
		assertTrue(new ItemSortComparator(1, 1).compare(a, b) > 0);
		assertTrue(new ItemSortComparator(1, 2).compare(a, b) > 0);
		assertTrue(new ItemSortComparator(-1, 2).compare(a, b) < 0);
		assertEquals(0, new ItemSortComparator(1, 3).compare(a, b));
		assertTrue(new ItemSortComparator(1, 0).compare(null, a) > 0);
		assertTrue(new ItemSortComparator(1, 0).compare(a, null) < 0);
	}
}
