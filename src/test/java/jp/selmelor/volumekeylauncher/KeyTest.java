/*
 * Tests adding, renaming, switching and deleting keys together with the accessibility service that
 * captures them. setUp turns accessibility on, opens the main screen, creates the service and
 * tells it the main screen is in front; key events then reach the service's onKeyEvent by
 * reflection. A capture goes: add button, the caution unless it was turned off, the capture dialog
 * that the service closes on the key's release, then the name dialog. Changes queue service
 * starts, which restart() hands to the service so it reloads the keys; before that it still acts
 * on the old set.
 */
package jp.selmelor.volumekeylauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

import jp.selmelor.base.dialog.DialogUtil;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.dialog.DialogHelper;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/** Keys added through the capture dialog, renamed, deleted; the key and navigation switches. */
@RunWith(RobolectricTestRunner.class)
public class KeyTest {

	/**
	 * Both are created anew by setUp before each test.
	 */
	private MainActivity activity;
	private ExtendedAccessibilityService service;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets half a second of frames pass, each one drawn: the pager and the drawer move as they are drawn. */
	static void slide(final Activity activity) {
		// 30 frames of 17 ms each let about half a second pass; each frame is drawn so animations
		// that move on drawing advance.
		for (int frame = 0; frame < 30; frame++) {
			activity.getWindow().getDecorView().draw(new Canvas());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
		}
	}

	static AlertDialog last() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void button(final int which) {
		last().getButton(which).performClick();
		idle();
	}

	/**
	 * The name field of the latest dialog, used by the name dialog after a capture and after a
	 * rename click.
	 */
	static EditText edit() {
		return (EditText) last().findViewById(android.R.id.edit);
	}

	/** The service gets the key as the system hands it over; true when it consumed the key. */
	static boolean press(final ExtendedAccessibilityService service, final int action, final int code) {
		try {
			// onKeyEvent is protected in AccessibilityService, so it is reached by reflection.
			final Method onKeyEvent = ExtendedAccessibilityService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
			onKeyEvent.setAccessible(true);
			final long t = SystemClock.uptimeMillis();
			// Down time and event time are both now; repeat count is 0.
			return (Boolean) onKeyEvent.invoke(service, new KeyEvent(t, t, action, code, 0));
		} catch (final ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The user has switched on the app's accessibility service. */
	static void accessibilityOn() {
		final Application app = RuntimeEnvironment.getApplication();
		// Both settings are needed: the global accessibility switch and the service's flattened
		// component name in the enabled list.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				new ComponentName(app, ExtendedAccessibilityService.class).flattenToString());
	}

	/** The system tells the service that an activity came to the front. */
	static void front(final ExtendedAccessibilityService service, final ComponentName component) {
		// A window-state change carrying the component's package and class is the event that
		// reports a new front activity.
		final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(component.getPackageName());
		event.setClassName(component.getClassName());
		service.onAccessibilityEvent(event);
	}

	/** The service takes the restarts that changes asked for. */
	static void restart(final ExtendedAccessibilityService service) {
		Intent intent;
		// Drains every queued service start, passing each to onStartCommand with flags and start
		// id 0.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			service.onStartCommand(intent, 0, 0);
	}

	/** The page of the key, found by the binding its rename button holds. */
	static View page(final int keyCode) {
		final ViewPager pager = ActivityState.getViewPager();
		// Pages are matched by the binding on their rename button; null when no page holds the
		// key, as after deletion.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((KeyBinding) pager.getChildAt(i).findViewById(R.id.button_key_modify).getTag()).keyCode == keyCode)
				return pager.getChildAt(i);
		return null;
	}

	/** The row of a list at position, scrolled into view. */
	static View row(final ListView list, final int position) {
		// Selecting, then measuring and laying out at the list's current size, makes the list
		// build child views for the new visible range; the child index is the position minus the
		// first visible position.
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static KeyBinding stored(final int keyCode) {
		// Linear scan over the stored keys; null when the key is not among them.
		for (final KeyBinding binding : KeymapDao.getKeyDefaults())
			if (binding.keyCode == keyCode)
				return binding;
		return null;
	}

	@Before
	public void setUp() {
		// The progress dialog and key-add dialog are static, so both are reset before each test
		// builds a new screen.
		DialogUtil.progressDialog = null;
		if (DialogHelper.isKeyAddDialogShowing())
			DialogHelper.getKeyAddDialog().dismiss();
		// Accessibility is switched on before the activity and the service are created.
		accessibilityOn();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppPreferences.setEnabled(true);
		service = Robolectric.setupService(ExtendedAccessibilityService.class);
		front(service, new ComponentName(activity, MainActivity.class));
	}

	/** The add button's caution, then the capture dialog, which the service closes with the key. */
	private void capture(final int keyCode) {
		activity.findViewById(R.id.button_key_add).performClick();
		idle();
		// When the capture dialog is not up yet, the add caution is showing and is accepted first.
		if (!DialogHelper.isKeyAddDialogShowing())
			button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(DialogHelper.isKeyAddDialogShowing());
		// A key code of 0 leaves the capture dialog open, for tests that close it another way.
		if (keyCode == 0)
			return;
		// The press is consumed but the dialog stays open; only the release closes it.
		assertTrue(press(service, KeyEvent.ACTION_DOWN, keyCode));
		assertTrue(DialogHelper.isKeyAddDialogShowing());
		assertTrue(press(service, KeyEvent.ACTION_UP, keyCode));
		idle();
		assertFalse(DialogHelper.isKeyAddDialogShowing());
	}

	@Test
	public void addRenameDeleteAndSwitchKey() {
		final int camera = KeyEvent.KEYCODE_CAMERA;
		// The name dialog opens with the key's own name, here "Camera".
		capture(camera);
		assertEquals("Camera", edit().getText().toString());
		edit().setText("Cam");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Cam", stored(camera).label);
		final ViewPager pager = ActivityState.getViewPager();
		// The new key's page is added last: three pages, with index 2 current.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		// The page title changes only after the pager has moved.
		slide(activity);
		assertEquals("Cam", ((TextView) activity.findViewById(R.id.main_page_title)).getText().toString());
		// The service takes the new key.
		assertFalse(press(service, KeyEvent.ACTION_DOWN, camera));
		restart(service);
		assertTrue(press(service, KeyEvent.ACTION_DOWN, camera));
		assertTrue(press(service, KeyEvent.ACTION_UP, camera));

		final long id = ActivityState.getCurrentProfile().id;
		// The key switch and the navigation switch are stored in separate sets of the current
		// pattern; switching the key back on leaves navigation off.
		page(camera).findViewById(R.id.checkbox_key_enable).performClick();
		page(camera).findViewById(R.id.checkbox_navigation_enable).performClick();
		Profile profile = KeymapDao.getPatternById(id);
		assertTrue(profile.disabledKeyCodes.contains(camera));
		assertTrue(profile.navigationDisabledKeyCodes.contains(camera));
		page(camera).findViewById(R.id.checkbox_key_enable).performClick();
		profile = KeymapDao.getPatternById(id);
		assertFalse(profile.disabledKeyCodes.contains(camera));
		assertTrue(profile.navigationDisabledKeyCodes.contains(camera));

		// The rename button opens the name dialog filled with the current label.
		page(camera).findViewById(R.id.button_key_modify).performClick();
		idle();
		assertEquals("Cam", edit().getText().toString());
		edit().setText("Camera key");
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Camera key", stored(camera).label);
		assertEquals("Camera key", ((TextView) activity.findViewById(R.id.main_page_title)).getText().toString());

		// Deleting asks for confirmation, then removes the key, its page and, after restart, its
		// handling by the service.
		page(camera).findViewById(R.id.button_key_delete).performClick();
		idle();
		button(DialogInterface.BUTTON_POSITIVE);
		assertNull(stored(camera));
		assertEquals(2, KeymapDao.getKeyDefaults().size());
		assertEquals(2, pager.getAdapter().getCount());
		assertNull(page(camera));
		restart(service);
		assertFalse(press(service, KeyEvent.ACTION_DOWN, camera));
	}

	@Test
	public void captureRefusesAKnownKeyAndTellsOfCancel() {
		// Volume up is already a key, so the capture ends with a toast and no new key.
		capture(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(activity.getString(R.string.toast_key_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(2, KeymapDao.getKeyDefaults().size());
		capture(0);
		// Cancelling the open capture dialog shows the cancel toast.
		DialogHelper.getKeyAddDialog().cancel();
		idle();
		assertEquals(activity.getString(R.string.toast_cancel), ShadowToast.getTextOfLatestToast());
		assertFalse(DialogHelper.isKeyAddDialogShowing());
		// With the capture closed the service handles the keys again: an unknown key passes.
		assertFalse(press(service, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
	}

	@Test
	public void nameDialogDefaultAndLimit() {
		// The volume keys cannot be deleted.
		assertEquals(View.GONE, page(KeyEvent.KEYCODE_VOLUME_UP).findViewById(R.id.button_key_delete).getVisibility());
		// A key without a name of its own defaults to "Key " followed by its code.
		capture(KeyEvent.KEYCODE_F1);
		assertEquals("Key " + KeyEvent.KEYCODE_F1, edit().getText().toString());
		// The field keeps at most 20 characters, so this 25-character text is cut to 20.
		edit().setText("A name longer than twenty");
		assertEquals(20, edit().getText().length());
		// The neutral button puts the default back and keeps the dialog open.
		last().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(last().isShowing());
		assertEquals("Key " + KeyEvent.KEYCODE_F1, edit().getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Key " + KeyEvent.KEYCODE_F1, stored(KeyEvent.KEYCODE_F1).label);
		assertEquals(View.VISIBLE, page(KeyEvent.KEYCODE_F1).findViewById(R.id.button_key_delete).getVisibility());
	}

	@Test
	public void dontAskAgainSkipsTheCautions() {
		// Ticking the checkbox and refusing the add caution opens no capture now but skips the
		// caution from then on.
		activity.findViewById(R.id.button_key_add).performClick();
		idle();
		((CheckBox) last().findViewById(android.R.id.checkbox)).setChecked(true);
		button(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(DialogHelper.isKeyAddDialogShowing());
		activity.findViewById(R.id.button_key_add).performClick();
		idle();
		assertTrue(DialogHelper.isKeyAddDialogShowing());
		// The release alone ends the capture and opens the name dialog.
		press(service, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA);
		idle();
		button(DialogInterface.BUTTON_POSITIVE);
		capture(KeyEvent.KEYCODE_FOCUS);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, KeymapDao.getKeyDefaults().size());

		page(KeyEvent.KEYCODE_CAMERA).findViewById(R.id.button_key_delete).performClick();
		idle();
		final AlertDialog confirm = last();
		((CheckBox) confirm.findViewById(android.R.id.checkbox)).setChecked(true);
		button(DialogInterface.BUTTON_POSITIVE);
		assertNull(stored(KeyEvent.KEYCODE_CAMERA));
		page(KeyEvent.KEYCODE_FOCUS).findViewById(R.id.button_key_delete).performClick();
		idle();
		// No new dialog was shown for the second delete: the latest is still the first
		// confirmation.
		assertSame(confirm, last());
		assertNull(stored(KeyEvent.KEYCODE_FOCUS));
		assertEquals(2, ActivityState.getViewPager().getAdapter().getCount());
	}
}
