/*
 * Robolectric tests of the status notification that ExtendedAccessibilityService posts under id 1.
 * Each test starts the service, reads the posted notification through the shadow
 * NotificationManager and fires its two action PendingIntents: index 0 is Start/Stop and index 1
 * is Options. Each test then checks the title, text and subtext, the enabled preference and the
 * KeymapDao targets. setUp turns on accessibility, the enabled preference and the overlay
 * permission, so every test begins where the notification is shown. Foreground changes, restarts,
 * looper idling and the latest dialog are handled by KeyTest.
 */
package jp.selmelor.volumekeylauncher;

import static jp.selmelor.volumekeylauncher.KeyTest.button;
import static jp.selmelor.volumekeylauncher.KeyTest.idle;
import static jp.selmelor.volumekeylauncher.KeyTest.last;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.receiver.OptionReceiver;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/** The status notification and its Start/Stop and Options actions. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by start(), so front(), restart() and the action checks need start() to run first.
	 */
	private ExtendedAccessibilityService service;

	@Before
	public void setUp() {
		// A static field outlives a single test in the same JVM, so the foreground app left by an
		// earlier test is cleared here.
		ExtendedAccessibilityService.lastActivity = null;
		KeyTest.accessibilityOn();
		AppPreferences.setEnabled(true);
		ShadowSettings.setCanDrawOverlays(true);
	}

	/**
	 * Returns null when nothing is posted under id 1, which guards() uses to see that the
	 * notification was removed.
	 */
	private Notification shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	/**
	 * Gives null rather than failing when the extra is absent, as for the dropped app line in
	 * guards().
	 */
	private String text(final String key) {
		final CharSequence text = shown().extras.getCharSequence(key);
		return text == null ? null : text.toString();
	}

	private void start() {
		// Creating the service is what posts the notification, so shown() has nothing to read
		// before this call.
		service = Robolectric.setupService(ExtendedAccessibilityService.class);
	}

	private void front(final ComponentName component) {
		KeyTest.front(service, component);
	}

	private static void send(final PendingIntent intent) throws PendingIntent.CanceledException {
		intent.send();
		// Runs the work that the sent intent posted to the main looper, so the asserts see its
		// effect.
		idle();
	}

	/** Options, and the item with that label picked. */
	private void option(final int label) throws PendingIntent.CanceledException {
		// Options opens a list dialog; its items are matched by their label text, not by position,
		// and the test fails with that label when no item matches.
		send(shown().actions[1].actionIntent);
		final ListView items = last().getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (app.getString(label).equals(items.getItemAtPosition(i).toString())) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		fail(app.getString(label));
	}

	private void restart() {
		KeyTest.restart(service);
	}

	@Test
	public void stateAppPatternAndActions() throws Exception {
		start();
		// With no foreground app reported yet, the app line reads None and the pattern line reads
		// Disabled.
		assertEquals("Key launcher on", text(Notification.EXTRA_TITLE));
		assertEquals("App: None", text(Notification.EXTRA_TEXT));
		assertEquals("Pattern: Disabled", text(Notification.EXTRA_SUB_TEXT));
		// assertEquals on the whole flags value means FLAG_NO_CLEAR must be the only flag set.
		assertEquals(Notification.FLAG_NO_CLEAR, shown().flags);
		assertEquals(MainActivity.class.getName(),
				shadowOf(shown().contentIntent).getSavedIntent().getComponent().getClassName());
		// Bringing the app's own activity to the front fills both lines: its label and the pattern
		// of the default target, Common.
		front(new ComponentName(app, MainActivity.class));
		assertEquals("App: Volume Key Launcher", text(Notification.EXTRA_TEXT));
		assertEquals("Pattern: Common", text(Notification.EXTRA_SUB_TEXT));

		assertEquals("Stop", shown().actions[0].title.toString());
		// Stop clears the enabled preference but keeps the notification, now titled off, and shows
		// a toast; the same action then reads Start.
		send(shown().actions[0].actionIntent);
		assertFalse(AppPreferences.isEnabled());
		assertEquals("Key launcher off", text(Notification.EXTRA_TITLE));
		assertEquals("Key launcher off", ShadowToast.getTextOfLatestToast());
		assertEquals("Start", shown().actions[0].title.toString());
		send(shown().actions[0].actionIntent);
		assertTrue(AppPreferences.isEnabled());
		assertEquals("Stop", shown().actions[0].title.toString());

		assertEquals("Options", shown().actions[1].title.toString());
		// Disable stores a target for this package with enabled false; the pattern line shows it
		// only after a restart.
		option(R.string.dialog_choice_options_disable);
		assertFalse(KeymapDao.getTargets().get(app.getPackageName()).isEnabled());
		restart();
		assertEquals("Pattern: Disabled", text(Notification.EXTRA_SUB_TEXT));
		// Reopened, the dialog header shows the app and its pattern marked disabled, and item 2
		// now offers Enable.
		send(shown().actions[1].actionIntent);
		assertEquals("App: Volume Key Launcher", ((TextView) last().findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Pattern: Common (disabled)", ((TextView) last().findViewById(android.R.id.text2)).getText().toString());
		assertEquals(app.getString(R.string.dialog_choice_options_enable), last().getListView().getItemAtPosition(2).toString());
		shadowOf(last().getListView()).performItemClick(2);
		idle();
		// Enable removes the target row altogether instead of setting it back to enabled.
		assertNull(KeymapDao.getTargets().get(app.getPackageName()));
	}

	@Test
	public void optionsCreateChooseAndEditPattern() throws Exception {
		start();
		final ComponentName main = new ComponentName(app, MainActivity.class);
		front(main);
		// Create starts an activity carrying the foreground class name; building MainActivity with
		// that intent opens the name dialog filled with the app label.
		option(R.string.dialog_choice_options_create);
		final Intent create = shadowOf(app).getNextStartedActivity();
		assertEquals(main.getClassName(), create.getStringExtra(LauncherConfig.extraClassName));
		Robolectric.buildActivity(MainActivity.class, create).setup();
		assertEquals("Volume Key Launcher", KeyTest.edit().getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		// Confirming the name creates the pattern and binds it to a target for this package.
		final Profile made = KeymapDao.getTargets().get(app.getPackageName()).profile;
		assertEquals("Volume Key Launcher", made.name);
		restart();
		assertEquals("Pattern: Volume Key Launcher", text(Notification.EXTRA_SUB_TEXT));

		option(R.string.dialog_choice_options_edit);
		// The default of 0 makes the check fail if the edit intent carries no pattern id.
		assertEquals(made.id, shadowOf(app).getNextStartedActivity().getLongExtra(LauncherConfig.extraPatternId, 0));

		option(R.string.dialog_choice_options_change);
		// In the change list, item 1 is the pattern with id 1, which the notification then shows
		// as Common.
		shadowOf(last().getListView()).performItemClick(1);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1L, KeymapDao.getTargets().get(app.getPackageName()).profile.id);
		restart();
		assertEquals("Pattern: Common", text(Notification.EXTRA_SUB_TEXT));
	}

	@Test
	public void guards() throws Exception {
		// No service running: no notification, and Options has nothing to act on.
		app.sendBroadcast(new Intent(app, OptionReceiver.class));
		idle();
		assertEquals(app.getString(R.string.dialog_message_no_options),
				((TextView) last().findViewById(android.R.id.message)).getText().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		start();
		// Captured now and sent again at the end, after the accessibility setting changes.
		final PendingIntent options = shown().actions[1].actionIntent;
		// Without the overlay permission its settings open instead of the dialog.
		ShadowSettings.setCanDrawOverlays(false);
		send(options);
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
		// The status line of an app that is gone is left out.
		TargetTest.install("com.example.mail", "Mail");
		front(new ComponentName("com.example.mail", "com.example.mail.Main"));
		assertEquals("App: Mail", text(Notification.EXTRA_TEXT));
		shadowOf(app.getPackageManager()).removePackage("com.example.mail");
		// Action 0 here is Stop; sending it rebuilds the notification, and the removed app's line
		// is left out.
		send(shown().actions[0].actionIntent);
		assertNull(text(Notification.EXTRA_TEXT));
		// Switched off in the settings, or with the accessibility service off, it is removed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_notification), false).commit();
		// This press is Start again; with the notification preference off, nothing is shown.
		send(shown().actions[0].actionIntent);
		assertNull(shown());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_notification), true).commit();
		// With the preference back on, a new foreground event posts the notification again.
		front(new ComponentName(app, MainActivity.class));
		assertNotNull(shown());
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
		send(options);
		assertNull(shown());
	}
}
