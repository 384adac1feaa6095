package jp.selmelor.volumekeylauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.InAppBillingService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import jp.selmelor.base.crypto.CryptoUtils;
import jp.selmelor.base.database.ValueStore;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.database.DatabaseSchema;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/** The trial, the billing screen with its dialogs, and purchases through Google and Amazon. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Both in milliseconds: 60 × 1000 and 24 × 60 × 60 × 1000. The tests treat a start one MINUTE
	 * ago as inside the trial and one 2 * DAY ago as past it.
	 */
	private static final long MINUTE = 60000L, DAY = 86400000L;
	private Application app;
	private ExtendedAccessibilityService service;

	@Before
	public void newUser() {
		app = RuntimeEnvironment.getApplication();
		// Each test starts with no store purchases, receipts or pending results left from an
		// earlier test.
		InAppBillingService.reset();
		PurchasingService.reset();
		ActivityState.setDirty(false);
		ShadowSettings.setCanDrawOverlays(true);
		// a new install: its package file was just written
		new File(app.getApplicationInfo().publicSourceDir).setLastModified(System.currentTimeMillis());
	}

	/**
	 * Work the app posts to the main looper runs only when the looper is drained, so the checks
	 * after an action call this first.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads a private static String of DatabaseSchema by reflection. The argument must be the
	 * field's exact name, and get(null) works only because the field is static.
	 */
	private static String stored(final String name) throws Exception {
		final Field field = DatabaseSchema.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(null);
	}

	/** The stored trial start, written as the app writes it at install, lies this long before now. */
	private static void installedAgo(final long ago) throws Exception {
		// The stored start is encrypted with the key kept under keyStoreName. It is written the
		// same way here so the app reads it back as its own: now − ago as a decimal string. For
		// example, ago = MINUTE stores now − 60000, and a negative ago stores a start in the
		// future.
		final byte[] key = Base64.decode(ValueStore.queryValue(stored("keyStoreName")), Base64.DEFAULT);
		ValueStore.updateValue(stored("timestampStoreName"), Base64.encodeToString(
				CryptoUtils.encrypt(Long.toString(System.currentTimeMillis() - ago).getBytes(), key), Base64.DEFAULT));
	}

	/** The service switched on, with a paid row (the BACK action) on a single press of volume up. */
	private void startService() throws Exception {
		AppPreferences.setEnabled(true);
		service = Robolectric.setupService(ExtendedAccessibilityService.class);
		// Start-up work the service posts runs before the row is put into its profile.
		idle();
		final KeymapRow row = new KeymapRow();
		row.functionType = Catalog.Category.ACTION.toString();
		row.value = Integer.toString(AccessibilityService.GLOBAL_ACTION_BACK);
		final SparseArray<KeymapRow> rows = new SparseArray<>();
		// Key 1 is the single-press entry for the key code.
		rows.put(1, row);
		// Only the in-memory profile of the default toggle changes, and nothing is written to the
		// database.
		ActivityState.getToggles().get(SystemValues.defaultValue).profile.entriesByCode.put(KeyEvent.KEYCODE_VOLUME_UP, rows);
		// A window event from this app's MainActivity tells the service what is in front before
		// any key is pressed.
		final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(app.getPackageName());
		event.setClassName(MainActivity.class.getName());
		service.onAccessibilityEvent(event);
	}

	/** Presses volume up once; true when the row ran. */
	private boolean runs() throws Exception {
		// onKeyEvent is protected in AccessibilityService, so it is called by reflection.
		final Method key = ExtendedAccessibilityService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
		key.setAccessible(true);
		// Counting actions before the press means an earlier run in the same test does not count
		// as this one.
		final int before = shadowOf(service).getGlobalActionsPerformed().size();
		final long t = SystemClock.uptimeMillis();
		// Down and up share the down time t and are 50 ms apart, which makes one short press.
		key.invoke(service, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
		key.invoke(service, new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
		idle();
		return shadowOf(service).getGlobalActionsPerformed().size() > before;
	}

	/** The billing screen that the locked row opened. */
	private Intent billingRequest() {
		// Each call takes the next started activity off the queue, so a second check needs a
		// second start. The result is null when nothing was started.
		final Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Catalog.PurchaseType.action.toString(), intent.getStringExtra(LauncherConfig.extraBilling));
		return intent;
	}

	private static AlertDialog dialog(final int titleId) {
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(titleId), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static void press(final AlertDialog dialog, final int which) {
		// This fails on a disabled button instead of clicking it without effect.
		assertTrue(dialog.getButton(which).isEnabled());
		dialog.getButton(which).performClick();
		idle();
	}

	/**
	 * Depth-first search that counts the view itself. It returns the first match, or null when
	 * there is none.
	 */
	private static <T extends View> T find(final View view, final Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Opens the billing screen, agrees on the trial-end notice, buys the checked row's type in the
	 * selection and, on Google, answers the store's purchase screen with what the store stand-in says.
	 */
	private BillingActivity buy(final Intent request, final boolean google) {
		final BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, request).setup().get();
		idle();
		// The trial-end notice comes first, then the selection. Each must be the latest dialog
		// when it is pressed.
		press(dialog(R.string.dialog_title_trial_end), DialogInterface.BUTTON_POSITIVE);
		press(dialog(R.string.action_purchase), DialogInterface.BUTTON_POSITIVE);
		if (google)
			shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
					Activity.RESULT_OK, InAppBillingService.buyResult());
		idle();
		// The screen finishes whether or not anything was paid.
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void trialRunsPaidRowThenBillingScreenOpensInstead() throws Exception {
		installedAgo(MINUTE);
		startService();
		assertTrue(runs());
		// During the trial the paid row runs, and no billing screen is opened.
		assertNull(shadowOf(app).getNextStartedActivity());
		installedAgo(2 * DAY);
		assertFalse(runs());
		billingRequest();
		// the end of the trial is kept: a start that looks recent again does not reopen it
		installedAgo(MINUTE);
		ActivityState.setDirty(false);
		assertFalse(runs());
		billingRequest();
	}

	@Test
	public void clockSetBackEndsTheTrial() throws Exception {
		// A start one day in the future, as after the clock is set back, counts as the trial
		// having ended.
		installedAgo(-DAY);
		startService();
		assertFalse(runs());
		billingRequest();
		assertTrue(AppPreferences.isTrialEnded());
	}

	@Test
	public void googleUnpaidOrUnverifiedStaysLocked() throws Exception {
		installedAgo(2 * DAY);
		startService();
		assertFalse(runs());
		// the user declines at the trial-end notice
		final BillingActivity declined = Robolectric.buildActivity(BillingActivity.class, billingRequest()).setup().get();
		idle();
		press(dialog(R.string.dialog_title_trial_end), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(declined.isFinishing());
		assertFalse(runs());
		// the store screen ends without payment
		buy(billingRequest(), true);
		assertFalse(runs());
		// the user pays, but the record does not verify against the app's licence key as given
		InAppBillingService.setPurchaseCompletes(Catalog.PurchaseType.action.toString());
		buy(billingRequest(), true);
		assertFalse(runs());
	}

	@Test
	public void amazonUnpaidStaysLockedPaidRuns() throws Exception {
		// The app now counts as installed from the Amazon Appstore, so purchases go through
		// Amazon.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		installedAgo(2 * DAY);
		startService();
		assertFalse(runs());
		buy(billingRequest(), false);
		assertFalse(runs());
		PurchasingService.setPurchaseCompletes(Catalog.PurchaseType.action.toString());
		// A purchase the store would complete changes nothing until it is bought through the
		// billing screen.
		assertFalse(runs());
		buy(billingRequest(), false);
		assertTrue(runs());
	}

	@Test
	public void storePurchasesAreRestoredWhenTheServiceStarts() throws Exception {
		installedAgo(2 * DAY);
		// Google: a record the app's licence key does not verify counts for nothing
		InAppBillingService.setOwned(Catalog.PurchaseType.action.toString());
		startService();
		assertFalse(runs());
		// Amazon: the receipt of an earlier purchase of everything opens each type
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		PurchasingService.addReceipt(Catalog.PurchaseType.all.toString());
		// A new service is started so it restores from the Amazon receipt.
		startService();
		assertTrue(runs());
		// The "all" receipt also opens a type that was never bought on its own.
		assertTrue(AppPreferences.getSkus().contains(Catalog.PurchaseType.limit.toString()));
	}

	@Test
	public void selectionFromTheMenu() throws Exception {
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.main_menu_purchase);
		final Intent request = shadowOf(main).getNextStartedActivity();
		// The menu does not name a type, so nothing starts out checked.
		assertFalse(request.hasExtra(LauncherConfig.extraBilling));
		BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, request).setup().get();
		idle();
		// nothing is picked yet; two picks ask for caution, and going back shows them still picked
		AlertDialog select = dialog(R.string.action_purchase);
		assertFalse(select.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		final ListView list = find(select.getWindow().getDecorView(), ListView.class);
		// Arguments are view, position and id. Positions 1 and 2 are picked.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		press(select, DialogInterface.BUTTON_POSITIVE);
		press(dialog(R.string.dialog_title_caution), DialogInterface.BUTTON_NEGATIVE);
		select = dialog(R.string.action_purchase);
		assertEquals(2, find(select.getWindow().getDecorView(), ListView.class).getCheckedItemCount());
		assertTrue(select.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// "all" checks every item and buys them as one
		find(select.getWindow().getDecorView(), CheckBox.class).performClick();
		PurchasingService.setPurchaseCompletes(Catalog.PurchaseType.all.toString());
		press(select, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Every key of purchaseItems must now be owned.
		for (Catalog.PurchaseType type : Catalog.purchaseItems.keySet())
			assertTrue(type.toString(), AppPreferences.getSkus().contains(type.toString()));
	}
}
