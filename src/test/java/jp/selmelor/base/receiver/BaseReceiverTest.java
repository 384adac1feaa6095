/*
 * Robolectric tests that send broadcasts to the library's receivers and check what they lead to:
 * service starts and stops, a boot alarm, the PermissionOverlayActivity and the paused state.
 * LicenseState's paused flag and the overlay permission are static, so boot() resets both before
 * each test. running() sets which services ActivityManager reports, and serviceRequest() and ran()
 * each take requests off Robolectric's queues, so each check sees only what happened since the
 * previous one. Every broadcast is followed by idling the main looper, since receivers and posted
 * work run only then.
 */
package jp.selmelor.base.receiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import jp.selmelor.base.activity.PermissionOverlayActivity;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.LicenseState;
import jp.selmelor.volumekeylauncher.MainActivity;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/** The library's receivers and PermissionOverlayActivity. */
@RunWith(RobolectricTestRunner.class)
public class BaseReceiverTest {
	/**
	 * START, STOP, PAUSE and RESUME are added to this to make the actions.
	 */
	private static final String ACTION = "jp.selmelor.intent.action.SERVICE_";
	private Application app;

	@Before
	public void boot() {
		app = RuntimeEnvironment.getApplication();
		LicenseState.setPaused(false);
		ShadowSettings.setCanDrawOverlays(false);
	}

	private void send(final Intent intent) {
		app.sendBroadcast(intent);
		// Without idling, onReceive would not yet have run when the asserts look.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * With on false the list is emptied, so the service reads as not running.
	 */
	private void running(final boolean on) {
		final List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		if (on) {
			final ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, AppConstants.serviceClass);
			services.add(info);
		}
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
	}

	/** The next request to the service: its intent, or null when none was sent. */
	private Intent serviceRequest() {
		// Each call takes one request off the queue, so a second call gives the next one or null.
		final Intent intent = shadowOf(app).getNextStartedService();
		if (intent != null)
			assertEquals(AppConstants.serviceClass.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void bootStartsTheServiceAfterTheDelay() throws Exception {
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Start on boot is not yet set, so the boot broadcast requests nothing.
		assertNull(serviceRequest());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConstants.PREF_START_ON_BOOT, true)
				.putString(AppConstants.PREF_BOOT_DELAY, "30000").commit();
		ShadowSettings.setCanDrawOverlays(true);
		// Taken before the broadcast, so a 30000 ms delay must put the alarm between boot + 30000
		// and boot + 40000.
		final long boot = System.currentTimeMillis();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(serviceRequest());
		final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= boot + 30000 && alarm.triggerAtTime < boot + 40000);
		// Firing the alarm's PendingIntent does what the system would do when the time comes.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(serviceRequest());
		// a service that already runs is not started again
		running(true);
		// The same alarm again, this time with the service reported as running.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(serviceRequest());
	}

	@Test
	public void withoutOverlayPermissionTheStartAsksForItFirst() {
		// No overlay permission here, since boot() took it away.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppConstants.PREF_START_ON_BOOT, true).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(serviceRequest());
		// The first pass is asked for by the boot broadcast; the START broadcast at the end of
		// that pass asks for the second.
		for (final boolean granted : new boolean[] { false, true }) {
			final Intent request = shadowOf(app).getNextStartedActivity();
			assertEquals(PermissionOverlayActivity.class.getName(), request.getComponent().getClassName());
			final PermissionOverlayActivity activity = Robolectric.buildActivity(PermissionOverlayActivity.class, request).setup().get();
			final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
			assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
			// The permission is set before the result comes, and the service is started only if it
			// is granted, even though the result is RESULT_CANCELED.
			ShadowSettings.setCanDrawOverlays(granted);
			shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
			assertTrue(activity.isFinishing());
			assertEquals(granted, serviceRequest() != null);
			// the same from the start broadcast
			ShadowSettings.setCanDrawOverlays(false);
			send(new Intent(ACTION + "START"));
		}
	}

	@Test
	public void startStopPauseResumeBroadcasts() {
		ShadowSettings.setCanDrawOverlays(true);
		send(new Intent(ACTION + "START"));
		assertNotNull(serviceRequest());
		send(new Intent(ACTION + "STOP"));
		// STOP while no service runs stops nothing.
		assertNull(shadowOf(app).getNextStoppedService());
		running(true);
		send(new Intent(ACTION + "START"));
		assertNull(serviceRequest());
		send(new Intent(ACTION + "STOP"));
		assertNotNull(shadowOf(app).getNextStoppedService());

		// pause answers the ordered broadcast: -1 and the caller's type while the service runs
		final int[] code = new int[1];
		final String[] data = new String[1];
		final BroadcastReceiver answer = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				code[0] = getResultCode();
				data[0] = getResultData();
			}
		};
		for (int i = 0; i < 2; i++) {
			// The starting code 5 must be overwritten by the receiver for the asserts below to
			// pass.
			app.sendOrderedBroadcast(new Intent(ACTION + "PAUSE").putExtra("type", "call"), null, answer, null, 5, null, null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(-1, code[0]);
			assertEquals("call", data[0]);
			assertTrue(LicenseState.isPaused());
		}
		// only the first pause reaches the service
		assertTrue(serviceRequest().getBooleanExtra(AppConstants.EXTRA_PAUSE, false));
		assertNull(serviceRequest());
		send(new Intent(ACTION + "RESUME"));
		assertFalse(LicenseState.isPaused());
		assertTrue(serviceRequest().getBooleanExtra(AppConstants.EXTRA_RESUME, false));
		running(false);
		// Once the service is not running the pause is answered with 0 and LicenseState stays
		// unpaused.
		app.sendOrderedBroadcast(new Intent(ACTION + "PAUSE"), null, answer, null, 5, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, code[0]);
		assertFalse(LicenseState.isPaused());
	}

	/** Presses volume up on the service as the system hands it a key; true when the service took it. */
	private boolean press(final ExtendedAccessibilityService service) throws Exception {
		// Called by reflection, as a test outside the service's package cannot call onKeyEvent
		// directly.
		final Method onKeyEvent = ExtendedAccessibilityService.class.getDeclaredMethod("onKeyEvent", KeyEvent.class);
		onKeyEvent.setAccessible(true);
		final long t = SystemClock.uptimeMillis();
		final boolean down = (Boolean) onKeyEvent.invoke(service, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0));
		// The up must be handled the same way as the down.
		assertEquals(down, onKeyEvent.invoke(service, new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0)));
		// Idling for twice the click timeout lets the pending press finish, so the row it runs has
		// started by the time ran() looks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.settings.timeoutClick * 2));
		return down;
	}

	/** The row that the last press ran: the class of the activity it started, or null. */
	private String ran() {
		// Empties the queue of started activities, so the next call sees only starts made after
		// this one.
		Intent intent, last = null;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
			last = intent;
		return last == null || last.getComponent() == null ? null : last.getComponent().getClassName();
	}

	@Test
	public void pausedServiceLetsKeysThroughUntilResumed() throws Exception {
		AppPreferences.setEnabled(true);
		ShadowSettings.setCanDrawOverlays(true);
		Robolectric.buildActivity(MainActivity.class).setup();
		final ExtendedAccessibilityService service = Robolectric.setupService(ExtendedAccessibilityService.class);
		// Row 1 is the one a single press runs, as the "Single" checks below show.
		final KeymapRow row = ActivityState.getCurrentProfile().entriesByCode.get(KeyEvent.KEYCODE_VOLUME_UP).get(1);
		row.functionType = "APP";
		// The className given here is what ran() reports once the row has run.
		row.value = "{\"packageName\":\"x\",\"className\":\"Single\"}";
		KeymapDao.insertAction(row);
		// the main screen in front, as the system reports it
		final AccessibilityEvent front = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		front.setPackageName(app.getPackageName());
		front.setClassName(MainActivity.class.getName());
		service.onAccessibilityEvent(front);
		running(true);
		// Drops the activities the setup started.
		ran();
		assertTrue(press(service));
		assertEquals("Single", ran());
		// paused and resumed through the receivers; the system hands the service each request
		shadowOf(app).clearStartedServices();
		app.sendOrderedBroadcast(new Intent(ACTION + "PAUSE"), null, null, null, 0, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not hand the request to the service, so the test does it, with startId
		// 2 and then 3.
		service.onStartCommand(serviceRequest(), 0, 2);
		// While paused the key is not taken, so it goes to the system and no row runs.
		assertFalse(press(service));
		assertNull(ran());
		send(new Intent(ACTION + "RESUME"));
		service.onStartCommand(serviceRequest(), 0, 3);
		assertTrue(press(service));
		assertEquals("Single", ran());
	}

	@Test
	public void syncAndActionReceiversStayBehindTheLicence() {
		// With the service running, none of the broadcasts below pauses, starts or stops anything.
		running(true);
		send(new Intent(Intent.ACTION_LOCALE_CHANGED));
		send(new Intent(AppConstants.EXTRA_PAUSE).putExtra(AppConstants.EXTRA_PAUSED, true));
		send(new Intent(AppConstants.EXTRA_PAUSE).putExtra(AppConstants.EXTRA_FLAG_1, true));
		send(new Intent("any").setComponent(new ComponentName(app, ActionReceiver.class)));
		assertFalse(LicenseState.isPaused());
		assertNull(serviceRequest());
		assertNull(shadowOf(app).getNextStoppedService());
	}
}
