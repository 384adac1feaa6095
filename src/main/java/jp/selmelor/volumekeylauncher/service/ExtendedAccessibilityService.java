/*
 * Intercepts hardware keys that have an entry in keyNames and turns repeated presses of one key
 * into a counted sequence, running the short-press or long-press action bound to that count in the
 * active profile. Each key-down may start a timeoutLongClick timer for the long-press action. Each
 * key-up either runs the short-press action at once or waits timeoutClick in case another press
 * follows. Window-state events choose the profile and hold flag from per-package toggles and keep
 * a history of visited activities. A drawer overlay lists the pressed key's rows and pages along
 * with the press count. reloadSettings builds settings and views in onCreate and again on a
 * restart intent.
 */
package jp.selmelor.volumekeylauncher.service;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.dialog.FlashlightController;
import jp.selmelor.volumekeylauncher.dialog.ComponentState;
import jp.selmelor.volumekeylauncher.dialog.PackageWatcher;
import jp.selmelor.volumekeylauncher.dialog.DrawerOverlay;
import jp.selmelor.volumekeylauncher.dialog.DrawerStateListener;
import jp.selmelor.volumekeylauncher.dialog.PostShowRunnable;
import jp.selmelor.volumekeylauncher.dialog.HideRunnable;
import jp.selmelor.volumekeylauncher.dialog.ConfigRunnable;
import jp.selmelor.volumekeylauncher.dialog.BackKeyOverlay;
import jp.selmelor.volumekeylauncher.dialog.ScreenOffSoundPlayer;
import jp.selmelor.volumekeylauncher.dialog.NodeHolder;
import jp.selmelor.volumekeylauncher.dialog.AccessibilityOverlay;
import jp.selmelor.volumekeylauncher.dialog.OverlayTouchListener;
import jp.selmelor.volumekeylauncher.dialog.RelayoutRunnable;
import jp.selmelor.volumekeylauncher.dialog.ExpiringFlag;
import jp.selmelor.volumekeylauncher.dialog.DialogHelper;
import jp.selmelor.volumekeylauncher.dialog.LauncherKeys;
import jp.selmelor.volumekeylauncher.component.VerticalDrawerLayout;
import jp.selmelor.volumekeylauncher.component.HighlightView;
import jp.selmelor.volumekeylauncher.component.FocusNavigationView;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.d.profile.Profile;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.d.profile.Toggle;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.adapter.NavigationPagerAdapter;
import jp.selmelor.volumekeylauncher.intent.IntentLauncher;
import jp.selmelor.volumekeylauncher.intent.NotificationHelper;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.preference.settings.LauncherSettings;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.LicenseState;
import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.base.root.RootAccess;
import jp.selmelor.library.json.JsonUtils;

/**
 * Timers are posted on handler, which takes the looper of the thread that constructs the service,
 * so the key callbacks and the timer runnables share pressCount and lastKeyCode on that thread.
 */
@SuppressLint("InlinedApi")
public class ExtendedAccessibilityService extends BaseAccessibilityService {

    /**
     * Set in onCreate before reloadSettings; reloadSettings, onKeyEvent, endKeySequence and
     * onConfigurationChanged read settings and keyNames through it.
     */
    public static ExtendedAccessibilityService instance;

    /**
     * Holds at most the pending long-press or short-press runnable. Every path that replaces or
     * ends a sequence clears it wholesale with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();
    /**
     * Chosen from the foreground package's toggle on window-state changes and on restart, falling
     * back to the default toggle's profile; onDestroy sets it to null.
     */
    public Profile currentProfile;
    /**
     * Key of the running sequence; 0 means no sequence is running, and endKeySequence sets it back
     * to 0.
     */
    public int lastKeyCode = 0;
    /**
     * Zero-based count of repeat presses: the first press leaves it at 0, the third makes it 2. It
     * is used as a shift, so the third press looks up short entry 0x0001 << 2 = 0x0004 and long
     * entry 0x1000 << 2 = 0x4000.
     */
    public int pressCount = 0;
    /**
     * Whether the foreground package's toggle intercepts keys; onKeyEvent copies it into a local
     * that a lock-screen or keyboard toggle may override.
     */
    public boolean holdEnabled = false;
    /**
     * Only components that resolve through getActivityInfo are stored here; onStartCommand does
     * nothing on a restart intent while it is null.
     */
    public static ComponentName lastActivity;
    /**
     * Maps key code to display name. Keys without an entry are never handled, and the name is also
     * the drawer's function label.
     */
    public SparseArray<String> keyNames;
    /**
     * Source node of the latest focus or text-change event.
     */
    public static AccessibilityNodeInfo lastEventSource;
    public LauncherSettings settings;
    Vibrator vibrator;
    /**
     * Written only by PhoneCallListener.
     */
    private boolean inCall;
    /**
     * Key codes whose key-down went to the system, so that the matching key-up is passed on too.
     */
    private Set<Integer> pressedKeys = new HashSet<>();
    public final BackKeyOverlay orientationOverlay = new BackKeyOverlay();
    /**
     * While its active flag is set, every key-down of an intercepted key goes to the system.
     */
    public final ExpiringFlag keyState = new ExpiringFlag();
    public final ScreenOffSoundPlayer screenOffSoundPlayer = new ScreenOffSoundPlayer();
    /**
     * History of activities plus stepsBack, the distance from the end of components; updated in
     * onAccessibilityEvent.
     */
    public final ComponentState backStack = new ComponentState();
    public final FlashlightController flashlight = new FlashlightController();
    public final DrawerOverlay navigationController = new DrawerOverlay();
    public final AccessibilityOverlay overlayController = new AccessibilityOverlay();
    /**
     * Last scrollable node that scrolled; cleared on a window change once refresh() reports it is
     * gone.
     */
    public final NodeHolder scrollTracker = new NodeHolder();
    private final PackageWatcher packageWatcher = new PackageWatcher();
    /**
     * Registered in reloadSettings and removed in onDestroy, both only on devices with a phone
     * radio.
     */
    private final PhoneCallListener phoneListener = new PhoneCallListener();

    /**
     * Reloads settings, root state, key names and rebuilds both overlays. If the JSON fails to
     * parse, settings becomes null. Reads instance.settings, so instance must be set first.
     */
    private void reloadSettings() {
        // The preferences name is the package name followed by a decoded suffix.
        settings = JsonUtils.fromJson(JsonUtils.getPreferencesJson(this, getPackageName() + Base64Codec.decodeBase64("X3ByZWZlcmVuY2Vz")), LauncherSettings.class);
        RootAccess.init();
        keyNames = KeymapDao.getKeyNames();
        navigationController.dismiss();
        // A throwaway LinearLayout is passed as parent with attachToRoot false so the layout's
        // root params are resolved without attaching it anywhere.
        navigationController.rootView = (ViewGroup) LayoutInflater.from(App.getContext()).inflate(R.layout.navigation, new LinearLayout(App.getContext()), false);
        navigationController.viewPager = (ViewPager) navigationController.rootView.findViewById(R.id.viewpager);
        navigationController.viewPager.setClipToPadding(false);
        // Keeps every page alive, so setCurrentItem can jump to any press count without rebuilding
        // pages.
        navigationController.viewPager.setOffscreenPageLimit(Integer.MAX_VALUE);
        navigationController.drawerLayout = (VerticalDrawerLayout) navigationController.rootView.findViewById(R.id.drawer_layout);
        // A transparent scrim leaves the screen behind the drawer undimmed.
        navigationController.drawerLayout.setScrimColor(Color.TRANSPARENT);
        navigationController.drawerLayout.setDrawerListener(new DrawerStateListener(navigationController));
        // Overlay views are recreated so they pick up the newly loaded settings.
        overlayController.dismiss(true);
        overlayController.touchView = new View(App.getContext());
        overlayController.touchView.setOnTouchListener(new OverlayTouchListener(overlayController));
        // instance is this service, so instance.settings is the value just parsed above.
        overlayController.highlightView = new HighlightView(App.getContext(), instance.settings);
        overlayController.focusView = new FocusNavigationView(App.getContext(), instance.settings);
        // If listen throws, the exception is dropped and inCall stays false, so keys are still
        // handled during calls.
        if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            try {
                ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected boolean onKeyEvent(final KeyEvent event) {
        // When disabled or paused, the else branch cancels timers and ends any sequence, and every
        // key goes to the system.
        if (AppPreferences.isEnabled() && !LicenseState.isPaused()) {
            // With calling set, keys during a call pass straight to the system and no sequence
            // state changes.
            if (settings.calling && inCall) return false;
            // Every key-down that reaches here closes the accessibility overlay, whether or not
            // the key is mapped.
            if (event.getAction() == KeyEvent.ACTION_DOWN) overlayController.dismiss(false);
            // While the key-add dialog is open, both down and up are consumed. On release the key
            // code is stored as the decor view's tag before the dialog is dismissed.
            if (DialogHelper.isKeyAddDialogShowing()) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    DialogHelper.getKeyAddDialog().getWindow().getDecorView().setTag(event.getKeyCode());
                    DialogHelper.getKeyAddDialog().dismiss();
                }
                return true;
            }
            // Unmapped keys fall through to return false and reach the system untouched.
            if (keyNames.get(event.getKeyCode()) != null) {
                Profile profile;
                // Local copy, so a lock-screen or keyboard override lasts for this event only and
                // leaves the field alone.
                boolean holdEnabled = this.holdEnabled;
                Toggle lockScreenToggle = ActivityState.getToggles().get(SystemValues.lockScreenValue);
                Toggle keyboardToggle = ActivityState.getToggles().get(SystemValues.keyboardValue);
                // The lock-screen toggle wins while the keyguard restricts input; otherwise the
                // keyboard toggle applies only with root available. When neither applies, both are
                // cleared and the field value and currentProfile are used.
                if (lockScreenToggle != null && ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
                    holdEnabled = lockScreenToggle.isEnabled();
                    keyboardToggle = null;
                } else if (keyboardToggle != null && RootAccess.isAvailable()) {
                    holdEnabled = keyboardToggle.isEnabled();
                    lockScreenToggle = null;
                } else {
                    keyboardToggle = null;
                    lockScreenToggle = null;
                }
                // When interception is off, the else branch still vibrates and tracks pressedKeys
                // but returns false for every action.
                if (holdEnabled) {
                    // A lock-screen toggle without a profile falls back to the default toggle's
                    // profile, while a keyboard toggle without one falls back to currentProfile.
                    if (lockScreenToggle != null)
                        profile = lockScreenToggle.profile == null ? ActivityState.getToggles().get(SystemValues.defaultValue).profile : lockScreenToggle.profile;
                    else if (keyboardToggle != null)
                        profile = keyboardToggle.profile == null ? currentProfile : keyboardToggle.profile;
                    else profile = currentProfile;
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            // Keys the profile lists in disabledKeyCodes, or any key while keyState.active
                            // is set, go to the system. They are recorded so the matching key-up
                            // is also passed on and down/up pairs stay balanced.
                            if (keyState.active || profile.disabledKeyCodes.contains(event.getKeyCode())) {
                                pressedKeys.add(event.getKeyCode());
                                return false;
                            }
                            // Vibration runs from key-down until stopVibration on key-up.
                            startVibration();
                            // This down is consumed, so any stale record is dropped and the
                            // matching up is consumed too.
                            pressedKeys.remove(event.getKeyCode());
                            // A profile with no entries consumes the key but resets instead of
                            // running anything.
                            if (profile.entriesByCode == null) {
                                handler.removeCallbacksAndMessages(null);
                                endKeySequence();
                                return true;
                            }
                            // A different key starts a new sequence: the old key's pending timer
                            // is dropped without running and pressCount stays 0.
                            if (lastKeyCode != event.getKeyCode()) {
                                // A focus key-down during a camera sequence is consumed without
                                // breaking the sequence.
                                if (lastKeyCode == KeyEvent.KEYCODE_CAMERA && event.getKeyCode() == KeyEvent.KEYCODE_FOCUS)
                                    return true;
                                handler.removeCallbacksAndMessages(null);
                                endKeySequence();
                                int keyCode = event.getKeyCode();
                                // endKeySequence just above may have posted a HideRunnable;
                                // clearing the drawer handler cancels it so the drawer stays up
                                // for the new key.
                                navigationController.handler.removeCallbacksAndMessages(null);
                                SparseArray<KeymapRow> rows = profile.entriesByCode.get(keyCode);
                                // The drawer is shown only on the first press of a key that has
                                // rows and is not in navigationDisabledKeyCodes. Later presses only
                                // move the page.
                                if (instance.settings.navigation && navigationController.rootView != null && rows != null && !profile.navigationDisabledKeyCodes.contains(keyCode)) {
                                    // Without overlay permission the system permission screen is
                                    // opened instead of showing the drawer.
                                    if (!PermissionChecker.canDrawOverlays(App.getContext())) {
                                        IntentLauncher.startActionForPackage(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    } else {
                                        // The adapter is rebuilt with this key's rows, and the
                                        // titles show the profile and key name.
                                        navigationController.viewPager.setAdapter(new NavigationPagerAdapter(App.getContext(), rows, instance.settings));
                                        ((TextView) navigationController.rootView.findViewById(R.id.navigation_name_top)).setText(profile.name);
                                        ((TextView) navigationController.rootView.findViewById(R.id.navigation_function_top)).setText(instance.keyNames.get(keyCode));
                                        ((TextView) navigationController.rootView.findViewById(R.id.navigation_name_bottom)).setText(profile.name);
                                        ((TextView) navigationController.rootView.findViewById(R.id.navigation_function_bottom)).setText(instance.keyNames.get(keyCode));
                                        // A drawer already attached to the window is only opened
                                        // on the configured gravity; otherwise it is styled and
                                        // added.
                                        if (navigationController.rootView.getParent() != null) {
                                            navigationController.drawerLayout.openDrawer(instance.settings.getGravity());
                                        } else {
                                            ((TextView) navigationController.rootView.findViewById(R.id.navigation_name_top)).setTextColor(instance.settings.navigationTitleFontColor);
                                            ((TextView) navigationController.rootView.findViewById(R.id.navigation_function_top)).setTextColor(instance.settings.navigationTitleFontColor);
                                            ((TextView) navigationController.rootView.findViewById(R.id.navigation_name_bottom)).setTextColor(instance.settings.navigationTitleFontColor);
                                            ((TextView) navigationController.rootView.findViewById(R.id.navigation_function_bottom)).setTextColor(instance.settings.navigationTitleFontColor);
                                            // The top and bottom title rows are mutually
                                            // exclusive, chosen by isAlignedBottom.
                                            navigationController.rootView.findViewById(R.id.navigation_name_top).setVisibility(instance.settings.isAlignedBottom() ? View.VISIBLE : View.GONE);
                                            navigationController.rootView.findViewById(R.id.navigation_function_top).setVisibility(instance.settings.isAlignedBottom() ? View.VISIBLE : View.GONE);
                                            navigationController.rootView.findViewById(R.id.navigation_name_bottom).setVisibility(!instance.settings.isAlignedBottom() ? View.VISIBLE : View.GONE);
                                            navigationController.rootView.findViewById(R.id.navigation_function_bottom).setVisibility(instance.settings.isAlignedBottom() ? View.GONE : View.VISIBLE);
                                            navigationController.rootView.findViewById(R.id.navigation_title_layout_top).setBackgroundColor(instance.settings.navigationTitleBgColor);
                                            navigationController.rootView.findViewById(R.id.navigation_title_layout_bottom).setBackgroundColor(instance.settings.navigationTitleBgColor);
                                            // The shadows take the alpha of the title background
                                            // color.
                                            navigationController.rootView.findViewById(R.id.navigation_shadow_top).getBackground().setAlpha(Color.alpha(instance.settings.navigationTitleBgColor));
                                            navigationController.rootView.findViewById(R.id.navigation_shadow_bottom).getBackground().setAlpha(Color.alpha(instance.settings.navigationTitleBgColor));
                                            navigationController.viewPager.setBackgroundColor(instance.settings.navigationBgColor);
                                            // Layout params are recomputed before addView, and
                                            // PostShowRunnable is posted so it runs after the view
                                            // has been added.
                                            navigationController.updateLayoutParams();
                                            navigationController.windowManager.addView(navigationController.rootView, navigationController.layoutParams);
                                            navigationController.handler.post(new PostShowRunnable(navigationController));
                                        }
                                    }
                                }
                            } else {
                                // A repeat press cancels the short-press timer from the previous
                                // release, so that action never runs and the count advances.
                                handler.removeCallbacksAndMessages(null);
                                pressCount++;
                                // Only the first press is allowed unconditionally. When
                                // LauncherKeys.requestPurchase(Catalog.PurchaseType.limit) returns
                                // false, a second or later press ends the sequence instead.
                                if (pressCount > 1 && !LauncherKeys.requestPurchase(Catalog.PurchaseType.limit)) {
                                    endKeySequence();
                                    return true;
                                }
                            }
                            // The page follows pressCount: the first press shows page 0, the
                            // second page 1.
                            if (instance.settings.navigation && navigationController.rootView != null)
                                navigationController.viewPager.setCurrentItem(instance.pressCount);
                            // A key with no rows ends the sequence at once; lastKeyCode is set
                            // only after this check, so such a key never starts a sequence.
                            if (profile.entriesByCode.get(event.getKeyCode()) == null) {
                                endKeySequence();
                                return true;
                            }
                            lastKeyCode = event.getKeyCode();
                            // Long-press actions are keyed by 0x1000 << press count
                            if ((AppPreferences.getPattern() & (0x1000 << pressCount)) == 0)
                                return true;
                            // The effectively final copy lets the anonymous runnable use the
                            // chosen profile.
                            final Profile captured = profile;
                            // Long-press timer. It reads pressCount when it runs, not when it is
                            // posted. Any later down or up on this key calls
                            // handler.removeCallbacksAndMessages first, so a release before
                            // timeoutLongClick cancels it.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The timer runs the long entry for the pressCount read at run
                                    // time, reports 0x1000, then ends the sequence even when no
                                    // entry exists. If the key is still held, lastKeyCode is then
                                    // 0, so its later key-up fails the match below and is consumed
                                    // with no action.
                                    if (captured.entriesByCode.get(event.getKeyCode()) != null)
                                        if (captured.entriesByCode.get(event.getKeyCode()).get(0x1000 << pressCount) != null) {
                                            captured.entriesByCode.get(event.getKeyCode()).get(0x1000 << pressCount).execute();
                                            navigationController.onActionExecuted(0x1000);
                                        }
                                    endKeySequence();
                                }
                            }, settings.timeoutLongClick);
                            return true;
                        case KeyEvent.ACTION_UP:
                            // Cancels the vibration started on key-down.
                            stopVibration();
                            // An up whose down went to the system goes to the system as well.
                            if (pressedKeys.contains(event.getKeyCode())) {
                                pressedKeys.remove(event.getKeyCode());
                                return false;
                            }
                            if (profile.entriesByCode == null) {
                                handler.removeCallbacksAndMessages(null);
                                endKeySequence();
                                return true;
                            }
                            // Only an up of the sequence key can run a short action. Any other up,
                            // including one after a long-press timer ended the sequence, is
                            // consumed and does nothing.
                            if (lastKeyCode == event.getKeyCode()) {
                                handler.removeCallbacksAndMessages(null);
                                if (profile.entriesByCode.get(event.getKeyCode()) == null) {
                                    endKeySequence();
                                    return true;
                                }
                                // Look for an action bound to a further press of the same key
                                boolean state = false;
                                // Scans later counts while their pattern bit 0x0001 << i is set
                                // and stops at the first clear bit. Example: pressCount 0 with bit
                                // 0x0002 set and 0x0004 clear checks only i = 1, for short entry
                                // 0x0002 or long entry 0x2000.
                                for (int i = pressCount + 1; ; i++) {
                                    if ((AppPreferences.getPattern() & (0x0001 << i)) == 0)
                                        break;
                                    if (profile.entriesByCode.get(event.getKeyCode()).get(0x0001 << i) != null || profile.entriesByCode.get(event.getKeyCode()).get(0x1000 << i) != null) {
                                        state = true;
                                        break;
                                    }
                                }
                                // With no entry at any later enabled count, the short action at
                                // this count runs now, without waiting.
                                if (!state) {
                                    if (profile.entriesByCode.get(event.getKeyCode()).get(0x0001 << pressCount) != null) {
                                        profile.entriesByCode.get(event.getKeyCode()).get(0x0001 << pressCount).execute();
                                        navigationController.onActionExecuted(0x0001);
                                    }
                                    endKeySequence();
                                    return true;
                                }
                                // The effectively final copy lets the anonymous runnable use the
                                // chosen profile.
                                final Profile releasedProfile = profile;
                                // A further press could still match, so the short-press action
                                // waits for timeoutClick. The next key-down removes this
                                // callback and the sequence continues, so the action only runs if
                                // no further press comes in time.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (releasedProfile.entriesByCode.get(event.getKeyCode()) != null)
                                            if (releasedProfile.entriesByCode.get(event.getKeyCode()).get(0x0001 << pressCount) != null) {
                                                releasedProfile.entriesByCode.get(event.getKeyCode()).get(0x0001 << pressCount).execute();
                                                navigationController.onActionExecuted(0x0001);
                                            }
                                        endKeySequence();
                                    }
                                }, settings.timeoutClick);
                            }
                            return true;
                        // Other actions, such as ACTION_MULTIPLE, pass through to the system.
                        default:
                            return false;
                    }
                } else {
                    // Interception off: the key always reaches the system, and pressedKeys records
                    // the down and clears it on the up.
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            startVibration();
                            pressedKeys.add(event.getKeyCode());
                            return false;
                        case KeyEvent.ACTION_UP:
                            stopVibration();
                            pressedKeys.remove(event.getKeyCode());
                            return false;
                        default:
                            return false;
                    }
                }
            }
        } else {
            // Disabled or paused: any pending timer is dropped without running and the sequence
            // state is reset.
            handler.removeCallbacksAndMessages(null);
            endKeySequence();
        }
        return false;
    }

    /**
     * The 10-second duration is a cap; stopVibration cancels it on key-up, so the buzz lasts as
     * long as the key is held.
     */
    private void startVibration() {
        if (settings.vibration) vibrator.vibrate(10000L);
    }

    private void stopVibration() {
        if (settings.vibration) vibrator.cancel();
    }

    /**
     * Resets the sequence but leaves pending timers alone, so callers clear handler first; the
     * timer runnables call it after they run. The hide is posted only while the drawer is attached
     * and waits navigationDelayClose, so a press on a new key in that window cancels it.
     */
    public void endKeySequence() {
        if (navigationController.rootView.getParent() != null)
            navigationController.handler.postDelayed(new HideRunnable(navigationController), instance.settings.navigationDelayClose);
        pressCount = 0;
        lastKeyCode = 0;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Other event types are ignored.
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                lastEventSource = event.getSource();
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                // Events without a package or class name change nothing.
                if (event.getPackageName() != null && event.getClassName() != null) {
                    if (scrollTracker.node != null && !scrollTracker.node.refresh()) {
                        scrollTracker.node = null;
                    }
                    try {
                        // Windows from the settings package are recorded under a fixed activity
                        // class rather than the event's class.
                        ComponentName cn = new ComponentName(event.getPackageName().toString(), event.getPackageName().toString().equals(SystemValues.settingsPackage) ? SystemValues.settingsActivityClass : event.getClassName().toString());
                        // Windows that are not activities throw NameNotFoundException, and the
                        // break skips the profile, history and notification updates.
                        getPackageManager().getActivityInfo(cn, 0);
                        lastActivity = cn;
                        // Packages without their own toggle use the default toggle.
                        Toggle toggle = ActivityState.getToggles().get(ActivityState.getToggles().containsKey(event.getPackageName().toString()) ? event.getPackageName().toString() : SystemValues.defaultValue);
                        holdEnabled = toggle.isEnabled();
                        currentProfile = toggle.profile == null ? ActivityState.getToggles().get(SystemValues.defaultValue).profile : toggle.profile;
                    } catch (PackageManager.NameNotFoundException ignored) {
                        break;
                    }
                    // stepsBack > 0 means the user is stepping back through the history. If the new
                    // activity is the one at that position, the stack is kept. Otherwise, entries
                    // above stepsBack are dropped and the activity moves to the end; remove-then-add
                    // keeps it listed only once.
                    if (backStack.stepsBack == 0 || !backStack.components.get(backStack.components.size() - 1 - backStack.stepsBack).equals(lastActivity)) {
                        while (backStack.stepsBack != 0) {
                            backStack.components.remove(backStack.components.size() - 1);
                            backStack.stepsBack--;
                        }
                        backStack.components.remove(lastActivity);
                        backStack.components.add(lastActivity);
                    }
                    // Refreshed after every activity change that resolved.
                    NotificationHelper.showNotification(this);
                }
                break;
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                // Only scrollable sources replace the tracked node.
                AccessibilityNodeInfo source = event.getSource();
                if (source != null && source.isScrollable()) {
                    scrollTracker.node = source;
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // An attached drawer is relaid out and its pages redrawn. ConfigRunnable is posted only
        // when no key sequence is running.
        if (navigationController.rootView.getParent() != null) {
            navigationController.updateLayoutParams();
            navigationController.viewPager.getAdapter().notifyDataSetChanged();
            navigationController.windowManager.updateViewLayout(navigationController.rootView, navigationController.layoutParams);
            if (instance.lastKeyCode == 0)
                navigationController.handler.post(new ConfigRunnable(navigationController));
        }
        // A shown overlay is closed and relaid out 100 ms later.
        if (overlayController.touchView.getParent() != null) {
            overlayController.dismiss(false);
            overlayController.handler.postDelayed(new RelayoutRunnable(overlayController), 100L);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before reloadSettings(), which reads instance.settings.
        instance = this;
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        reloadSettings();
        // Registered only here and unregistered in onDestroy; reloadSettings does not register
        // them, so a restart does not register them twice.
        registerReceiver(screenOffSoundPlayer.screenReceiver, screenOffSoundPlayer.screenFilter);
        registerReceiver(packageWatcher.packageReceiver, packageWatcher.packageFilter);
        NotificationHelper.showNotification(this);
        // Opens the overlay permission screen when the navigation drawer is on but cannot be
        // drawn.
        if (settings.navigation && !PermissionChecker.canDrawOverlays(this))
            IntentLauncher.startActionForPackage(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenOffSoundPlayer.screenReceiver);
        unregisterReceiver(packageWatcher.packageReceiver);
        NotificationHelper.cancelNotification(this);
        // The orientation overlay is removed only while it is attached.
        if (orientationOverlay.view.getParent() != null)
            orientationOverlay.windowManager.removeView(orientationOverlay.view);
        navigationController.dismiss();
        overlayController.dismiss(true);
        currentProfile = null;
        // Mirrors the registration in reloadSettings(): the listener is removed only on devices with a
        // phone radio.
        if (((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            try {
                ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    @SuppressLint("InlinedApi")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a restart request, reloadSettings() reloads settings and views but not the profile, so the
        // toggle and profile for the last activity are recomputed here.
        if (intent != null && intent.getBooleanExtra(AppConstants.extraStartFlag, false) && lastActivity != null) {
            // Read before reloading, so the permission prompt appears only when navigation has
            // just been switched on.
            boolean navigationWasShown = settings.navigation;
            reloadSettings();
            Toggle toggle = ActivityState.getToggles().get(ActivityState.getToggles().containsKey(lastActivity.getPackageName()) ? lastActivity.getPackageName() : SystemValues.defaultValue);
            holdEnabled = toggle.isEnabled();
            currentProfile = toggle.profile == null ? ActivityState.getToggles().get(SystemValues.defaultValue).profile : toggle.profile;
            NotificationHelper.showNotification(this);
            if (settings.navigation && !navigationWasShown && !PermissionChecker.canDrawOverlays(this))
                IntentLauncher.startActionForPackage(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        }
        // Every start request, restart or not, is passed on to the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * OFFHOOK sets inCall and IDLE clears it; RINGING leaves it unchanged, so keys are still
     * intercepted while a call rings.
     */
    private final class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    inCall = true;
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    inCall = false;
                    break;
            }
        }
    }

}
