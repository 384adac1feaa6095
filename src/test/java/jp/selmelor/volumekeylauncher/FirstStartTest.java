package jp.selmelor.volumekeylauncher;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.selmelor.base.dialog.DialogUtil;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.database.KeymapDao;

/**
 * The screen of a new install, and the helpers that the other tests of the main screen share:
 * the screen and its dialogs as a user clicks them.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	/** Opens the main screen of a new install (TestApp starts each test as a new process). */
	static MainActivity start() {
		// The progress dialog is held in a static field, so it is cleared before each new screen.
		DialogUtil.progressDialog = null;
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(final AlertDialog dialog, final int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void item(final AlertDialog dialog, final int position) {
		final ListView list = dialog.getListView();
		// performItemClick needs a view; getView with no view to reuse builds one for the
		// position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The position of the list item whose map holds value under key. */
	static int find(final AlertDialog dialog, final String key, final Object value) {
		final ListView list = dialog.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (value.equals(((Map<?, ?>) list.getItemAtPosition(i)).get(key)))
				return i;
		// Throwing names the missing value instead of handing -1 to a click.
		throw new AssertionError("no item " + value);
	}

	/** The row view of a key page, as the page shows it. */
	static View row(final int keyCode, final int category) {
		final KeymapRow row = ActivityState.getCurrentProfile().entriesByCode.get(keyCode).get(category);
		// A parent shows that the row is on the page and not only in the profile.
		assertNotNull(row.rootView.getParent());
		return row.rootView;
	}

	static String text(final View view, final int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartHoldsCommonPatternDefaultTargetAndVolumeKeys() {
		final MainActivity activity = start();

		final List<Profile> patterns = KeymapDao.getPatterns();
		assertEquals(1, patterns.size());
		assertEquals("Common", patterns.get(0).name);
		// The common pattern has id 1, which the other tests use to read the stored actions.
		assertEquals(1L, patterns.get(0).id);
		final Toggle target = KeymapDao.getTargets().get(SystemValues.defaultValue);
		assertTrue(target.isEnabled());
		assertEquals(1L, target.profile.id);
		final List<KeyBinding> keys = KeymapDao.getKeyDefaults();
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.KEYCODE_VOLUME_UP, keys.get(0).keyCode);
		assertEquals("Volume up", keys.get(0).label);
		assertEquals(KeyEvent.KEYCODE_VOLUME_DOWN, keys.get(1).keyCode);
		assertEquals("Volume down", keys.get(1).label);

		// The screen: the common pattern is current and checked in the list, one page per key.
		assertEquals("Common", text(activity.getWindow().getDecorView(), R.id.button_pattern_modify));
		final ListView list = activity.findViewById(R.id.main_list_pattern);
		assertEquals(1, list.getAdapter().getCount());
		final View entry = list.getAdapter().getView(0, null, list);
		assertEquals("Common", text(entry, R.id.pattern_name));
		assertTrue(((android.widget.CompoundButton) entry.findViewById(R.id.pattern_radio)).isChecked());
		final ViewPager pager = activity.findViewById(R.id.viewpager);
		final PagerAdapter pages = pager.getAdapter();
		assertEquals(2, pages.getCount());
		assertEquals("Volume up", pages.getPageTitle(0));
		assertEquals("Volume down", pages.getPageTitle(1));
		// Both pages exist as children at once, not only the one in front.
		assertEquals(2, pager.getChildCount());
		assertEquals("Volume up", text(activity.getWindow().getDecorView(), R.id.main_page_title));
		// Each page holds the click and long-click rows of presses 1 and 2, all unassigned; the
		// seeded keys cannot be deleted.
		final View page = pager.getChildAt(0);
		// Four rows: click and long click for each of presses 1 and 2.
		assertEquals(4, ((android.view.ViewGroup) page.findViewById(R.id.keymap_layout)).getChildCount());
		assertEquals(View.GONE, page.findViewById(R.id.button_key_delete).getVisibility());
		assertTrue(((CheckBox) page.findViewById(R.id.checkbox_key_enable)).isChecked());
		final View row = row(KeyEvent.KEYCODE_VOLUME_UP, 1);
		assertEquals("None", text(row, R.id.keymap_value));
		assertEquals(View.GONE, row.findViewById(R.id.keymap_delete).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.keymap_notification).getVisibility());
	}
}
