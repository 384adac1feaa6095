/*
 * Runs keymap rows through ExtendedAccessibilityService the way a real key press would, under
 * Robolectric, and checks what each function visibly does: started intents, toasts, shadowed
 * system services and the service's own fields. setUp builds one MainActivity, one service and one
 * row per test. run() writes that row to the database (insert first, update after) and replays the
 * front activity, while runUnlisted() puts a row straight into the loaded pattern. Both end in
 * press(), which calls the service's protected onKeyEvent with a down and an up event and then
 * drains the main looper. The counter of ACTION_FINISH broadcasts is shared by the receiver and
 * the redirect assertions.
 */
package jp.selmelor.volumekeylauncher.d.profile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.IAccessibilityInteractionConnectionCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.dialog.DialogUtil;
import jp.selmelor.volumekeylauncher.AdminActivity;
import jp.selmelor.volumekeylauncher.BillingActivity;
import jp.selmelor.volumekeylauncher.MainActivity;
import jp.selmelor.volumekeylauncher.PermissionActivity;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.ScreenshotActivity;
import jp.selmelor.volumekeylauncher.SettingsActivity;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.Catalog.Category;
import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.dialog.TextEditor;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.receiver.AdminReceiver;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;
import jp.selmelor.volumekeylauncher.util.ShellExecutor;

/**
 * Rows run as the service runs them: the row is stored through KeymapDao into the common pattern
 * for a single press of volume up, the app in front is reported to the service, and the key is
 * pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {
	/**
	 * JUnit deletes this folder after each test, so the root rows' marker files never outlive one
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private MainActivity main;
	private ExtendedAccessibilityService service;
	/**
	 * The one row each test edits; setUp fixes its pattern, key and category, so every run()
	 * replaces the function in the same slot.
	 */
	private KeymapRow row;
	/**
	 * False until the first run() inserts the row; from then on run() updates it instead of
	 * inserting a duplicate.
	 */
	private boolean stored;
	/**
	 * Counts ACTION_FINISH local broadcasts; tests expect one for each row redirected to the
	 * permission, admin or billing screen.
	 */
	private int finishes;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The launcher is enabled and the overlay grant given before the activity and service are
		// built; screenRowsNeedTheOverlayGrantAndOneScrollableView turns the grant off again on
		// purpose.
		AppPreferences.setEnabled(true);
		ShadowSettings.setCanDrawOverlays(true);
		// Besides starting the app, MainActivity serves as the context that inflates the row
		// layout below.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		service = Robolectric.setupService(ExtendedAccessibilityService.class);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finishes++;
			}
		}, new IntentFilter(AppConstants.ACTION_FINISH));
		// TestApp clears lastActivity, and run() dereferences it, so an activity must be reported
		// before the first run().
		show(MainActivity.class);
		row = new KeymapRow();
		// Inflated with a null parent: the row only needs its own view tree, not a place in a
		// layout.
		row.rootView = (ViewGroup) LayoutInflater.from(main).inflate(R.layout.row_keymap, null);
		// Tying the row to the current profile's id puts it in the pattern the service loads when
		// the app is reported in front.
		row.patternId = ActivityState.getCurrentProfile().id;
		row.keyCode = KeyEvent.KEYCODE_VOLUME_UP;
		// runUnlisted() puts its row under this same key in the SparseArray, so both paths fill
		// the same slot.
		row.category = 0x0001;
	}

	/** The system reports an activity of this app in front. */
	private void show(Class<?> cls) {
		show(cls.getName());
	}

	private void show(String cls) {
		// A window-state-changed event carrying this package and a class name is what the service
		// receives when an activity comes to the front.
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		e.setPackageName(app.getPackageName());
		e.setClassName(cls);
		service.onAccessibilityEvent(e);
	}

	/** Stores the row, reports the app in front again (the service loads its pattern) and presses the key. */
	private void run(Category type, String value) throws Exception {
		row.functionType = type.toString();
		row.value = value;
		// The count returned must be positive, so the test fails at once if the row was not
		// written, not later at the key press.
		assertTrue(stored ? KeymapDao.updateAction(row) > 0 : KeymapDao.insertAction(row) > 0);
		stored = true;
		// Replaying lastActivity's class keeps the front app unchanged between runs; the history
		// tests count on only show() changing it.
		show(ExtendedAccessibilityService.lastActivity.getClassName());
		// Drops intents left over from setup or earlier runs, so started() returns only what this
		// press launched.
		shadowOf(app).clearNextStartedActivities();
		assertTrue(press());
	}

	/**
	 * For a function the catalog does not list on this host (task kill from API 24 on, the
	 * flashlight without a flash when the catalog loads), so it has no label or icon: the row is
	 * handed to the loaded pattern, with the navigation (which shows its label) off in the settings.
	 */
	private void runUnlisted(Category type, String value) throws Exception {
		// commit() writes synchronously, so the preference is already off when the start command
		// below is handled.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_navigation), false).commit();
		service.onStartCommand(new Intent().putExtra(AppConstants.extraStartFlag, true), 0, 1);
		KeymapRow unlisted = new KeymapRow();
		unlisted.functionType = type.toString();
		unlisted.value = value;
		// Copies the shared row's toast flag, so a test that set toastFlag before calling
		// runUnlisted() still gets its toast.
		unlisted.toastFlag = row.toastFlag;
		SparseArray<KeymapRow> rows = new SparseArray<>();
		rows.put(0x0001, unlisted);
		// Replaces the volume-up entry of the pattern already loaded in memory; nothing is written
		// to the database, so the catalog never has to know the function.
		service.currentProfile.entriesByCode.put(KeyEvent.KEYCODE_VOLUME_UP, rows);
		assertTrue(press());
	}

	/** A single press of volume up; true when the service consumed it. */
	private boolean press() throws Exception {
		// onKeyEvent is protected in AccessibilityService, so it is reached by reflection.
		Method m = ExtendedAccessibilityService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
		m.setAccessible(true);
		long t = SystemClock.uptimeMillis();
		// Both events share down time t and the up comes 50 ms later on the uptime clock, giving a
		// short single press.
		boolean down = (Boolean) m.invoke(service, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
		boolean up = (Boolean) m.invoke(service, new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
		// Runs only the tasks due now; delayed tasks such as the volume panel's time-out stay
		// queued until a test advances the clock.
		idle(0);
		// The service must consume both halves of the press or neither; a consumed down with an
		// unconsumed up fails here.
		assertEquals(down, up);
		return down;
	}

	private void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs every task that falls due, in
		// order.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private Intent started() {
		// Pops the oldest started intent not yet taken, or gives null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String json(String a, String av, String b, String bv) {
		// Plain concatenation with no escaping, so values must hold no quote or backslash;
		// json("name", "Site", "uri", "u") gives {"name":"Site","uri":"u"}.
		return "{\"" + a + "\":\"" + av + "\",\"" + b + "\":\"" + bv + "\"}";
	}

	private String component(Class<?> cls) {
		return json("packageName", app.getPackageName(), "className", cls.getName());
	}

	@Test
	public void appAndAssistRowsStartTheirActivity() throws Exception {
		run(Category.APP, component(SettingsActivity.class));
		Intent intent = started();
		assertEquals(new ComponentName(app, SettingsActivity.class), intent.getComponent());
		// The APP row starts its component as a launcher entry.
		assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
		row.toastFlag = 1;
		run(Category.ASSIST, component(MainActivity.class));
		intent = started();
		assertEquals(new ComponentName(app, MainActivity.class), intent.getComponent());
		assertTrue(intent.hasCategory(Intent.ACTION_ASSIST));
		// The toast text is the resource formatted with the row's toString().
		assertEquals(app.getString(R.string.toast_action_assist, row.toString()), toast());
	}

	@Test
	public void callShortcutAsksForThePermissionThenCalls() throws Exception {
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:123"));
		// The shortcut stores its intent as the string from toUri(0), which the service parses
		// back at the press.
		run(Category.SHORTCUT, json("name", "Call", "uri", call.toUri(0)));
		Intent intent = started();
		assertEquals(new ComponentName(app, PermissionActivity.class), intent.getComponent());
		// The row waits in pendingRow while the permission screen asks, so the call can run after
		// the answer.
		assertEquals(row.value, PermissionActivity.pendingRow.value);
		assertEquals(1, finishes);
		PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked);
		// The shadow grant must come before the result callback, or the call the screen starts
		// would still lack the permission.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		screen.onRequestPermissionsResult(12, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		intent = started();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals("tel:123", intent.getDataString());
		assertTrue(screen.isFinishing());
		// pendingRow is cleared once it has been used, so a later permission answer cannot run it
		// again.
		assertNull(PermissionActivity.pendingRow);
	}

	@Test
	public void managementRowsActOnTheAppInFront() throws Exception {
		run(Category.MANAGEMENT, "INFORMATION");
		Intent intent = started();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		// The package in the intent is this app's because show() reported this app in front.
		assertEquals("package:" + app.getPackageName(), intent.getDataString());
		run(Category.MANAGEMENT, "UNINSTALL");
		intent = started();
		assertEquals(Intent.ACTION_DELETE, intent.getAction());
		assertEquals("package:" + app.getPackageName(), intent.getDataString());
		// history: SettingsActivity, then MainActivity in front
		show(SettingsActivity.class);
		show(MainActivity.class);
		run(Category.MANAGEMENT, "PREVIOUS");
		// With SettingsActivity then MainActivity reported, PREVIOUS starts the earlier one.
		assertEquals(new ComponentName(app, SettingsActivity.class), started().getComponent());
		show(SettingsActivity.class);
		// After SettingsActivity comes to the front again, NEXT moves forward to MainActivity.
		run(Category.MANAGEMENT, "NEXT");
		assertEquals(new ComponentName(app, MainActivity.class), started().getComponent());
		row.toastFlag = 1;
		runUnlisted(Category.MANAGEMENT, "TASKKILL");
		// The clean-up toast does not appear within press() alone, so it is polled: up to 100
		// rounds of a real 50 ms sleep and a looper drain, about 5 s at most.
		for (int i = 0; i < 100 && toast() == null; i++) {
			Thread.sleep(50);
			idle(0);
		}
		// The resource is formatted with 0 for the count the test expects.
		assertEquals(app.getString(R.string.toast_clean_up, 0), toast());
	}

	@Test
	public void actionRowPerformsTheGlobalAction() throws Exception {
		run(Category.ACTION, Integer.toString(AccessibilityService.GLOBAL_ACTION_BACK));
		assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
	}

	@Test
	public void systemRowsToggleWifiBluetoothAndRotation() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts on, so the first WIFI press must turn it off and the second must turn it
		// back on.
		wifi.setWifiEnabled(true);
		run(Category.SYSTEM, "WIFI");
		assertFalse(wifi.isWifiEnabled());
		row.toastFlag = 1;
		run(Category.SYSTEM, "WIFI");
		assertTrue(wifi.isWifiEnabled());
		assertEquals(app.getString(R.string.toast_action_system_on, row.toString()), toast());
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// The host's Bluetooth state is read first; the test only needs the press to invert it.
		boolean on = bluetooth.isEnabled();
		run(Category.SYSTEM, "BLUETOOTH");
		assertEquals(!on, bluetooth.isEnabled());
		run(Category.SYSTEM, "PORTRAIT");
		// the rotation lock goes off (auto-rotate on), then on again
		assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertEquals("Rotation lock: off", toast());
		// The PORTRAIT row is still stored, so a second press without run() toggles the lock back.
		press();
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		assertEquals("Rotation lock: on", toast());
	}

	@Test
	public void sleepRowAsksForDeviceAdminThenLocks() throws Exception {
		run(Category.SYSTEM, "SLEEP");
		Intent intent = started();
		// With no active device admin, SLEEP opens the admin screen instead of locking.
		assertEquals(new ComponentName(app, AdminActivity.class), intent.getComponent());
		assertEquals(1, finishes);
		AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, intent).setup().get();
		Intent request = shadowOf(admin).getNextStartedActivityForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		ComponentName receiver = new ComponentName(app, AdminReceiver.class);
		assertEquals(receiver, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// The receiver is made an active admin in the shadow before the result arrives, as the
		// system would do after the user accepts.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(receiver);
		shadowOf(admin).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(admin.isFinishing());
		// Now that the admin is active, SLEEP starts no screen and the keyguard is locked.
		run(Category.SYSTEM, "SLEEP");
		assertNull(started());
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
	}

	@Test
	public void volumeRowShowsThePanelAndFlashlightRowTogglesTheTorch() throws Exception {
		run(Category.SYSTEM, "VOLUME");
		assertTrue(service.keyState.active);
		// while the volume panel is up the keys go to the system
		assertFalse(press());
		// Ten seconds on the looper clock is enough for the panel's held state to run out.
		idle(10000);
		assertFalse(service.keyState.active);
		CameraManager camera = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		// The camera is added only after the catalog loaded, which is why the flashlight has to go
		// through runUnlisted().
		shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		runUnlisted(Category.SYSTEM, "FLASHLIGHT");
		assertTrue(service.flashlight.torchOn);
		// the system reports the torch state to the callback the row registered: the row turns it over
		camera.setTorchMode("0", false);
		assertTrue(shadowOf(camera).getTorchMode("0"));
		assertFalse(service.flashlight.torchOn);
	}

	@Test
	public void screenRowsForceOrientationAndFullScreen() throws Exception {
		run(Category.SCREEN, "1");
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.orientationOverlay.view.getLayoutParams();
		assertNotNull(service.orientationOverlay.view.getParent());
		// Row value 1 is copied into the overlay's screenOrientation field.
		assertEquals(1, params.screenOrientation);
		row.toastFlag = 1;
		run(Category.SCREEN, "4");
		params = (WindowManager.LayoutParams) service.orientationOverlay.view.getLayoutParams();
		// Value 4 leaves the same overlay in place but sets FLAG_FULLSCREEN in its flags.
		assertNotEquals(0, params.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertEquals(app.getString(R.string.toast_action, row.toString()), toast());
		press();
		// A second press of the same row removes the overlay and shows the release toast.
		assertNull(service.orientationOverlay.view.getParent());
		assertEquals(app.getString(R.string.toast_release, row.toString()), toast());
	}

	@Test
	public void screenRowsScrollScreenshotAndTouchpad() throws Exception {
		AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
		AccessibilityNodeInfo list = AccessibilityNodeInfo.obtain();
		list.setScrollable(true);
		shadowOf(root).addChild(list);
		// A root with one scrollable child gives the scroll row exactly one target.
		shadowOf(service).setRootInActiveWindow(root);
		run(Category.SCREEN, Integer.toString(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD));
		assertEquals(List.of(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), shadowOf(list).getPerformedActions());
		// the screenshot waits for the navigation overlay to go, so the overlay is not in the picture
		run(Category.SCREEN, "SCREENSHOT");
		assertEquals("SCREENSHOT", service.navigationController.pendingRow.value);
		// The delay is read from the service's own settings, and the extra 1000 ms is margin so
		// the navigation has surely closed.
		idle(service.settings.navigationDelayClose + 1000);
		Intent intent = started();
		assertEquals(new ComponentName(app, ScreenshotActivity.class), intent.getComponent());
		// The default true makes a missing extra fail, so the extra must be present and false.
		assertFalse(intent.getBooleanExtra(LauncherConfig.extraNotification, true));
		Robolectric.buildActivity(ScreenshotActivity.class, intent).setup();
		idle(1000);
		// The global screenshot action is taken within 1 s after ScreenshotActivity starts.
		assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT));
		run(Category.SCREEN, "TOUCHPAD");
		assertNotNull(service.overlayController.touchView.getParent());
	}

	/** Gives the service a connection whose focused input field is this node. */
	private void focus(AccessibilityNodeInfo field) throws Exception {
		// The service's connection id is set through reflection; 4242 only has to match the
		// connection registered below.
		Field id = AccessibilityService.class.getDeclaredField("mConnectionId");
		id.setAccessible(true);
		id.setInt(service, 4242);
		// Only findFocus is overridden; the Default stub answers every other call.
		AccessibilityInteractionClient.addConnection(4242, new IAccessibilityServiceConnection.Default() {
			@Override
			public String[] findFocus(int window, long node, int type, int interaction,
					IAccessibilityInteractionConnectionCallback callback, long thread) throws RemoteException {
				// Each lookup unseals the node before delivering it;
				// inputRowsRefuseWhatTheFieldCannotTake also unseals it itself before editing it
				// between presses.
				field.setSealed(false);
				callback.setFindAccessibilityNodeInfoResult(field, interaction);
				// The returned array lists this app as the package of the found node.
				return new String[]{app.getPackageName()};
			}
		}, false);
	}

	@Test
	public void inputRowsEditTheFocusedField() throws Exception {
		AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
		field.setText("hello");
		focus(field);
		run(Category.INPUT, "PASTE");
		run(Category.INPUT, "CURSOR_END");
		assertEquals(List.of(AccessibilityNodeInfo.ACTION_PASTE, AccessibilityNodeInfo.ACTION_SET_SELECTION,
				AccessibilityNodeInfo.ACTION_SET_SELECTION), shadowOf(field).getPerformedActions());
		Bundle args = shadowOf(field).getPerformedActionsWithArgs().get(1).second;
		// "hello" has 5 characters, so CURSOR_END puts the selection start at 5; index 1 of the
		// list is the first SET_SELECTION.
		assertEquals(5, args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT));
		// a web field gives its text in the description; its cut last line goes to the clipboard
		AccessibilityNodeInfo edit = AccessibilityNodeInfo.obtain();
		edit.setClassName(EditText.class.getName());
		edit.setFocused(true);
		edit.setContentDescription("ab\ncd");
		// The text "ab\ncd" has 5 characters and the cursor is at 4, inside the second line
		// (positions 3 to 4).
		edit.setTextSelection(4, 4);
		AccessibilityNodeInfo web = AccessibilityNodeInfo.obtain();
		web.setClassName(WebView.class.getName());
		shadowOf(web).addChild(edit);
		AccessibilityNodeInfo page = AccessibilityNodeInfo.obtain();
		page.setClassName(View.class.getName());
		shadowOf(page).addChild(web);
		// The focused node handed to the service is the page, so it has to search down through the
		// WebView to the focused EditText.
		focus(page);
		run(Category.INPUT, "CUT_LINE");
		assertEquals("cd", TextEditor.getClipboardText());
		args = shadowOf(edit).getPerformedActionsWithArgs().get(0).second;
		// Cutting that line leaves the clipboard with "cd" and sets the field to "ab\n" through
		// ACTION_SET_TEXT.
		assertEquals("ab\n", args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
	}

	@Test
	public void rootRowRunsItsCommandInARootShell() throws Exception {
		File marker = new File(tmp.getRoot(), "ran");
		row.customLabel = "Mark";
		row.toastFlag = 1;
		run(Category.ROOT, "touch " + marker);
		// Without a usable su the shell cannot start: the row still ends cleanly with its toast.
		List<String> shell = ShellExecutor.runCommand("echo ok");
		assertEquals(shell != null && shell.contains("ok"), marker.exists());
		// The row's custom label is shown in place of its command.
		assertEquals("Mark", toast());
		// a typed command without a label shows the command itself
		row.customLabel = null;
		run(Category.ROOT, "true");
		assertEquals("true", toast());
	}

	@Test
	public void afterTheTrialPaidRowsOpenTheBillingScreenInstead() throws Exception {
		// Ends the trial, so the paid categories below are redirected.
		AppPreferences.endTrial();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		boolean on = wifi.isWifiEnabled();
		File marker = new File(tmp.getRoot(), "ran");
		row.customLabel = "Mark";
		String[][] paid = {{"ACTION", "1"}, {"SYSTEM", "WIFI"}, {"SCREEN", "1"}, {"INPUT", "PASTE"}, {"ROOT", "touch " + marker}};
		for (String[] function : paid) {
			run(Category.valueOf(function[0]), function[1]);
			Intent intent = started();
			// The function name is the failure message, so a failing run names the category.
			assertEquals(function[0], new ComponentName(app, BillingActivity.class), intent.getComponent());
			assertEquals("action", intent.getStringExtra(LauncherConfig.extraBilling));
		}
		assertEquals(paid.length, finishes);
		// None of the paid functions may take effect: no global action, Wi-Fi unchanged, no
		// overlay, no marker file.
		assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
		assertEquals(on, wifi.isWifiEnabled());
		assertNull(service.orientationOverlay.view.getParent());
		assertFalse(marker.exists());
		// the free categories still run
		run(Category.APP, component(SettingsActivity.class));
		assertEquals(new ComponentName(app, SettingsActivity.class), started().getComponent());
		run(Category.MANAGEMENT, "INFORMATION");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
	}

	@Test
	public void shortcutRowsOpenTheirIntentOrFailCleanly() throws Exception {
		row.toastFlag = 1;
		run(Category.SHORTCUT, json("name", "Site", "uri", new Intent(Intent.ACTION_VIEW, Uri.parse("http://a.example/")).toUri(0)));
		assertEquals("http://a.example/", started().getDataString());
		assertEquals(app.getString(R.string.toast_action_shortcut, "Site"), toast());
		// This shortcut's stored intent string starts no activity, and the not-found toast is
		// shown instead.
		run(Category.SHORTCUT, json("name", "Bad", "uri", "x#Intent;action=A"));
		assertNull(started());
		assertEquals(app.getString(R.string.toast_not_found_app), toast());
		// a refused call permission runs nothing
		run(Category.SHORTCUT, json("name", "Call", "uri", new Intent(Intent.ACTION_CALL, Uri.parse("tel:1")).toUri(0)));
		PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, started()).setup().get();
		// Clears the permission screen's own started intents, so the null below proves the denial
		// launched nothing.
		shadowOf(app).clearNextStartedActivities();
		screen.onRequestPermissionsResult(12, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
		assertNull(started());
		assertTrue(screen.isFinishing());
		assertNull(PermissionActivity.pendingRow);
	}

	@Test
	public void managementHistoryEndsShowAToast() throws Exception {
		run(Category.MANAGEMENT, "PREVIOUS");
		// Only MainActivity was ever reported, so there is no history in either direction.
		assertNull(started());
		assertEquals(app.getString(R.string.toast_not_found_history), toast());
		ShadowToast.reset();
		run(Category.MANAGEMENT, "NEXT");
		assertNull(started());
		assertEquals(app.getString(R.string.toast_not_found_history), toast());
		// The failed steps leave the back-stack position at 0.
		assertEquals(0, service.backStack.stepsBack);
	}

	@Test
	public void systemRowsWithoutTheirGrantAskForIt() throws Exception {
		// The write-settings op is refused, so PORTRAIT must ask for the grant.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		run(Category.SYSTEM, "PORTRAIT");
		Intent intent = started();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, intent.getAction());
		assertEquals("package:" + app.getPackageName(), intent.getDataString());
		// The rotation setting keeps its default of 0.
		assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
		// the quick settings action (10) goes through the status bar, not performGlobalAction
		row.toastFlag = 1;
		run(Category.ACTION, "10");
		assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
		assertEquals(app.getString(R.string.ACTION_QUICK_SETTINGS_2), toast());
	}

	@Test
	public void screenRowsNeedTheOverlayGrantAndOneScrollableView() throws Exception {
		ShadowSettings.setCanDrawOverlays(false);
		run(Category.SCREEN, "1");
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started().getAction());
		assertNull(service.orientationOverlay.view.getParent());
		ShadowSettings.setCanDrawOverlays(true);
		row.toastFlag = 1;
		AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
		// A root without children gives the scroll row no scrollable view.
		shadowOf(service).setRootInActiveWindow(root);
		String scroll = Integer.toString(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
		run(Category.SCREEN, scroll);
		assertEquals(app.getString(R.string.toast_not_found_scroll), toast());
		// Finding no scrollable view shows only a toast, never the caution dialog.
		assertNull(DialogUtil.currentDialog);
		// several scrollable views: a caution, until the user asks not to see it again
		for (int i = 0; i < 2; i++) {
			AccessibilityNodeInfo list = AccessibilityNodeInfo.obtain();
			list.setScrollable(true);
			shadowOf(root).addChild(list);
		}
		run(Category.SCREEN, scroll);
		assertEquals(app.getString(R.string.toast_scroll_caution), toast());
		assertTrue(DialogUtil.currentDialog.isShowing());
		// With more than one scrollable view the caution is shown and no node is chosen to scroll.
		assertNull(service.scrollTracker.node);
		((CheckBox) DialogUtil.currentDialog.findViewById(android.R.id.checkbox)).setChecked(true);
		DialogUtil.currentDialog.dismiss();
		idle(0);
		// Cleared by hand, so the assertion below sees only a dialog the next press would open.
		DialogUtil.currentDialog = null;
		press();
		assertNull(DialogUtil.currentDialog);
	}

	@Test
	public void inputRowsRefuseWhatTheFieldCannotTake() throws Exception {
		row.toastFlag = 1;
		run(Category.INPUT, "COPY");
		// No focus connection exists yet, so COPY finds no focused field.
		assertEquals(app.getString(R.string.toast_input_not_focus), toast());
		AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
		focus(field);
		press();
		// The focused node has no text, so it is refused as not text.
		assertEquals(app.getString(R.string.toast_input_not_text), toast());
		field.setSealed(false);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		field.setText("secret");
		press();
		// A password field with text refuses COPY.
		assertEquals(app.getString(R.string.toast_input_not_password), toast());
		run(Category.INPUT, "PASTE");
		// Only PASTE is recorded, so none of the refused COPY presses acted on the field.
		assertEquals(List.of(AccessibilityNodeInfo.ACTION_PASTE), shadowOf(field).getPerformedActions());
	}
}
