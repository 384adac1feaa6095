/*
 * Tests the target list in the drawer, whose rows each hold an enable checkbox, a summary naming
 * the row's pattern and a pattern chooser opened by a tap. setUp() installs a fake mail app before
 * MainActivity opens, so the list holds it with the fixed targets, five rows in all.
 * KeymapDao.getTargets() keeps a row only for a target that differs from enabled with the common
 * pattern; stored() returns null in that case. button(), idle(), last() and row() come from
 * KeyTest.
 */
package jp.selmelor.volumekeylauncher;

import static jp.selmelor.volumekeylauncher.KeyTest.button;
import static jp.selmelor.volumekeylauncher.KeyTest.idle;
import static jp.selmelor.volumekeylauncher.KeyTest.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ActionMode;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.selmelor.volumekeylauncher.adapter.holder.TargetEntry;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.database.KeymapDao;

/** The target apps in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class TargetTest {

	private static final String MAIL = "com.example.mail";
	private ListView list;

	/**
	 * Builds a package with a label, an apk path and one activity named after the package, enough
	 * for the package manager shadow to list it as an app.
	 */
	static void install(final String pkg, final String label) {
		final PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = "/data/app/" + pkg + ".apk";
		final ActivityInfo activity = new ActivityInfo();
		activity.packageName = pkg;
		activity.name = pkg + ".Main";
		activity.applicationInfo = info.applicationInfo;
		info.activities = new ActivityInfo[]{activity};
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Before
	public void setUp() {
		// ActivityState is reached through static calls, so an action mode from an earlier test is
		// cleared first.
		ActivityState.setActionMode(null);
		install(MAIL, "Mail");
		Robolectric.buildActivity(MainActivity.class).setup();
		list = ActivityState.getTargetList();
	}

	private int position(final String key) {
		for (int i = 0; i < list.getCount(); i++)
			if (key.equals(((TargetEntry) list.getItemAtPosition(i)).key))
				return i;
		// A missing key fails the test with that key as the message.
		throw new AssertionError(key);
	}

	private View row(final String key) {
		return KeyTest.row(list, position(key));
	}

	private CheckBox check(final String key) {
		return (CheckBox) row(key).findViewById(R.id.target_checkbox);
	}

	private String summary(final String key) {
		return ((TextView) row(key).findViewById(R.id.target_summary)).getText().toString();
	}

	/** A tap on the row opens its pattern chooser. */
	private CharSequence[] choices(final String key) {
		// The tap goes through the list's item click with the row view; the chooser that opens is
		// read item by item.
		list.performItemClick(row(key), position(key), 0);
		idle();
		final ListView choices = last().getListView();
		final CharSequence[] items = new CharSequence[choices.getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = (CharSequence) choices.getItemAtPosition(i);
		return items;
	}

	private static void pick(final int item) {
		// Checks the item in the last dialog's list, then confirms with the positive button.
		shadowOf(last().getListView()).performItemClick(item);
		button(DialogInterface.BUTTON_POSITIVE);
	}

	private static Toggle stored(final String key) {
		return KeymapDao.getTargets().get(key);
	}

	@Test
	public void enableGivePatternNewPatternSort() {
		assertEquals(5, list.getCount());
		// Unchecking stores a disabled row for the app.
		check(MAIL).performClick();
		assertFalse(stored(MAIL).isEnabled());
		assertFalse(check(MAIL).isChecked());
		check(MAIL).performClick();
		// Checking again removes the row, since an enabled app on the common pattern needs none.
		assertNull(stored(MAIL));
		assertEquals("Pattern: Common pattern", summary(MAIL));

		row(MAIL).findViewById(R.id.target_pattern_add).performClick();
		idle();
		final CheckBox use = (CheckBox) last().findViewById(android.R.id.checkbox);
		// The checkbox is checked as the dialog opens, so confirming links the new pattern to
		// Mail.
		assertTrue(use.isChecked());
		assertEquals("Use this pattern for Mail", use.getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		// The new pattern is named after the app, becomes the current pattern and is stored as the
		// app's target.
		final Profile mail = ActivityState.getCurrentProfile();
		assertEquals("Mail", mail.name);
		assertEquals("Mail", KeymapDao.getPatternById(mail.id).name);
		assertEquals(mail.id, stored(MAIL).profile.id);
		assertEquals("Pattern: Mail", summary(MAIL));

		final CharSequence[] items = choices(MAIL);
		assertEquals("Common pattern", items[0].toString());
		// The chooser lists the common pattern, pattern 1 and Mail, with Mail, the app's own
		// pattern, checked.
		assertEquals(3, items.length);
		assertEquals(2, last().getListView().getCheckedItemPosition());
		pick(1);
		assertEquals(1L, stored(MAIL).profile.id);
		assertTrue(stored(MAIL).isEnabled());
		assertEquals("Pattern: " + KeymapDao.getPatternById(1L).name, summary(MAIL));
		choices(MAIL);
		// Picking the common pattern removes the row again.
		pick(0);
		assertNull(stored(MAIL));

		shadowOf(ActivityState.getMainActivity()).clickMenuItem(R.id.main_menu_target_sort);
		idle();
		last().findViewById(R.id.descRadioButton).performClick();
		// Descending is picked, then item 2 of the sort dialog; the titles must then be in reverse
		// case-insensitive order.
		pick(2);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(list.getItemAtPosition(i).toString());
		final List<String> expected = new ArrayList<>(titles);
		Collections.sort(expected, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
		assertEquals(expected, titles);
		assertEquals("Mail", ((TextView) row(MAIL).findViewById(R.id.target_name)).getText().toString());
	}

	@Test
	public void actionModeCountsAndSetsAll() {
		check(MAIL).performClick();
		// The long click opens the action mode; its title counts the checked rows, 4 of 5 here
		// because Mail was unchecked.
		list.getOnItemLongClickListener().onItemLongClick(list, row(MAIL), position(MAIL), 0);
		final ActionMode mode = ActivityState.getActionMode();
		assertEquals("4 selected", mode.getTitle().toString());
		final CheckBox all = (CheckBox) mode.getMenu().findItem(R.id.menu_check).getActionView();
		assertFalse(all.isChecked());
		check(MAIL).performClick();
		assertEquals("5 selected", mode.getTitle().toString());
		// The select-all box turns checked when every row is checked.
		assertTrue(all.isChecked());
		check(SystemValues.keyboardValue).performClick();
		assertEquals("4 selected", mode.getTitle().toString());

		all.performClick();
		assertEquals("5 selected", mode.getTitle().toString());
		// Enabled targets keep a row only for a pattern: the common one.
		assertEquals(Collections.singleton(SystemValues.defaultValue), KeymapDao.getTargets().keySet());
		all.performClick();
		assertEquals("0 selected", mode.getTitle().toString());
		// Clearing all stores a disabled row for each of the five targets, and the common one
		// keeps pattern 1.
		assertEquals(5, KeymapDao.getTargets().size());
		assertFalse(stored(MAIL).isEnabled());
		assertEquals(1L, stored(SystemValues.defaultValue).profile.id);
		assertFalse(check(SystemValues.lockScreenValue).isChecked());
		all.performClick();
		// Selecting all again enables the common target.
		assertTrue(stored(SystemValues.defaultValue).isEnabled());
		mode.finish();
		// Finishing the mode clears it in ActivityState.
		assertNull(ActivityState.getActionMode());
	}

	@Test
	public void fixedTargetsInTheChooser() {
		// The common target must keep a pattern: no "none" item, its own pattern chosen.
		CharSequence[] items = choices(SystemValues.defaultValue);
		// The common target's chooser has a single item, its own pattern, checked.
		assertEquals(1, items.length);
		assertEquals(0, last().getListView().getCheckedItemPosition());
		button(DialogInterface.BUTTON_NEGATIVE);
		items = choices(SystemValues.keyboardValue);
		// The keyboard target's first item is the app in front's pattern, and its summary shows
		// that before any pick.
		assertEquals("Pattern of the app in front", items[0].toString());
		assertEquals("Pattern: Pattern of the app in front", summary(SystemValues.keyboardValue));
		pick(1);
		assertEquals(1L, stored(SystemValues.keyboardValue).profile.id);
	}

	@Test
	public void disabledAppGivenAPatternStaysDisabled() {
		check(MAIL).performClick();
		choices(MAIL);
		pick(1);
		// Giving a pattern to a disabled app keeps it disabled.
		assertFalse(stored(MAIL).isEnabled());
		assertEquals(1L, stored(MAIL).profile.id);
		// the stored row was changed, not stored a second time
		assertEquals(1, KeymapDao.updateTarget(stored(MAIL)));
		assertFalse(check(MAIL).isChecked());
		check(MAIL).performClick();
		assertTrue(stored(MAIL).isEnabled());
		// Enabling the app again keeps the pattern it was given.
		assertEquals(1L, stored(MAIL).profile.id);
		choices(MAIL);
		pick(0);
		assertNull(stored(MAIL));
	}
}
