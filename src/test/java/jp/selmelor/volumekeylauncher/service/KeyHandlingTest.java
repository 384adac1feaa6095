package jp.selmelor.volumekeylauncher.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.selmelor.volumekeylauncher.BillingActivity;
import jp.selmelor.volumekeylauncher.MainActivity;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.adapter.NavigationPagerAdapter;
import jp.selmelor.volumekeylauncher.dialog.DrawerOverlay;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.dialog.LauncherKeys;
import jp.selmelor.volumekeylauncher.intent.IntentLauncher;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;

/**
 * Key handling of the accessibility service: rows stored as the key pages store
 * them, the window in front reported as the system reports it, keys pressed as down/up pairs.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyHandlingTest {
    /**
     * Categories are bit values: 1, 2 and 4 for one, two and three presses, LONG for a long first
     * press and LONG << 1 (0x2000) for a long second press.
     */
    static final int UP = KeyEvent.KEYCODE_VOLUME_UP, LONG = 0x1000;
    static final String MAIL = "com.example.mail";
    Application app;
    MainActivity main;
    ExtendedAccessibilityService s;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ActivityState.setDirty(false);
        // This field is static, so it outlives a test; it is cleared so no front window of the
        // previous test is kept.
        ExtendedAccessibilityService.lastActivity = null;
        AppPreferences.setEnabled(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, ExtendedAccessibilityService.class).flattenToString());
        // The overlay permission is granted so the drawer can show; overlayRules takes it away.
        ShadowSettings.setCanDrawOverlays(true);
        // One installed app with one activity, Inbox. A window of that class counts as an
        // activity; a PopupWindow of the same package does not.
        PackageInfo mail = new PackageInfo();
        mail.packageName = MAIL;
        mail.applicationInfo = new ApplicationInfo();
        mail.applicationInfo.packageName = MAIL;
        mail.applicationInfo.publicSourceDir = "/data/app/mail.apk";
        mail.activities = new ActivityInfo[]{new ActivityInfo()};
        mail.activities[0].name = MAIL + ".Inbox";
        mail.activities[0].packageName = MAIL;
        mail.activities[0].applicationInfo = mail.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(mail);
        // Built before the service, because bind and the check boxes reach the shown pattern and
        // its pager through ActivityState.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        s = Robolectric.setupService(ExtendedAccessibilityService.class);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Stores an app row on the shown pattern's key page, as the function dialogs do. */
    void bind(int category, String cls) {
        KeymapRow row = ActivityState.getCurrentProfile().entriesByCode.get(UP).get(category);
        row.functionType = "APP";
        // ran() reports rows by class name, so only className is checked.
        row.value = "{\"packageName\":\"x\",\"className\":\"" + cls + "\"}";
        KeymapDao.insertAction(row);
    }

    /** A new pattern, shown on the main screen, as the pattern dialog adds it. */
    Profile pattern(String name) {
        Profile p = new Profile();
        p.name = name;
        p.createdTime = p.updatedTime = System.currentTimeMillis();
        KeymapDao.insertPattern(p);
        return p;
    }

    /** Stores a target as the target list does, then the service restarts. */
    void target(String name, boolean enabled, Profile p) {
        // An existing target is only updated: enabled changes, the pattern given first stays and p
        // is ignored.
        Toggle t = ActivityState.getToggles().get(name);
        if (t == null) {
            t = new Toggle();
            t.name = name;
            t.setEnabled(enabled);
            t.profile = p;
            KeymapDao.insertTarget(t);
        } else {
            t.setEnabled(enabled);
            KeymapDao.updateTarget(t);
        }
        // The service under test is not the one a start request would create, so restart hands it
        // the request.
        IntentLauncher.startExtendedService(main);
        restart();
    }

    /** Hands the service the last start request the app sent it. */
    void restart() {
        // Earlier requests are dropped; only the newest one counts.
        Intent i, last = null;
        while ((i = shadowOf(app).getNextStartedService()) != null) last = i;
        // Fails when no start request came since the last call.
        assertNotNull(last);
        // Flags 0 and start id 1, as for a first start.
        s.onStartCommand(last, 0, 1);
    }

    void front(String pkg, String cls) {
        // This is the event the system sends when a window comes to the front.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(cls);
        s.onAccessibilityEvent(e);
    }

    void frontMain() {
        front(app.getPackageName(), MainActivity.class.getName());
    }

    boolean key(int action) {
        // Down time and event time are both now, with no repeat.
        long t = SystemClock.uptimeMillis();
        return s.onKeyEvent(new KeyEvent(t, t, action, UP, 0));
    }

    /** Presses and releases the key; down and up must be consumed alike. */
    boolean press(long holdMs) {
        boolean down = key(KeyEvent.ACTION_DOWN);
        idle(holdMs);
        assertEquals(down, key(KeyEvent.ACTION_UP));
        return down;
    }

    /** The activities started since the last call: rows by class name, others by action. */
    String ran() {
        List<String> names = new ArrayList<>();
        Intent i;
        // Robolectric hands out the newest start first. Inserting at 0 puts them in start order,
        // which overlayRules checks.
        while ((i = shadowOf(app).getNextStartedActivity()) != null)
            names.add(0, i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
        return String.join(",", names);
    }

    @Test
    public void pressesRunTheirRows() {
        bind(1, "Single");
        bind(2, "Double");
        bind(LONG, "Long");
        frontMain();
        // Drops activities started before the presses.
        ran();
        // a single press waits for a second one as long as timeoutClick
        assertTrue(press(50));
        // The key was held 50 ms, so the wait counts from the release. Counted from the down,
        // timeoutClick would already be past.
        idle(s.settings.timeoutClick - 10);
        assertEquals("", ran());
        idle(20);
        assertEquals("Single", ran());
        // the second press runs its row at once: no third press is offered
        press(50);
        idle(50);
        press(50);
        assertEquals("Double", ran());
        // Nothing stays pending after the double press.
        idle(s.settings.timeoutClick * 2);
        assertEquals("", ran());
        // held past timeoutLongClick
        key(KeyEvent.ACTION_DOWN);
        idle(s.settings.timeoutLongClick + 10);
        assertEquals("Long", ran());
        // The release after a long press is consumed too and runs nothing more.
        assertTrue(key(KeyEvent.ACTION_UP));
        idle(s.settings.timeoutClick * 2);
        assertEquals("", ran());
        // a key that is no key of the app goes to the system
        long t = SystemClock.uptimeMillis();
        assertFalse(s.onKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA, 0)));
    }

    @Test
    public void pressLimitDecidesCounts() {
        // 0x3007 is LONG | LONG << 1 | 4 | 2 | 1, the categories used below. 0x0003 keeps only 1 |
        // 2.
        AppPreferences.setPattern(0x3007);
        // Rebuilt after the limit changes and before bind stores rows in the added categories.
        LauncherKeys.setupPager();
        bind(2, "Double");
        bind(4, "Triple");
        bind(LONG << 1, "LongSecond");
        frontMain();
        ran();
        // with a third press offered the second one waits for it
        press(20);
        press(20);
        assertEquals("", ran());
        // After two presses nothing runs until timeoutClick passes.
        idle(s.settings.timeoutClick);
        assertEquals("Double", ran());
        press(20);
        press(20);
        press(20);
        // The third press reaches the limit and runs at once.
        assertEquals("Triple", ran());
        // the second press held long
        press(20);
        key(KeyEvent.ACTION_DOWN);
        idle(s.settings.timeoutLongClick + 10);
        key(KeyEvent.ACTION_UP);
        assertEquals("LongSecond", ran());
        // without long presses in the limit, a held key is a short press
        AppPreferences.setPattern(0x0003);
        // Held past timeoutLongClick, yet counted with the next press as a double.
        press(s.settings.timeoutLongClick + 10);
        press(20);
        assertEquals("Double", ran());
        // a third press past the trial opens the purchase screen instead of a row
        AppPreferences.setPattern(0x3007);
        AppPreferences.endTrial();
        press(20);
        press(20);
        press(20);
        // Waited out, so a row queued by the presses would show as well.
        idle(s.settings.timeoutClick * 2);
        // Only BillingActivity started; Triple did not run.
        assertEquals(BillingActivity.class.getName(), ran());
    }

    @Test
    public void disabledKeyPassesThrough() {
        bind(1, "Single");
        frontMain();
        ran();
        // the key's check box on its page
        ActivityState.getViewPager().getChildAt(0).findViewById(R.id.checkbox_key_enable).performClick();
        assertTrue(ActivityState.getCurrentProfile().disabledKeyCodes.contains(UP));
        // Picks up the start request that the click sent.
        restart();
        // false means the down went to the system; nothing ran.
        assertFalse(press(20));
        idle(s.settings.timeoutClick * 2);
        assertEquals("", ran());
        // the launcher switched off
        ActivityState.getViewPager().getChildAt(0).findViewById(R.id.checkbox_key_enable).performClick();
        restart();
        // Read at key time: there is no restart between switching and pressing.
        AppPreferences.setEnabled(false);
        assertFalse(press(20));
        AppPreferences.setEnabled(true);
        assertTrue(press(20));
        assertEquals("Single", ran());
    }

    @Test
    public void frontAppSelectsItsTargetsPattern() {
        bind(1, "Common");
        target(MAIL, true, pattern("Mail"));
        // pattern() shows the new pattern, so this row lands on Mail while Common keeps its own.
        bind(1, "MailRow");
        front(MAIL, MAIL + ".Inbox");
        ran();
        press(20);
        assertEquals("MailRow", ran());
        // an app without a target takes the common pattern
        frontMain();
        press(20);
        assertEquals("Common", ran());
        // a window that is no activity leaves the pattern as it was
        front(MAIL, "android.widget.PopupWindow");
        press(20);
        assertEquals("Common", ran());
        // a disabled target lets its keys through
        target(MAIL, false, null);
        front(MAIL, MAIL + ".Inbox");
        assertFalse(press(20));
        assertEquals("", ran());
        // a target with no pattern of its own takes the common pattern
        KeymapDao.deleteTarget(ActivityState.getToggles().get(MAIL));
        target(MAIL, true, null);
        front(MAIL, MAIL + ".Inbox");
        assertTrue(press(20));
        assertEquals("Common", ran());
    }

    @Test
    public void lockScreenAndKeyboardTargets() {
        bind(1, "Common");
        target(SystemValues.lockScreenValue, true, pattern("Lock"));
        bind(1, "LockRow");
        frontMain();
        ran();
        press(20);
        assertEquals("Common", ran());
        // In restricted input mode the lock target's pattern is used instead of the front app's.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        press(20);
        assertEquals("LockRow", ran());
        target(SystemValues.lockScreenValue, false, null);
        // Still locked: a disabled lock target lets the key through.
        assertFalse(press(20));
        // the keyboard target needs root; without it the app's pattern stays
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
        target(SystemValues.keyboardValue, false, null);
        assertTrue(press(20));
        assertEquals("Common", ran());
    }

    @Test
    public void callLetsKeysThrough() {
        bind(1, "Single");
        frontMain();
        ran();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call does not stop the launcher. Only a call off the hook lets keys through,
        // and only while the call setting is on.
        assertTrue(press(20));
        assertEquals("Single", ran());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(press(20));
        assertEquals("", ran());
        // the call setting turned off reaches the service on its restart
        AppPreferences.preferences.edit().putBoolean(app.getString(R.string.key_calling), false).commit();
        IntentLauncher.startExtendedService(main);
        restart();
        assertTrue(press(20));
        assertEquals("Single", ran());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppPreferences.preferences.edit().putBoolean(app.getString(R.string.key_calling), true).commit();
        IntentLauncher.startExtendedService(main);
        restart();
        assertTrue(press(20));
        assertEquals("Single", ran());
    }

    TextView text(View v, int id) {
        return (TextView) v.findViewById(id);
    }

    @Test
    public void overlayShowsThePressAndHides() {
        bind(1, "Single");
        bind(LONG, "Long");
        frontMain();
        DrawerOverlay nav = s.navigationController;
        key(KeyEvent.ACTION_DOWN);
        assertTrue(nav.isShowing());
        // Added to the window manager, not only marked as showing.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(nav.windowManager)).getViews().contains(nav.rootView));
        // a drawer at the bottom has its title on top: the pattern and the key
        assertEquals(View.VISIBLE, nav.rootView.findViewById(R.id.navigation_name_top).getVisibility());
        assertEquals(View.GONE, nav.rootView.findViewById(R.id.navigation_name_bottom).getVisibility());
        assertEquals("Common", text(nav.rootView, R.id.navigation_name_top).getText().toString());
        assertEquals(app.getString(R.string.KEYCODE_VOLUME_UP), text(nav.rootView, R.id.navigation_function_top).getText().toString());
        // Released well before timeoutLongClick, so this is a short press.
        idle(20);
        key(KeyEvent.ACTION_UP);
        assertEquals("Single", ran());
        View page = ((NavigationPagerAdapter) nav.viewPager.getAdapter()).currentView;
        // Only the row that ran takes the perform color.
        assertEquals(s.settings.navigationPerformFontColor, text(page, R.id.navigation_click_text).getCurrentTextColor());
        assertEquals(s.settings.navigationFontColor, text(page, R.id.navigation_longclick_text).getCurrentTextColor());
        // Times count from the release. The drawer is still shown just before navigationDelayClose
        // and gone after it plus the margin.
        idle(s.settings.navigationDelayClose - 10);
        assertTrue(nav.isShowing());
        idle(500);
        assertFalse(nav.isShowing());
        // Removed from the window manager as well.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(nav.windowManager)).getViews().contains(nav.rootView));
        // a long press shows its own row as run
        key(KeyEvent.ACTION_DOWN);
        idle(s.settings.timeoutLongClick + 10);
        assertEquals("Long", ran());
        page = ((NavigationPagerAdapter) nav.viewPager.getAdapter()).currentView;
        assertEquals(s.settings.navigationPerformFontColor, text(page, R.id.navigation_longclick_text).getCurrentTextColor());
        assertEquals(s.settings.navigationFontColor, text(page, R.id.navigation_click_text).getCurrentTextColor());
        key(KeyEvent.ACTION_UP);
        // After a long press the drawer closes after the same delay from the release.
        idle(s.settings.navigationDelayClose + 500);
        assertFalse(nav.isShowing());
    }

    @Test
    public void overlayRules() {
        bind(1, "Single");
        bind(2, "Double");
        frontMain();
        DrawerOverlay nav = s.navigationController;
        // each further press pages on
        press(20);
        key(KeyEvent.ACTION_DOWN);
        // Page index 1 is the page of the second press.
        assertEquals(1, nav.viewPager.getCurrentItem());
        key(KeyEvent.ACTION_UP);
        assertEquals("Double", ran());
        // Lets the drawer and the press finish before the setting changes.
        idle(1000);
        // at the top edge the title is below
        AppPreferences.preferences.edit().putString(app.getString(R.string.key_navigation_alignment), app.getString(R.string.value_top)).commit();
        IntentLauncher.startExtendedService(main);
        restart();
        key(KeyEvent.ACTION_DOWN);
        assertEquals(Gravity.TOP, nav.layoutParams.gravity);
        assertEquals(View.VISIBLE, nav.rootView.findViewById(R.id.navigation_name_bottom).getVisibility());
        assertEquals(View.GONE, nav.rootView.findViewById(R.id.navigation_name_top).getVisibility());
        key(KeyEvent.ACTION_UP);
        idle(1000);
        assertEquals("Single", ran());
        // without the overlay permission its settings open; the row still runs
        ShadowSettings.setCanDrawOverlays(false);
        press(20);
        idle(1000);
        assertFalse(nav.isShowing());
        // The permission settings start first, on the press; the row follows.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + ",Single", ran());
        ShadowSettings.setCanDrawOverlays(true);
        // the key's navigation box unchecked on its page
        ActivityState.getViewPager().getChildAt(0).findViewById(R.id.checkbox_navigation_enable).performClick();
        restart();
        key(KeyEvent.ACTION_DOWN);
        assertFalse(nav.isShowing());
        key(KeyEvent.ACTION_UP);
        idle(1000);
        assertEquals("Single", ran());
        // navigation turned off in the settings
        ActivityState.getViewPager().getChildAt(0).findViewById(R.id.checkbox_navigation_enable).performClick();
        AppPreferences.preferences.edit().putBoolean(app.getString(R.string.key_navigation), false).commit();
        IntentLauncher.startExtendedService(main);
        restart();
        key(KeyEvent.ACTION_DOWN);
        assertFalse(nav.isShowing());
    }
}
