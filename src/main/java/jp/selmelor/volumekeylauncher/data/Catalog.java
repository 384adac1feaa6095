/*
 * Static lookup tables that turn launcher choices into resource ids. Key codes map to label
 * strings. Action categories map to title, summary and icon triples. Within each category, the
 * selectable actions map to a label and an icon. The maps are LinkedHashMaps filled in instance
 * initialisers when the class loads, so iteration follows insertion order. Device checks (brand,
 * root, flash, API level) are evaluated once and stay fixed for the process. Each action map is
 * keyed by a string: an enum name, the decimal form of a platform constant, or a command string
 * from SystemValues.
 */
package jp.selmelor.volumekeylauncher.data;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.selmelor.base.data.Defaults;
import jp.selmelor.base.root.RootAccess;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.dialog.FlashlightController;

/**
 * Holds only static final tables; the map references cannot be reassigned, but the maps themselves
 * are ordinary mutable LinkedHashMap subclasses.
 */
public final class Catalog {

    /**
     * Declared in the same order categoryItems inserts them, so iterating that map follows this
     * order; SHORTCUT and ROOT may be missing from the map because of device checks made at class
     * load.
     */
    public enum Category {
        NONE, APP, SHORTCUT, ASSIST, MANAGEMENT, ACTION, SYSTEM, SCREEN, INPUT, ROOT
    }

    /**
     * In this class its names become managementItems keys through toString(), which for an enum
     * returns the constant name, e.g. TASKKILL gives "TASKKILL".
     */
    public enum ManagementAction {
        INFORMATION, UNINSTALL, PREVIOUS, NEXT, TASKKILL
    }

    /**
     * Names become systemItems keys; FLASHLIGHT is always declared, but its map entry exists only
     * where FlashlightController.hasFlash() returned true at class load.
     */
    public enum SystemAction {
        VOLUME, SLEEP, WIFI, BLUETOOTH, PORTRAIT, FLASHLIGHT
    }

    /**
     * Only two screen actions are enum-keyed; the other screenItems entries use numeric string
     * keys, so both key styles share that one map.
     */
    public enum ScreenAction {
        SCREENSHOT, TOUCHPAD
    }

    /**
     * Declaration order differs from inputItems insertion order: the map puts CURSOR_START_LINE
     * before CURSOR_END, so iterating the map does not follow this enum.
     */
    public enum InputAction {
        COPY, COPY_LINE, CUT, CUT_LINE, PASTE, SELECT, SELECT_LINE, DELETE, DELETE_LINE, CURSOR_START, CURSOR_END, CURSOR_START_LINE, CURSOR_END_LINE
    }

    /**
     * Constant names are lowercase, so name() and toString() yield these exact lowercase strings;
     * all has no entry in purchaseItems.
     */
    public enum PurchaseType  {
        all, action, limit, wakeup, adsense
    }

    /**
     * Maps a KeyEvent key code to the string resource for its label. SparseIntArray.get returns 0
     * for a code not listed here, e.g. KEYCODE_POWER, so callers must treat 0 as missing or pass
     * their own default. The double-brace form builds an anonymous subclass whose initialiser runs
     * these puts once.
     */
    public final static SparseIntArray keycodeNames = new SparseIntArray() {
        {
            put(KeyEvent.KEYCODE_VOLUME_UP, R.string.KEYCODE_VOLUME_UP);
            put(KeyEvent.KEYCODE_VOLUME_DOWN, R.string.KEYCODE_VOLUME_DOWN);
            put(KeyEvent.KEYCODE_BACK, R.string.KEYCODE_BACK);
            put(KeyEvent.KEYCODE_HOME, R.string.KEYCODE_HOME);
            put(KeyEvent.KEYCODE_MENU, R.string.KEYCODE_MENU);
            put(KeyEvent.KEYCODE_APP_SWITCH, R.string.KEYCODE_APP_SWITCH);
            put(KeyEvent.KEYCODE_CAMERA, R.string.KEYCODE_CAMERA);
            put(KeyEvent.KEYCODE_FOCUS, R.string.KEYCODE_FOCUS);
            put(KeyEvent.KEYCODE_SEARCH, R.string.KEYCODE_SEARCH);
        }
    };

    /**
     * Each value is a three-element array in fixed order: title string id, summary string id,
     * drawable id. The action maps below hold two elements (label, icon), so index 2 exists only
     * here and in purchaseItems.
     */
    public final static Map<Category, Integer[]> categoryItems = new LinkedHashMap<Category, Integer[]>() {
        {
            put(Category.NONE, new Integer[] {
                    R.string.CATEGORY_NONE,
                    R.string.CATEGORY_NONE_SUMMARY,
                    R.drawable.ic_menu_block
            });
            put(Category.APP, new Integer[]{
                    R.string.CATEGORY_APP,
                    R.string.CATEGORY_APP_SUMMARY,
                    R.drawable.ic_apps_white
            });
            // SHORTCUT is left out when Build.BRAND exactly equals Defaults.noShortcutBrand
            // (String.equals is case-sensitive); the check runs once when Catalog loads.
            if (!Defaults.noShortcutBrand.equals(Build.BRAND)) {
                put(Category.SHORTCUT, new Integer[] {
                        R.string.CATEGORY_SHORTCUT,
                        R.string.CATEGORY_SHORTCUT_SUMMARY,
                        R.drawable.ic_open_in_new_white
                });
            }
            put(Category.ASSIST, new Integer[] {
                    R.string.CATEGORY_ASSIST,
                    R.string.CATEGORY_ASSIST_SUMMARY,
                    R.drawable.ic_action_assist
            });
            put(Category.MANAGEMENT, new Integer[] {
                    R.string.CATEGORY_MANAGEMENT,
                    R.string.CATEGORY_MANAGEMENT_SUMMARY,
                    R.drawable.ic_build_white
            });
            put(Category.ACTION, new Integer[] {
                    R.string.CATEGORY_ACTION,
                    R.string.CATEGORY_ACTION_SUMMARY,
                    R.drawable.ic_adjust_white
            });
            put(Category.SYSTEM, new Integer[] {
                    R.string.CATEGORY_SYSTEM,
                    R.string.CATEGORY_SYSTEM_SUMMARY,
                    R.drawable.ic_settings_white
            });
            put(Category.SCREEN, new Integer[] {
                    R.string.CATEGORY_SCREEN,
                    R.string.CATEGORY_SCREEN_SUMMARY,
                    R.drawable.ic_screen_rotation_white
            });
            put(Category.INPUT, new Integer[] {
                    R.string.CATEGORY_INPUT,
                    R.string.CATEGORY_INPUT_SUMMARY,
                    R.drawable.ic_keyboard_white
            });
            // The ROOT category appears only if RootAccess.isAvailable() was true at class load; a
            // later change in root access does not update this map.
            if (RootAccess.isAvailable()) {
                put(Category.ROOT, new Integer[]{
                        R.string.CATEGORY_ROOT,
                        R.string.CATEGORY_ROOT_SUMMARY,
                        R.drawable.ic_root
                });
            }
        }
    };

    /**
     * Keys are ManagementAction names, so a lookup must use the same string form, e.g.
     * ManagementAction.NEXT.toString() is "NEXT"; a differently cased string finds nothing.
     */
    public final static Map<String, Integer[]> managementItems = new LinkedHashMap<String, Integer[]>() {
        {
            put(ManagementAction.INFORMATION.toString(), new Integer[] {
                    R.string.MANAGEMENT_INFORMATION,
                    R.drawable.ic_info_outline_white
            });
            put(ManagementAction.UNINSTALL.toString(), new Integer[] {
                    R.string.MANAGEMENT_UNINSTALL,
                    R.drawable.ic_delete_white
            });
            put(ManagementAction.PREVIOUS.toString(), new Integer[] {
                    R.string.MANAGEMENT_PREVIOUS,
                    R.drawable.ic_keyboard_arrow_left_white
            });
            put(ManagementAction.NEXT.toString(), new Integer[] {
                    R.string.MANAGEMENT_NEXT,
                    R.drawable.ic_keyboard_arrow_right_white
            });
            put(ManagementAction.TASKKILL.toString(), new Integer[] {
                    R.string.MANAGEMENT_TASKKILL,
                    R.drawable.ic_clear_white
            });
        }
    };

    /**
     * The suppression silences the lint warning for GLOBAL_ACTION constants newer than the minimum
     * API. Being compile-time int constants, they are inlined, so referencing them does not fail
     * at run time on older devices. Keys are their decimal strings, e.g. GLOBAL_ACTION_BACK is 1,
     * giving "1".
     */
    @SuppressLint("InlinedApi")
    public final static Map<String, Integer[]> actionItems = new LinkedHashMap<String, Integer[]>() {
        {
            put(Integer.toString(GLOBAL_ACTION_BACK), new Integer[] {
                    R.string.ACTION_BACK,
                    R.drawable.ic_action_back
            });
            put(Integer.toString(GLOBAL_ACTION_HOME), new Integer[] {
                    R.string.ACTION_HOME,
                    R.drawable.ic_action_home
            });
            put(Integer.toString(GLOBAL_ACTION_RECENTS), new Integer[] {
                    R.string.ACTION_RECENTS,
                    R.drawable.ic_action_recent
            });
            put(Integer.toString(GLOBAL_ACTION_NOTIFICATIONS), new Integer[] {
                    R.string.ACTION_NOTIFICATIONS,
                    R.drawable.ic_action_notifications
            });
            put(Integer.toString(GLOBAL_ACTION_QUICK_SETTINGS), new Integer[] {
                    R.string.ACTION_QUICK_SETTINGS,
                    R.drawable.ic_tune_white
            });
            // Literal key added on every API level, unlike the power-dialog entry below; it reuses
            // the quick-settings icon with its own label.
            put(Integer.toString(10), new Integer[] {
                    R.string.ACTION_QUICK_SETTINGS_2,
                    R.drawable.ic_tune_white
            });
            // The power dialog entry exists only on Lollipop and later; on older devices the key
            // is absent, so get returns null for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                put(Integer.toString(GLOBAL_ACTION_POWER_DIALOG), new Integer[] {
                        R.string.ACTION_POWER_DIALOG,
                        R.drawable.ic_power_settings_new_white
                });
            }
        }
    };

    /**
     * Same two-element label and icon layout as managementItems, keyed by SystemAction names.
     */
    public final static Map<String, Integer[]> systemItems = new LinkedHashMap<String, Integer[]>() {
        {
            put(SystemAction.VOLUME.toString(), new Integer[] {
                    R.string.SYSTEM_VOLUME,
                    R.drawable.ic_volume_up_white
            });
            put(SystemAction.SLEEP.toString(), new Integer[] {
                    R.string.SYSTEM_SLEEP,
                    R.drawable.ic_screen_lock_portrait_white
            });
            put(SystemAction.WIFI.toString(), new Integer[]{
                    R.string.SYSTEM_WIFI,
                    R.drawable.ic_wifi_white
            });
            put(SystemAction.BLUETOOTH.toString(), new Integer[] {
                    R.string.SYSTEM_BLUETOOTH,
                    R.drawable.ic_bluetooth_white
            });
            put(SystemAction.PORTRAIT.toString(), new Integer[] {
                    R.string.SYSTEM_PORTRAIT,
                    R.drawable.ic_screen_lock_rotation_white
            });
            // hasFlash() is called once while the class initialises, so a later change in its
            // answer does not add or remove this entry.
            if (FlashlightController.hasFlash()) {
                put(SystemAction.FLASHLIGHT.toString(), new Integer[]{
                        R.string.SYSTEM_FLASHLIGHT,
                        R.drawable.ic_flashlight_white
                });
            }
        }
    };

    /**
     * Mixes three key sources in one string keyspace. Decimal ActivityInfo orientation constants
     * appear, e.g. SCREEN_ORIENTATION_LANDSCAPE is 0, giving "0". Decimal AccessibilityNodeInfo
     * action ids appear, e.g. ACTION_SCROLL_FORWARD is 4096, giving "4096". ScreenAction names are
     * the third source. A put with a key already present replaces that value but keeps the first
     * position, so a new numeric key must not equal an existing one.
     */
    @SuppressLint("InlinedApi")
    public final static Map<String, Integer[]> screenItems = new LinkedHashMap<String, Integer[]>() {
        {
            put(Integer.toString(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), new Integer[] {
                    R.string.SCREEN_PORTRAIT,
                    R.drawable.ic_phone_android_white
            });
            put(Integer.toString(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT), new Integer[] {
                    R.string.SCREEN_REVERSE_PORTRAIT,
                    R.drawable.ic_phone_android_reverse_white
            });
            put(Integer.toString(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), new Integer[] {
                    R.string.SCREEN_LANDSCAPE,
                    R.drawable.ic_screen_rotation_white
            });
            put(Integer.toString(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE), new Integer[] {
                    R.string.SCREEN_REVERSE_LANDSCAPE,
                    R.drawable.ic_screen_rotation_reverse_white
            });
            // Added only from KitKat on; its literal key must stay distinct from the other numeric
            // keys in this map.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                put(Integer.toString(4), new Integer[] {
                        R.string.SCREEN_FULLSCREEN,
                        R.drawable.ic_fullscreen_white
                });
            }
            put(Integer.toString(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD), new Integer[] {
                    R.string.SCREEN_SCROLL_UP,
                    R.drawable.ic_expand_less_white
            });
            put(Integer.toString(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD), new Integer[] {
                    R.string.SCREEN_SCROLL_DOWN,
                    R.drawable.ic_expand_more_white
            });
            // The screenshot entry exists only on Lollipop and later, while TOUCHPAD below is
            // always present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                put(ScreenAction.SCREENSHOT.toString(), new Integer[]{
                        R.string.SCREEN_SCREENSHOT,
                        R.drawable.ic_add_to_photos_white
                });
            }
            put(ScreenAction.TOUCHPAD.toString(), new Integer[] {
                    R.string.SCREEN_TOUCHPAD,
                    R.drawable.ic_aspect_ratio_white
            });
        }
    };

    /**
     * Keyed by InputAction names; several pairs share one icon (COPY and COPY_LINE, for example),
     * so the label id is what tells such entries apart.
     */
    public final static Map<String, Integer[]> inputItems = new LinkedHashMap<String, Integer[]>() {
        {
            put(InputAction.COPY.toString(), new Integer[] {
                    R.string.INPUT_COPY,
                    R.drawable.ic_content_copy_white
            });
            put(InputAction.COPY_LINE.toString(), new Integer[] {
                    R.string.INPUT_COPY_LINE,
                    R.drawable.ic_content_copy_white
            });
            put(InputAction.CUT.toString(), new Integer[] {
                    R.string.INPUT_CUT,
                    R.drawable.ic_content_cut_white
            });
            put(InputAction.CUT_LINE.toString(), new Integer[] {
                    R.string.INPUT_CUT_LINE,
                    R.drawable.ic_content_cut_white
            });
            put(InputAction.PASTE.toString(), new Integer[] {
                    R.string.INPUT_PASTE,
                    R.drawable.ic_content_paste_white
            });
            put(InputAction.SELECT.toString(), new Integer[] {
                    R.string.INPUT_SELECT,
                    R.drawable.ic_select_all_white
            });
            put(InputAction.SELECT_LINE.toString(), new Integer[] {
                    R.string.INPUT_SELECT_LINE,
                    R.drawable.ic_select_all_white
            });
            put(InputAction.DELETE.toString(), new Integer[] {
                    R.string.INPUT_DELETE,
                    R.drawable.ic_clear_white
            });
            put(InputAction.DELETE_LINE.toString(), new Integer[] {
                    R.string.INPUT_DELETE_LINE,
                    R.drawable.ic_clear_white
            });
            put(InputAction.CURSOR_START.toString(), new Integer[] {
                    R.string.INPUT_CURSOR_START,
                    R.drawable.ic_cursor_start_white
            });
            put(InputAction.CURSOR_START_LINE.toString(), new Integer[] {
                    R.string.INPUT_CURSOR_START_LINE,
                    R.drawable.ic_cursor_start_white
            });
            put(InputAction.CURSOR_END.toString(), new Integer[] {
                    R.string.INPUT_CURSOR_END,
                    R.drawable.ic_cursor_end_white
            });
            put(InputAction.CURSOR_END_LINE.toString(), new Integer[] {
                    R.string.INPUT_CURSOR_END_LINE,
                    R.drawable.ic_cursor_end_white
            });
        }
    };

    /**
     * Keys are command strings: SystemValues.inputKeyEventCommand followed by a key code, which
     * string concatenation renders in decimal, e.g. KEYCODE_POWER (26) appends "26". Unlike the
     * ROOT category in categoryItems, this map is filled whether or not RootAccess.isAvailable()
     * is true.
     */
    public final static Map<String, Integer[]> rootItems = new LinkedHashMap<String, Integer[]>() {
        {
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_POWER, new Integer[]{
                    R.string.ROOT_KEYCODE_POWER, R.drawable.ic_power_settings_new_white
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_MENU, new Integer[]{
                    R.string.ROOT_KEYCODE_MENU, R.drawable.abc_ic_menu_overflow_material
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_SEARCH, new Integer[]{
                    R.string.ROOT_KEYCODE_SEARCH, R.drawable.ic_search_white
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_CAMERA, new Integer[]{
                    R.string.ROOT_KEYCODE_CAMERA, R.drawable.ic_photo_camera_white
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_ASSIST, new Integer[]{
                    R.string.ROOT_KEYCODE_ASSIST, R.drawable.ic_action_assist
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_BRIGHTNESS_UP, new Integer[]{
                    R.string.ROOT_KEYCODE_BRIGHTNESS_UP, R.drawable.ic_brightness_high_white
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_BRIGHTNESS_DOWN, new Integer[]{
                    R.string.ROOT_KEYCODE_KEYCODE_BRIGHTNESS_DOWN, R.drawable.ic_brightness_medium_white
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_VOLUME_UP, new Integer[]{
                    R.string.ROOT_KEYCODE_VOLUME_UP, R.drawable.ic_volume_up_white
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_VOLUME_DOWN, new Integer[]{
                    R.string.ROOT_KEYCODE_VOLUME_DOWN, R.drawable.ic_volume_down_white
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_VOLUME_MUTE, new Integer[]{
                    R.string.ROOT_KEYCODE_VOLUME_MUTE, R.drawable.ic_volume_mute_white
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_PAGE_UP, new Integer[]{
                    R.string.ROOT_KEYCODE_PAGE_UP, R.drawable.ic_expand_less_white
            });
            put(SystemValues.inputKeyEventCommand + KeyEvent.KEYCODE_PAGE_DOWN, new Integer[]{
                    R.string.ROOT_KEYCODE_PAGE_DOWN, R.drawable.ic_expand_more_white
            });

            // These entries use whole SystemValues command strings as keys, so two constants with
            // equal text would collapse into one entry.
            put(SystemValues.rebootCommand, new Integer[] {
                    R.string.ROOT_REBOOT, R.drawable.ic_refresh_white
            });
            put(SystemValues.rebootBootloaderCommand, new Integer[] {
                    R.string.ROOT_REBOOT_BOOTLOADER, R.drawable.ic_settings_applications_white
            });
            put(SystemValues.rebootRecoveryCommand, new Integer[] {
                    R.string.ROOT_REBOOT_RECOVERY, R.drawable.ic_security_white
            });
            put(SystemValues.testSettingsCommand, new Integer[] {
                    R.string.ROOT_TEST_SETTINGS, R.drawable.ic_tune_white
            });
            // The only key not built from a SystemValues command; it is inserted last, so it
            // iterates after every command entry.
            put("", new Integer[]{
                    R.string.ROOT_CREATE, R.drawable.ic_create_white
            });
        }
    };

    /**
     * Three-element values like categoryItems (title, summary, icon). PurchaseType.all has no
     * entry, so get(PurchaseType.all) returns null.
     */
    public final static Map<PurchaseType, Integer[]> purchaseItems = new LinkedHashMap<PurchaseType, Integer[]>() {
        {
            // The summary id is picked once at class load from RootAccess.isAvailable(), so the
            // root or non-root wording is fixed for the process.
            put(PurchaseType.action, new Integer[]{
                    R.string.purchase_action,
                    RootAccess.isAvailable() ?
                            R.string.purchase_action_root_summary :
                            R.string.purchase_action_summary,
                    R.drawable.ic_add_box_white
            });
            put(PurchaseType.limit, new Integer[]{
                    R.string.purchase_limit,
                    R.string.purchase_limit_summary,
                    R.drawable.ic_check_box_white
            });
            put(PurchaseType.wakeup, new Integer[]{
                    R.string.purchase_wakeup,
                    R.string.purchase_wakeup_summary,
                    R.drawable.ic_phone_android_wakeup_white
            });
            put(PurchaseType.adsense, new Integer[] {
                    R.string.purchase_adsense,
                    R.string.purchase_adsense_summary,
                    R.drawable.ic_remove_circle_outline_white
            });
        }
    };
}
