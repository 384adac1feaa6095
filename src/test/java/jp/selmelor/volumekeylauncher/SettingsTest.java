/*
 * Drives the settings screen and the touchpad settings screen in Robolectric by tapping preference
 * rows and dialog buttons, then checks the stored preferences, the keymap database and the
 * accessibility service's settings. open() builds a fresh SettingsActivity before each test, and
 * tests call it again to reopen the screen after an action finished it. runningService() leaves
 * the service enabled, started and with an empty started-service queue, so deliverRestart() finds
 * only the restart request that the next preference change sends. renameFirstKey() marks the
 * keymap data with a label, so backup, restore, import and reset can each be checked by the label
 * they leave behind.
 */
package jp.selmelor.volumekeylauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.selmelor.base.activity.ImportActivity;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.database.DbSchema;
import jp.selmelor.base.database.ValueStore;
import jp.selmelor.base.exchanger.BackupExchanger;
import jp.selmelor.base.exchanger.ExchangerApp;
import jp.selmelor.base.io.ZipUtils;
import jp.selmelor.base.preference.PreferenceStore;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/** The settings screen (backup, restore, import, reset) and the touchpad settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The shared application, used for secure settings, preference keys and the shadow's queues of
	 * started services and activities.
	 */
	private Application app;
	/**
	 * Replaced by tests that open the touchpad screen or recreate the screen, so fragment(),
	 * click() and preference() always act on the screen currently in use.
	 */
	private PreferenceActivity activity;

	@Before
	public void open() {
		app = RuntimeEnvironment.getApplication();
		// setup() runs create, start, resume and visible, so the preference fragment and its list
		// view exist before any click().
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** The service as the user switched it on, with an app of its own in front. */
	private ExtendedAccessibilityService runningService() {
		// Both the global enabled flag and the service's flattened component name in the enabled
		// list are written, so the service finds itself switched on.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				new ComponentName(app, ExtendedAccessibilityService.class).flattenToString());
		final ExtendedAccessibilityService service = Robolectric.setupService(ExtendedAccessibilityService.class);
		// The window event names this app's package and MainActivity, so the service sees one of
		// its own app's screens in front.
		final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		event.setPackageName(app.getPackageName());
		event.setClassName(MainActivity.class.getName());
		service.onAccessibilityEvent(event);
		// Services started during setup are dropped, so getNextStartedService() in
		// deliverRestart() returns the one sent by the change under test.
		shadowOf(app).clearStartedServices();
		return service;
	}

	/** The restart request that the last change sent, handed to the service as the system does. */
	private void deliverRestart(final ExtendedAccessibilityService service) {
		// Takes the next queued service start and fails if it lacks the start flag extra, which
		// sets a restart apart from other starts.
		final Intent start = shadowOf(app).getNextStartedService();
		assertTrue(start.getBooleanExtra(AppConstants.extraStartFlag, false));
		// Start id 1 with flags 0, as a first delivery from the system.
		service.onStartCommand(start, 0, 1);
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as dialog shows and click handlers, so
		// the asserts that follow see their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PreferenceFragment fragment() {
		// Takes the first fragment as the preference fragment, so each screen tested is expected
		// to host it at index 0.
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	private Preference preference(final int keyId) {
		return fragment().findPreference(app.getString(keyId));
	}

	/** Taps the preference with the given key in the settings list, as a user does. */
	private void click(final int keyId) {
		// Goes through list positions instead of finding the Preference directly, so the tap
		// passes through the list's own item click handling as a user's tap would.
		final ListView list = fragment().getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			final Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && activity.getString(keyId).equals(((Preference) item).getKey())) {
				// A null view is enough here, because the preference list's click handling uses
				// the position.
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		// Reached when no row carries the key, for instance when the screen removed that entry.
		fail("no preference " + activity.getString(keyId));
	}

	private static AlertDialog dialog() {
		// The most recent dialog shown by any screen, cast to AlertDialog so its buttons can be
		// reached.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(final int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	private boolean vibration() {
		// Reads the saved value straight from the shared preferences, with false when it was never
		// written.
		return PreferenceStore.preferences.getBoolean(app.getString(R.string.key_vibration), false);
	}

	private static KeyBinding renameFirstKey(final String label) {
		final KeyBinding key = KeymapDao.getKeyDefaults().get(0);
		final String old = key.label;
		// The new label is written to the stored default, then the in-memory object gets its old
		// label back, so the returned binding no longer matches the database; tests use only its
		// keyCode to look up the stored name.
		key.label = label;
		KeymapDao.updateKeyDefault(key);
		key.label = old;
		return key;
	}

	private void assertReturnedToMain() {
		assertTrue(activity.isFinishing());
		final Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// CLEAR_TOP must be set so the main screen is brought back rather than stacked on top of
		// an existing one.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void changedPreferenceReachesServiceSettings() {
		final ExtendedAccessibilityService service = runningService();
		// The service starts with vibration off, so the true after the restart can only come from
		// the tap.
		assertFalse(service.settings.vibration);
		click(R.string.key_vibration);
		assertTrue(vibration());
		deliverRestart(service);
		assertTrue(service.settings.vibration);
		// the home button of the toolbar closes the screen
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backupWaitsForStorageThenRestoreReadsItBack() {
		// Label and trial state are taken before any change, as the values restore must bring back
		// and must leave alone.
		final String label = KeymapDao.getKeyDefaults().get(0).label;
		final String trial = ValueStore.queryValues().toString();
		click(R.string.key_vibration);
		click(R.string.key_backup);
		final File file = BackupExchanger.getBackupFile(activity);
		// The confirmation dialog shows the full backup path before anything is written.
		assertTrue(((TextView) dialog().findViewById(android.R.id.text1)).getText().toString().contains(file.getPath()));
		press(DialogInterface.BUTTON_POSITIVE);
		// no storage permission yet: it is asked for, and the backup waits for the answer
		assertFalse(file.exists());
		// Request code 10 ties the permission answer below to the pending backup.
		assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(10, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(file.exists());
		// The zip comment records the package that made the archive; restore rejects an archive
		// whose comment names another package.
		assertEquals(app.getPackageName(), ZipUtils.readZipComment(file));

		final KeyBinding key = renameFirstKey("Changed");
		// A second tap turns vibration off again, so the settings restore has a change to undo.
		click(R.string.key_vibration);
		assertFalse(vibration());
		// restore the settings only: the data stays as changed
		click(R.string.key_restore);
		((CheckBox) dialog().findViewById(R.id.dataCheckBox)).setChecked(false);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(vibration());
		assertEquals("Changed", KeymapDao.getKeyNames().get(key.keyCode));
		assertReturnedToMain();

		// The restore finished the screen, so a new one is opened for the second restore.
		open();
		click(R.string.key_restore);
		// With the checkboxes left as the dialog opens them, the data is restored as well and the
		// first key gets its saved label back.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(label, KeymapDao.getKeyNames().get(key.keyCode));
		// the trial and purchase state of this device is not taken from the backup
		assertEquals(trial, ValueStore.queryValues().toString());
	}

	@Test
	public void restoreRefusesAPickedFileOfAnotherAppAndNothingChecked() throws Exception {
		final File zip = new File(app.getCacheDir(), "other.zip");
		// The comment names another package, so restore must turn this archive down.
		assertTrue(ZipUtils.createZip(Arrays.asList(app.getDatabasePath(DbSchema.databaseName)), zip, "other.app"));
		// a file that cannot be read fails the archive, though the archive file was made
		assertFalse(ZipUtils.createZip(Arrays.asList(app.getCacheDir()), new File(app.getFilesDir(), "bad.zip"), "x"));
		final KeyBinding key = renameFirstKey("Kept");
		click(R.string.key_restore);
		// The neutral button opens a file chooser instead of using the default backup file.
		press(DialogInterface.BUTTON_NEUTRAL);
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		// The foreign comment is rejected with the file error toast, and the "Kept" label checked
		// at the end shows nothing was restored.
		assertEquals(app.getString(jp.selmelor.base.R.string.toast_restore_error_file), ShadowToast.getTextOfLatestToast());
		// with nothing checked the dialog does nothing at all
		click(R.string.key_restore);
		((CheckBox) dialog().findViewById(R.id.dataCheckBox)).setChecked(false);
		((CheckBox) dialog().findViewById(R.id.settingsCheckBox)).setChecked(false);
		press(DialogInterface.BUTTON_POSITIVE);
		// The screen stays open, which is why the restore dialog can be opened a second time here.
		assertFalse(activity.isFinishing());
		assertEquals("Kept", KeymapDao.getKeyNames().get(key.keyCode));
	}

	@Test
	public void aPickedBackupIsRestoredAfterTheScreenIsRecreated() {
		final File zip = new File(app.getCacheDir(), "picked.zip");
		final KeyBinding key = renameFirstKey("Saved");
		// The backup holds the "Saved" label; the rename that follows leaves the database
		// different from it.
		assertTrue(BackupExchanger.createBackup(app, zip));
		renameFirstKey("Changed");
		final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
		click(R.string.key_restore);
		press(DialogInterface.BUTTON_NEUTRAL);
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		// the screen turns while the chooser is open
		activity = controller.recreate().get();
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
		assertEquals("Saved", KeymapDao.getKeyNames().get(key.keyCode));
	}

	@Test
	public void importTakesTheOtherEditionsData() throws Exception {
		// The package name of the other edition, which import looks for on the device.
		final String other = ExchangerApp.getPackageName(app);
		click(R.string.key_import);
		// With the other edition not installed, the dialog hides its positive button, so import
		// cannot start.
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		dialog().dismiss();

		// this app's ImportActivity answers the other edition with a backup, and nobody else
		ActivityController<ImportActivity> controller = Robolectric.buildActivity(ImportActivity.class);
		shadowOf(controller.get()).setCallingPackage(other);
		// A calling package equal to the other edition gets RESULT_OK with a data URI; any other
		// caller is refused with RESULT_CANCELED.
		assertEquals(Activity.RESULT_OK, shadowOf(controller.create().get()).getResultCode());
		assertNotNull(shadowOf(controller.get()).getResultIntent().getData());
		controller = Robolectric.buildActivity(ImportActivity.class);
		shadowOf(controller.get()).setCallingPackage("some.app");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.create().get()).getResultCode());

		// the other edition's answer: its backup, made as its ImportActivity makes one
		final KeyBinding key = renameFirstKey("Imported");
		click(R.string.key_vibration);
		// This app's preferences file is copied under the other package's name, so the archive has
		// the form the other edition sends.
		final File prefs = new File(app.getCacheDir(), other + "_preferences.xml");
		copy(new File(app.getApplicationInfo().dataDir, "shared_prefs/" + PreferenceStore.PREFS_NAME + ".xml"), prefs);
		final File zip = new File(app.getCacheDir(), "other.zip");
		ZipUtils.createZip(Arrays.asList(app.getDatabasePath(DbSchema.databaseName), prefs), zip, other);
		// Label and vibration are changed back afterwards, so "Imported" and vibration on can only
		// come from the archive.
		renameFirstKey("Mine");
		click(R.string.key_vibration);

		final PackageInfo info = new PackageInfo();
		info.packageName = other;
		// Installing the other package is what makes the import dialog offer its positive button.
		shadowOf(app.getPackageManager()).installPackage(info);
		click(R.string.key_import);
		press(DialogInterface.BUTTON_POSITIVE);
		final Intent request = shadowOf(activity).getNextStartedActivity();
		// Import asks the other edition's own ImportActivity for its data.
		assertEquals(new ComponentName(other, ImportActivity.class.getName()), request.getComponent());
		// The URI follows the other package's file provider authority, and the shadow content
		// resolver serves the zip bytes for it.
		final Uri uri = Uri.parse("content://" + other + ".fileprovider/exchange/" + other + ".zip");
		shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(zip));
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals("Imported", KeymapDao.getKeyNames().get(key.keyCode));
		assertTrue(vibration());
		assertReturnedToMain();
	}

	@Test
	public void resetReturnsDataAndSettingsToTheFirstState() {
		final String label = KeymapDao.getKeyDefaults().get(0).label;
		final String trial = ValueStore.queryValues().toString();
		final KeyBinding key = renameFirstKey("Changed");
		click(R.string.key_vibration);
		click(R.string.key_reset);
		((CheckBox) dialog().findViewById(R.id.dataCheckBox)).setChecked(true);
		((CheckBox) dialog().findViewById(R.id.settingsCheckBox)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(label, KeymapDao.getKeyNames().get(key.keyCode));
		assertFalse(vibration());
		// The trial state survives the reset unchanged.
		assertEquals(trial, ValueStore.queryValues().toString());
		assertReturnedToMain();
	}

	@Test
	public void touchpadSettingsReachTheService() {
		final ExtendedAccessibilityService service = runningService();
		// Opened after runningService(), so the service is listening when these preferences
		// change.
		activity = Robolectric.buildActivity(TouchpadSettingsActivity.class).setup().get();
		click(R.string.key_touchpad_speed);
		// The fifth item of the speed list dialog is picked; the summary and the service both show
		// 40 for it.
		shadowOf(dialog()).clickOnItem(4);
		idle();
		assertEquals("40", preference(R.string.key_touchpad_speed).getSummary().toString());
		// Each change sends its own restart, so one is delivered after each tap.
		deliverRestart(service);
		assertEquals(40, service.settings.touchpadSpeed);
		click(R.string.key_touchpad_extended_detection);
		deliverRestart(service);
		assertTrue(service.settings.touchpadExtendedDetection);
		// a screen the service opens over it closes the settings first
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppConstants.ACTION_FINISH));
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noCallingEntryWithoutPhoneRadio() {
		assertNotNull(preference(R.string.key_calling));
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The screen is built again, so it reads the phone type now set to none.
		open();
		assertNull(preference(R.string.key_calling));
		activity = Robolectric.buildActivity(TouchpadSettingsActivity.class).setup().get();
		// The touchpad screen also leaves out the calling entry.
		assertNull(preference(R.string.key_calling));
	}

	private static void copy(final File from, final File to) throws Exception {
		// Both streams are closed by try-with-resources, including when the copy fails.
		try (FileInputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
			in.transferTo(out);
		}
	}
}
