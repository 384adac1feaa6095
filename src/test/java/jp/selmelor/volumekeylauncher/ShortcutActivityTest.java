/*
 * Tests the round trip from a keymap row's shortcut category through ShortcutActivity and back
 * into MainActivity's stored row. category() taps the first volume-up row and picks the shortcut
 * category, returning the request MainActivity starts; choose() plays the system chooser,
 * answering with a fixed maker component, and returns the request that ShortcutActivity then sends
 * to that maker. shortcut() builds the maker's answer, whose extras are what MainActivity stores.
 * ShortcutActivity's result is handed back to MainActivity by hand, and the row is then read with
 * stored(). start(), row(), item(), find(), dialog() and text() come from FirstStartTest.
 */
package jp.selmelor.volumekeylauncher;

import static jp.selmelor.volumekeylauncher.FirstStartTest.*;
import static jp.selmelor.volumekeylauncher.KeyPageFunctionTest.stored;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.selmelor.library.json.JsonUtils;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.model.NamedUri;

/**
 * The row's shortcut category opens ShortcutActivity, which
 * lets the user pick a shortcut maker and hands its shortcut back to be stored in the row.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActivityTest {

	private static final int UP = KeyEvent.KEYCODE_VOLUME_UP;

	/** The user picks a shortcut maker in the system's chooser. */
	private static ShadowActivity.IntentForResult choose(final ShortcutActivity picker) {
		// The first request is the activity chooser: ACTION_PICK_ACTIVITY wrapping
		// ACTION_CREATE_SHORTCUT, titled with the shortcut category name.
		final ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.intent.getAction());
		assertEquals(Intent.ACTION_CREATE_SHORTCUT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		assertEquals(picker.getString(R.string.CATEGORY_SHORTCUT), pick.intent.getStringExtra(Intent.EXTRA_TITLE));
		final Intent maker = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(new ComponentName("com.example", "com.example.Maker"));
		shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, maker);
		final ShadowActivity.IntentForResult make = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(maker.getComponent(), make.intent.getComponent());
		// The maker is started with request code 512, separate from the chooser's request.
		assertEquals(512, make.requestCode);
		return make;
	}

	private static Intent shortcut(final Intent target, final String name) {
		// A maker's answer carries the target intent, a display name and an 8x8 bitmap icon.
		return new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
				.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	private static ShortcutActivity picker() {
		// Built without MainActivity's request, for tests that check only the picker's own result.
		return Robolectric.buildActivity(ShortcutActivity.class).setup().get();
	}

	@Test
	public void shortcutCategoryPicksAShortcutAndStoresItInTheRow() {
		final MainActivity activity = start();
		final KeymapRow editing = ActivityState.getCurrentProfile().entriesByCode.get(UP).get(1);
		final Intent request = category();
		// pendingRow holds the row being edited while the shortcut is chosen.
		assertSame(editing, activity.pendingRow);

		final ShortcutActivity picker = Robolectric.buildActivity(ShortcutActivity.class, request).setup().get();
		final Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
		final Intent result = shortcut(target, "Example site");
		shadowOf(picker).receiveResult(choose(picker).intent, Activity.RESULT_OK, result);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The maker's intent is passed on as the result unchanged, the same object.
		assertSame(result, shadowOf(picker).getResultIntent());

		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		final KeymapRow row = stored(UP, 1);
		assertEquals("SHORTCUT", row.functionType);
		// The row value is JSON of a NamedUri: the shortcut name and the target intent in its
		// toUri(0) form.
		final NamedUri item = JsonUtils.fromJson(row.value, NamedUri.class);
		assertEquals("Example site", item.getName());
		assertEquals(target.toUri(0), item.getUri());
		// The icon bitmap is stored with the row as bytes.
		assertNotNull(row.iconBytes);
		assertEquals("Example site", text(row(UP, 1), R.id.keymap_value));
		// Handling the result clears the pending row.
		assertNull(activity.pendingRow);
	}

	/** Opens the shortcut category of the first row; returns the request MainActivity made. */
	private static Intent category() {
		row(UP, 1).performClick();
		item(dialog(), find(dialog(), "ID", Catalog.Category.SHORTCUT));
		final ShadowActivity.IntentForResult request = shadowOf(ActivityState.getMainActivity()).getNextStartedActivityForResult();
		assertEquals(ShortcutActivity.class.getName(), request.intent.getComponent().getClassName());
		// MainActivity starts ShortcutActivity with request code 14.
		assertEquals(14, request.requestCode);
		return request.intent;
	}

	@Test
	public void aCancelledPickLeavesTheRowUnassigned() {
		final MainActivity activity = start();
		final Intent request = category();
		final ShortcutActivity picker = picker();
		// The chooser itself is cancelled, with no data.
		shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		// The maker gives nothing back either.
		final ShortcutActivity second = picker();
		// Here the maker answers OK but with null data, which is still returned as a cancel.
		shadowOf(second).receiveResult(choose(second).intent, Activity.RESULT_OK, null);
		assertTrue(second.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());

		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertNull(activity.pendingRow);
		// After a cancel nothing is stored for the row, and the pending row is cleared.
		assertNull(stored(UP, 1));
	}

	@Test
	public void aCallShortcutNeedsThePhonePermission() {
		start();
		final Intent call = shortcut(new Intent(Intent.ACTION_CALL, Uri.parse("tel:123")), "Call");
		// The loop runs once with the permission denied and once granted.
		final int[][] answers = { { PackageManager.PERMISSION_DENIED }, { PackageManager.PERMISSION_GRANTED } };
		for (final int[] answer : answers) {
			final ShortcutActivity picker = picker();
			shadowOf(picker).receiveResult(choose(picker).intent, Activity.RESULT_OK, call);
			// A call shortcut keeps the picker open while it asks for CALL_PHONE with request code
			// 12.
			assertFalse(picker.isFinishing());
			assertEquals(12, shadowOf(picker).getLastRequestedPermission().requestCode);
			assertArrayEquals(new String[] { Manifest.permission.CALL_PHONE }, shadowOf(picker).getLastRequestedPermission().requestedPermissions);
			picker.onRequestPermissionsResult(12, new String[] { Manifest.permission.CALL_PHONE }, answer);
			assertTrue(picker.isFinishing());
			final boolean granted = answer[0] == PackageManager.PERMISSION_GRANTED;
			assertEquals(granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
			// Granted, the call shortcut is returned as it came; denied, the result is a cancel
			// with no intent.
			assertSame(granted ? call : null, shadowOf(picker).getResultIntent());
		}
		// With the permission held, the call shortcut comes back at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		final ShortcutActivity picker = picker();
		shadowOf(picker).receiveResult(choose(picker).intent, Activity.RESULT_OK, call);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// No permission request is made when the permission is already held.
		assertNull(shadowOf(picker).getLastRequestedPermission());
	}
}
