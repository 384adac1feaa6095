/*
 * Drives a key page the way a user clicks it, using the screen helpers of FirstStartTest: a click
 * on a row opens the category dialog, the picked category leads to a caution or a function list,
 * and the picked function is written to the common pattern (id 1) and shown in the row. Each check
 * compares the stored row, read back through KeymapDao, with the row view. Every test opens a new
 * main screen with start() before it touches any row, since row() looks the row up in the screen's
 * current profile.
 */
package jp.selmelor.volumekeylauncher;

import static jp.selmelor.volumekeylauncher.FirstStartTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import jp.selmelor.library.json.JsonUtils;
import jp.selmelor.volumekeylauncher.adapter.holder.AppEntry;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.model.ComponentInfo;

/**
 * A key page's row gets its function through the category dialog and the lists it leads
 * to; its action can be deleted and its toast flag set.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyPageFunctionTest {

	/**
	 * Every test works on the volume-up key, one of the two seeded keys, which always has a page.
	 */
	private static final int UP = KeyEvent.KEYCODE_VOLUME_UP;

	/** The stored action of the common pattern's slot, or null. */
	static KeymapRow stored(final int keyCode, final int category) {
		// Rows are grouped by key code and then by slot; a key with no stored row has no group at
		// all, so the null check lets stored return null instead of throwing.
		final SparseArray<KeymapRow> rows = KeymapDao.getActions(1L).get(keyCode);
		return rows == null ? null : rows.get(category);
	}

	/** Clicks the row and picks the category; returns the dialog that follows. */
	static AlertDialog category(final int keyCode, final int slot, final Catalog.Category category) {
		// row() fails first if the slot's view is not attached to the page.
		row(keyCode, slot).performClick();
		final AlertDialog dialog = dialog();
		// find throws an AssertionError when the category is not listed, so a test that asks for a
		// category the catalog lacks fails here.
		item(dialog, find(dialog, "ID", category));
		// The item click replaces the category dialog, so the latest dialog is now the next step:
		// the function list or a caution.
		return dialog();
	}

	private static void function(final int slot, final Catalog.Category category, final String id) {
		final AlertDialog list = category(UP, slot, category);
		// Only the volume-up key is used; the slot and the function's "ID" choose the row and the
		// item.
		item(list, find(list, "ID", id));
	}

	@Test
	public void categoryLeadsToFunctionListAndTheRowCanBeChangedToastedAndDeleted() {
		final MainActivity activity = start();
		row(UP, 1).performClick();
		AlertDialog dialog = dialog();
		assertEquals(activity.getString(R.string.dialog_title_category), shadowOf(dialog).getTitle());
		item(dialog, find(dialog, "ID", Catalog.Category.ACTION));
		// The first key the action map's iteration gives is used, so the test holds for whichever
		// actions the catalog lists.
		final String action = Catalog.actionItems.keySet().iterator().next();
		item(dialog(), find(dialog(), "ID", action));

		KeymapRow row = stored(UP, 1);
		assertEquals("ACTION", row.functionType);
		assertEquals(action, row.value);
		final View view = row(UP, 1);
		// The row shows the first resource of the action's catalog entry as its value.
		assertEquals(activity.getString(Catalog.actionItems.get(action)[0]), text(view, R.id.keymap_value));
		assertEquals(activity.getString(R.string.text_function, activity.getString(R.string.CATEGORY_ACTION_SUMMARY)),
				text(view, R.id.keymap_summary));
		// The delete button and the toast checkbox show only once the row has a function.
		assertEquals(View.VISIBLE, view.findViewById(R.id.keymap_delete).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.keymap_notification).getVisibility());

		// Another function for the same row replaces it; task kill is not offered on this system.
		dialog = category(UP, 1, Catalog.Category.MANAGEMENT);
		for (int i = 0; i < dialog.getListView().getCount(); i++)
			assertNotEquals("TASKKILL", ((java.util.Map<?, ?>) dialog.getListView().getItemAtPosition(i)).get("ID"));
		item(dialog, find(dialog, "ID", "INFORMATION"));
		// A new function for a slot that is already set replaces that row, so the key still has
		// exactly one stored row.
		assertEquals(1, KeymapDao.getActions(1L).get(UP).size());
		assertEquals("MANAGEMENT", stored(UP, 1).functionType);
		assertEquals("INFORMATION", stored(UP, 1).value);

		// Clicking the checkbox both checks it and stores the toast flag as 1.
		view.findViewById(R.id.keymap_notification).performClick();
		assertTrue(((CheckBox) view.findViewById(R.id.keymap_notification)).isChecked());
		assertEquals(1, stored(UP, 1).toastFlag);

		// Deleting removes the stored row and turns the view back to the empty state.
		view.findViewById(R.id.keymap_delete).performClick();
		assertNull(stored(UP, 1));
		assertEquals(activity.getString(R.string.CATEGORY_NONE), text(view, R.id.keymap_value));
		assertEquals(View.GONE, view.findViewById(R.id.keymap_delete).getVisibility());
	}

	@Test
	public void appAndAssistListsStoreThePickedActivity() throws Exception {
		final MainActivity activity = start();
		// Two activities are registered, one with a launcher filter and one with an assist filter,
		// so the app list and the assist list each have an entry to pick; the labels are what the
		// lists and rows show.
		final ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		final ComponentName app = new ComponentName("com.example.app", "com.example.app.Main");
		final ComponentName assist = new ComponentName("com.example.assist", "com.example.assist.Helper");
		final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		final IntentFilter assistant = new IntentFilter(Intent.ACTION_ASSIST);
		assistant.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addActivityIfNotPresent(app).nonLocalizedLabel = "Example";
		pm.addIntentFilterForActivity(app, launcher);
		pm.addActivityIfNotPresent(assist).nonLocalizedLabel = "Helper";
		pm.addIntentFilterForActivity(assist, assistant);

		// The two picks use different slots of the same key, so both rows are stored side by side.
		pick(Catalog.Category.APP, 1, app);
		pick(Catalog.Category.ASSIST, 4096, assist);
		assertEquals("Example", text(row(UP, 1), R.id.keymap_value));
		assertEquals("Helper", text(row(UP, 4096), R.id.keymap_value));
	}

	private static void pick(final Catalog.Category category, final int slot, final ComponentName component) throws Exception {
		category(UP, slot, category);
		// The list is made off the main thread behind a progress dialog.
		for (int i = 0; i < 2000 && dialog() instanceof ProgressDialog; i++) {
			Thread.sleep(10);
			idle();
		}
		final AlertDialog dialog = dialog();
		final ListView list = dialog.getListView();
		// Stays -1 when no entry matches; when several match, the last one is taken.
		int position = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (component.getClassName().equals(((AppEntry) list.getItemAtPosition(i)).activityName))
				position = i;
		// Only the one activity with the assist filter qualifies, so the assist list has a single
		// entry.
		if (category == Catalog.Category.ASSIST)
			assertEquals(1, list.getCount());
		item(dialog, position);
		final KeymapRow row = stored(UP, slot);
		assertEquals(category.toString(), row.functionType);
		// The picked activity is stored as JSON of a ComponentInfo, read back here to check its
		// package and class.
		final ComponentInfo info = JsonUtils.fromJson(row.value, ComponentInfo.class);
		assertEquals(component.getPackageName(), info.getPackageName());
		assertEquals(component.getClassName(), info.getClassName());
	}

	@Test
	public void inputCautionComesFirstUntilTurnedOff() {
		final MainActivity activity = start();
		// The input category shows a caution first, so the dialog returned here is that caution,
		// not the function list.
		AlertDialog dialog = category(UP, 1, Catalog.Category.INPUT);
		assertEquals(activity.getString(R.string.dialog_message_caution_input), shadowOf(dialog).getMessage());
		((CheckBox) dialog.findViewById(android.R.id.checkbox)).setChecked(true);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		dialog = dialog();
		item(dialog, find(dialog, "ID", "PASTE"));
		assertEquals("INPUT", stored(UP, 1).functionType);
		assertEquals("PASTE", stored(UP, 1).value);

		// No caution the next time: the function list opens at once.
		function(4096, Catalog.Category.INPUT, "COPY");
		// The caution is off, so function() reached the list directly and stored COPY in the
		// second slot.
		assertEquals("COPY", stored(UP, 4096).value);
	}

	@Test
	public void customRootCommandIsStoredWithItsLabel() {
		// The root category is listed when the device was rooted as the catalog loaded.
		Catalog.categoryItems.put(Catalog.Category.ROOT,
				new Integer[] { R.string.CATEGORY_ROOT, R.string.CATEGORY_ROOT_SUMMARY, R.drawable.ic_root });
		try {
			final MainActivity activity = start();
			// This item leads to the create dialog, which takes the command and its label instead
			// of storing a preset.
			function(1, Catalog.Category.ROOT, "");
			final AlertDialog dialog = dialog();
			assertEquals(activity.getString(R.string.ROOT_CREATE), shadowOf(dialog).getTitle());
			((EditText) dialog.findViewById(android.R.id.input)).setText("echo hi");
			((EditText) dialog.findViewById(android.R.id.edit)).setText("Say hi");
			// Confirming stores the command as the value and the label as the custom label, which
			// the row shows.
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			final KeymapRow row = stored(UP, 1);
			assertEquals("ROOT", row.functionType);
			assertEquals("echo hi", row.value);
			assertEquals("Say hi", row.customLabel);
			assertEquals("Say hi", text(row(UP, 1), R.id.keymap_value));
			// A preset command is stored as it is, under its catalog name.
			final String reboot = jp.selmelor.volumekeylauncher.data.SystemValues.rebootCommand;
			// A preset is stored as its command text, while the row shows the catalog's name for
			// it.
			function(2, Catalog.Category.ROOT, reboot);
			assertEquals(reboot, stored(UP, 2).value);
			assertEquals(activity.getString(R.string.ROOT_REBOOT), text(row(UP, 2), R.id.keymap_value));
		} finally {
			Catalog.categoryItems.remove(Catalog.Category.ROOT);
		}
	}

	@Test
	public void sleepNeedsDeviceAdminAndIsDroppedWithoutIt() {
		final MainActivity activity = start();
		// SLEEP is stored as soon as it is picked; the device-admin caution follows.
		function(1, Catalog.Category.SYSTEM, "SLEEP");
		assertEquals("SLEEP", stored(UP, 1).value);
		AlertDialog dialog = dialog();
		assertEquals(activity.getString(R.string.dialog_message_caution_administrator), shadowOf(dialog).getMessage());
		// Refusing the caution deletes the row that was just stored.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertNull(stored(UP, 1));
		assertEquals(activity.getString(R.string.CATEGORY_NONE), text(row(UP, 1), R.id.keymap_value));

		// Accepting asks the system; a refusal there drops the row too.
		function(1, Catalog.Category.SYSTEM, "SLEEP");
		// Accepting opens the system's device-admin request for a result.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(15, request.requestCode);
		// A cancelled result from the system deletes the row as well.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertNull(stored(UP, 1));
	}

	@Test
	public void volumeScreenshotAndFullScreenShowTheirCautionAndAreStored() {
		final MainActivity activity = start();
		// Each entry holds a category, the function's "ID" and the caution it must show; all three
		// go to the same slot, each replacing the last.
		final Object[][] picks = {
				{ Catalog.Category.SYSTEM, "VOLUME", R.string.dialog_message_caution_volume },
				{ Catalog.Category.SCREEN, "SCREENSHOT", R.string.dialog_message_caution_screenshot },
				{ Catalog.Category.SCREEN, "4", R.string.dialog_message_caution_fullscreen } };
		for (final Object[] pick : picks) {
			function(1, (Catalog.Category) pick[0], (String) pick[1]);
			assertEquals(activity.getString((Integer) pick[2]), shadowOf(dialog()).getMessage());
			// The value is checked only after the caution is confirmed.
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			assertEquals(pick[1], stored(UP, 1).value);
		}
	}
}
