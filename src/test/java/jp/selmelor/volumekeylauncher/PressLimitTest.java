package jp.selmelor.volumekeylauncher;

import static jp.selmelor.volumekeylauncher.KeyTest.button;
import static jp.selmelor.volumekeylauncher.KeyTest.idle;
import static jp.selmelor.volumekeylauncher.KeyTest.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.selmelor.volumekeylauncher.preference.AppPreferences;

/** The press limit dialog sets which presses and long presses a key page offers. */
@RunWith(RobolectricTestRunner.class)
public class PressLimitTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ListView open() {
		shadowOf(activity).clickMenuItem(R.id.main_menu_limit);
		idle();
		// Walks the dialog's view tree for its list. Returns null when there is none.
		return find((ViewGroup) last().getWindow().getDecorView());
	}

	/**
	 * Depth first, returning the first ListView found.
	 */
	private static ListView find(final ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			final View child = group.getChildAt(i);
			if (child instanceof ListView)
				return (ListView) child;
			final ListView inner = child instanceof ViewGroup ? find((ViewGroup) child) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	private static CheckedTextView row(final ListView list, final int position) {
		return (CheckedTextView) KeyTest.row(list, position);
	}

	/** A tap on a row, as the list passes it on: a row made clickable itself takes the tap. */
	private static void tap(final ListView list, final int position) {
		final CheckedTextView row = row(list, position);
		// A clickable row takes the tap itself. The list then gets no item click, so nothing
		// changes.
		if (!row.isClickable())
			list.performItemClick(row, position, position);
	}

	/** The slot titles of the volume up page. */
	private String slots() {
		final ViewGroup rows = KeyTest.page(KeyEvent.KEYCODE_VOLUME_UP).findViewById(R.id.keymap_layout);
		final StringBuilder titles = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++)
			titles.append(i == 0 ? "" : ",").append(((TextView) rows.getChildAt(i).findViewById(R.id.keymap_event)).getText());
		return titles.toString();
	}

	@Test
	public void limitChangesTheOfferedPresses() {
		assertEquals("Click 1,Long click 1,Click 2,Long click 2", slots());
		ListView list = open();
		assertEquals(20, list.getCount());
		// Row 5 stays off until row 4 is checked. Checking row 4 then checks and enables row 5.
		assertFalse(row(list, 5).isEnabled());
		tap(list, 4);
		assertTrue(row(list, 4).isChecked());
		assertTrue(row(list, 5).isChecked());
		assertTrue(row(list, 5).isEnabled());
		tap(list, 5);
		assertFalse(row(list, 5).isChecked());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0b11000000000111, AppPreferences.getPattern());
		assertEquals("Click 1,Long click 1,Click 2,Long click 2,Click 3", slots());

		// Cancel keeps the limit.
		list = open();
		tap(list, 6);
		// Negative drops the tap, and the saved limit stays as it was.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0b11000000000111, AppPreferences.getPattern());
	}

	@Test
	public void clearingAPressClearsTheLaterOnes() {
		final ListView list = open();
		// The first press is always offered.
		assertTrue(row(list, 0).isChecked());
		// Row 0 is clickable, so tapping it never clears it.
		assertTrue(row(list, 0).isClickable());
		tap(list, 0);
		assertTrue(row(list, 0).isChecked());
		tap(list, 4);
		// Clearing row 2 clears and disables rows 3 and 4.
		tap(list, 2);
		assertFalse(row(list, 2).isChecked());
		assertFalse(row(list, 3).isEnabled());
		assertFalse(row(list, 4).isEnabled());
		assertFalse(row(list, 4).isChecked());
		button(DialogInterface.BUTTON_POSITIVE);
		// Only press 1 is left; the long press bits of the others stay but are not offered.
		assertEquals(0b111000000000001, AppPreferences.getPattern());
		assertEquals("Click 1,Long click 1", slots());
		// Turning press 2 on again offers its long press as it was.
		tap(open(), 2);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Click 1,Long click 1,Click 2,Long click 2", slots());
	}
}
