/*
 * Models one row of a key mapping: which function a hardware key triggers, how that row looks on
 * screen, and how the function runs. functionType holds a Catalog.Category name and value holds
 * that category's payload. The payload is JSON for SHORTCUT, APP and ASSIST, a Catalog key or enum
 * name for most other categories, a number string for ACTION and some SCREEN rows, and a shell
 * command for ROOT. loadIcon, updateIconColor and updateSettingsButton draw the row into rootView,
 * and toString gives the label used both in the row and in toasts. execute dispatches the action,
 * reading shared state held in static fields of ExtendedAccessibilityService. Every method
 * switches on Catalog.Category.valueOf(functionType), so functionType must already hold a valid
 * category name, or valueOf throws.
 */
package jp.selmelor.volumekeylauncher.d.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.library.json.JsonUtils;
import jp.selmelor.volumekeylauncher.AdminActivity;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.ScreenshotActivity;
import jp.selmelor.volumekeylauncher.TouchpadSettingsActivity;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.dialog.ComponentState;
import jp.selmelor.volumekeylauncher.dialog.DialogHelper;
import jp.selmelor.volumekeylauncher.dialog.FlashToggleRunnable;
import jp.selmelor.volumekeylauncher.dialog.FlashlightController;
import jp.selmelor.volumekeylauncher.dialog.LauncherKeys;
import jp.selmelor.volumekeylauncher.dialog.NodeHolder;
import jp.selmelor.volumekeylauncher.dialog.TextEditor;
import jp.selmelor.volumekeylauncher.dialog.TorchModeCallback;
import jp.selmelor.volumekeylauncher.intent.IntentLauncher;
import jp.selmelor.volumekeylauncher.model.ComponentInfo;
import jp.selmelor.volumekeylauncher.model.NamedUri;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;
import jp.selmelor.volumekeylauncher.util.AccessibilityNodes;
import jp.selmelor.volumekeylauncher.util.CleanupTask;
import jp.selmelor.volumekeylauncher.util.DeviceAdminChecker;
import jp.selmelor.volumekeylauncher.util.MemoryCleaner;
import jp.selmelor.volumekeylauncher.util.NumberChecker;
import jp.selmelor.volumekeylauncher.util.ShellExecutor;

/**
 * Model class of keymap row.
 */
public final class KeymapRow {
    public Activity activity;
    /**
     * View holding this row's widgets. reset dereferences it without a check, while
     * updateIconColor and updateSettingsButton do nothing when it is null.
     */
    public ViewGroup rootView;

    public int keyCode;
    public int category;

    /**
     * 1: show a toast after the action
     */
    public int toastFlag = 0;
    // Name of a Catalog.Category
    public String functionType = Catalog.Category.NONE.toString();
    /**
     * Payload whose format depends on functionType. Examples are ComponentInfo JSON for APP and
     * ASSIST, NamedUri JSON for SHORTCUT, and a number string for ACTION. Because toString and
     * loadIcon parse it, it must match the current functionType.
     */
    public String value;

    /**
     * Only ever set back to 0 here, in reset.
     */
    private int state;
    /**
     * Icon used only by SHORTCUT rows, which loadIcon returns as is. reset sets it to null.
     */
    public Drawable icon;
    public byte[] iconBytes;
    public String summary;
    /**
     * Label for a ROOT row. When set, toString shows it instead of the catalog label or the raw
     * command.
     */
    public String customLabel;

    public long patternId;

    /**
     * Clears per-row options in every case and, when flag is true, also clears the function
     * itself. With flag false the function and value stay, but icon, iconBytes, toast flag and
     * custom label are dropped. The notification checkbox is unchecked in both cases.
     */
    public void reset(boolean flag) {
        state = 0;
        icon = null;
        iconBytes = null;
        toastFlag = 0;
        customLabel = null;
        ((CheckBox) rootView.findViewById(R.id.keymap_notification)).setChecked(false);

        // value and functionType are cleared before getFunctionLabel and toString run, so both
        // labels render the NONE state. toString returns CATEGORY_NONE for NONE without parsing
        // value, so the null value does no harm here.
        if (flag) {
            value = null;
            functionType = Catalog.Category.NONE.toString();
            summary = null;
            ((TextView) rootView.findViewById(R.id.keymap_summary)).setText(getFunctionLabel());
            ((TextView) rootView.findViewById(R.id.keymap_value)).setText(toString());
            rootView.findViewById(R.id.keymap_delete).setVisibility(View.GONE);
            rootView.findViewById(R.id.keymap_notification).setVisibility(View.GONE);
        }
        // The settings button is hidden in both cases, so a caller that keeps the function must
        // call updateSettingsButton again to show it.
        rootView.findViewById(R.id.keymap_settings).setVisibility(View.GONE);
        // Redraws the icon for the state left after reset. A SHORTCUT row reset with flag false
        // now gets a null icon from loadIcon, because the icon field was just cleared.
        updateIconColor();
    }

    /**
     * Only the exact value 1 enables toasts; 0, 2 or any other value leaves them off.
     */
    public boolean isToastEnabled() {
        return toastFlag == 1;
    }

    /**
     * Looks up the category's entry in Catalog.categoryItems and treats index 1 as a string
     * resource. It then formats that string into R.string.text_function.
     */
    public String getFunctionLabel() {
        return App.getContext().getString(R.string.text_function,
                App.getContext().getString(Catalog.categoryItems.get(Catalog.Category.valueOf(functionType))[1]));
    }

    /**
     * Shows loadIcon's result and then chooses whether to tint it with R.color.icon. NONE and
     * SHORTCUT icons are never tinted. APP and ASSIST icons are tinted only when they are the
     * missing-app placeholder. Every other category is tinted.
     */
    public void updateIconColor() {
        if (rootView != null) {
            Drawable smallIcon = loadIcon();
            ((ImageView) rootView.findViewById(R.id.keymap_icon)).setImageDrawable(smallIcon);

            // The early returns clear the tint; falling out of the switch applies it. The filter
            // must be reset either way, since the ImageView keeps any filter from an earlier
            // function.
            switch (Catalog.Category.valueOf(functionType)) {
                case NONE:
                case SHORTCUT:
                    ((ImageView) rootView.findViewById(R.id.keymap_icon)).setColorFilter(null);
                    return;

                case APP:
                case ASSIST:
                    // Only the placeholder of a missing app is tinted
                    if (!smallIcon.getConstantState()
                            .equals(App.getContext().getResources().getDrawable(R.drawable.ic_help_outline_white)
                                    .getConstantState())) {
                        ((ImageView) rootView.findViewById(R.id.keymap_icon)).setColorFilter(null);
                        return;
                    }
                    break;

                // MANAGEMENT, ACTION, SYSTEM, SCREEN, INPUT and ROOT all reach here, and their
                // catalog drawables get the tint.
                default:
                    break;
            }
            ((ImageView) rootView.findViewById(R.id.keymap_icon))
                    .setColorFilter(App.getContext().getResources().getColor(R.color.icon), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts from ic_menu_block, which is what NONE and any category without a case below return.
     * Catalog-backed categories use value as the map key and read index 1 of the entry as a
     * drawable resource.
     */
    public Drawable loadIcon() {
        Drawable smallIcon = App.getContext().getResources().getDrawable(R.drawable.ic_menu_block);
        switch (Catalog.Category.valueOf(functionType)) {
            case APP:
            case ASSIST:
                // For APP and ASSIST the icon comes from the installed activity named in the JSON.
                // If the package or activity is not installed, the help placeholder is used
                // instead, and updateIconColor recognises it by its ConstantState.
                ComponentInfo component = JsonUtils.fromJson(value, ComponentInfo.class);
                try {
                    ActivityInfo info = App.getContext().getPackageManager()
                            .getActivityInfo(new ComponentName(component.getPackageName(), component.getClassName()), 0);
                    smallIcon = info.loadIcon(App.getContext().getPackageManager());
                } catch (PackageManager.NameNotFoundException e) {
                    smallIcon = App.getContext().getResources().getDrawable(R.drawable.ic_help_outline_white);
                }
                break;

            // For catalog maps, index 1 of each entry is the drawable, while toString reads index
            // 0 as the label.
            case MANAGEMENT:
                smallIcon = App.getContext().getResources()
                        .getDrawable(Catalog.managementItems.get(value)[1]);
                break;

            case ACTION:
                smallIcon = App.getContext().getResources()
                        .getDrawable(Catalog.actionItems.get(value)[1]);
                break;

            case SYSTEM:
                smallIcon = App.getContext().getResources()
                        .getDrawable(Catalog.systemItems.get(value)[1]);
                break;

            case SCREEN:
                smallIcon = App.getContext().getResources()
                        .getDrawable(Catalog.screenItems.get(value)[1]);
                break;

            case INPUT:
                smallIcon = App.getContext().getResources()
                        .getDrawable(Catalog.inputItems.get(value)[1]);
                break;

            case ROOT:
                // A ROOT value may be any command rather than a catalog key. So membership is
                // checked first, and ic_create_white is the fallback icon for custom commands.
                if (Catalog.rootItems.containsKey(value)) {
                    smallIcon = App.getContext().getResources()
                            .getDrawable(Catalog.rootItems.get(value)[1]);
                } else {
                    smallIcon = App.getContext().getResources().getDrawable(R.drawable.ic_create_white);
                }
                break;

            case SHORTCUT:
                // May be null, for example after reset; updateIconColor then shows no image.
                smallIcon = icon;
                break;
        }
        return smallIcon;
    }

    /**
     * Only a SCREEN row whose value is the TOUCHPAD action gets a visible settings button. The
     * button's tag carries the Activity class to open, and is cleared to null whenever the button
     * is hidden.
     */
    public void updateSettingsButton() {
        if (rootView != null) {
            View button = rootView.findViewById(R.id.keymap_settings);
            Class<? extends Activity> targetActivity = null;
            switch (Catalog.Category.valueOf(functionType)) {
                case SCREEN:
                    // Numeric SCREEN values are levels, not enum names. They must be filtered out
                    // first, or ScreenAction.valueOf would throw on a number string.
                    if (!NumberChecker.isNumeric(value)) {
                        if (Catalog.ScreenAction.TOUCHPAD.equals(Catalog.ScreenAction.valueOf(value))) {
                            targetActivity = TouchpadSettingsActivity.class;
                        }
                    }
                    break;
            }

            if (targetActivity != null) {
                button.setVisibility(View.VISIBLE);
                button.setTag(targetActivity);
            } else {
                button.setVisibility(View.GONE);
                button.setTag(null);
            }
        }
    }

    /**
     * Runs the mapped function. Most branches show a toast only when isToastEnabled() is true and
     * the action reported success. Some "not found" and refusal toasts appear even with toasts
     * off. The lint suppression covers newer APIs, such as canWrite, registerTorchCallback and
     * findFocus, which are reached only behind SDK_INT checks.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    public void execute() {
        switch (Catalog.Category.valueOf(functionType)) {
            case NONE:
                break;

            case SHORTCUT: {
                try {
                    // value is NamedUri JSON. Its URI is turned into an Intent with
                    // Intent.parseUri, and this row is passed along to the launcher call.
                    NamedUri shortcut = JsonUtils.fromJson(value, NamedUri.class);
                    if (IntentLauncher.startIntentWithPermission(
                            Intent.parseUri(shortcut.getUri(), 0), this) && isToastEnabled()) {
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action_shortcut, toString()), Toast.LENGTH_SHORT).show();
                    }
                } catch (URISyntaxException e) {
                    e.toString();
                    // A malformed URI shows the not-found toast whether or not toasts are enabled
                    // for the row.
                    Toast.makeText(App.getContext(), R.string.toast_not_found_app, Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case APP: {
                // The toast appears only when launchActivity reports that the component was
                // started.
                ComponentInfo component = JsonUtils.fromJson(value, ComponentInfo.class);
                if (IntentLauncher.launchActivity(new ComponentName(
                        component.getPackageName(), component.getClassName()))) {
                    if (isToastEnabled()) {
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action_app, toString()), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;

            case ASSIST: {
                ComponentInfo component = JsonUtils.fromJson(value, ComponentInfo.class);
                // Same as APP, but the component is started through launchAssistActivity, with its
                // own toast text.
                if (IntentLauncher.launchAssistActivity(new ComponentName(
                        component.getPackageName(), component.getClassName()))) {
                    if (isToastEnabled()) {
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action_assist, toString()), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            break;

            case MANAGEMENT: {
                // Every management action, TASKKILL included, needs lastActivity; without it
                // execute returns silently.
                if (ExtendedAccessibilityService.lastActivity == null) {
                    return;
                }
                switch (Catalog.ManagementAction.valueOf(value)) {
                    case INFORMATION: {
                        // INFORMATION and UNINSTALL both act on the package of lastActivity, not
                        // on anything stored in this row.
                        if (IntentLauncher.openAppSettings(ExtendedAccessibilityService.lastActivity.getPackageName())) {
                            if (isToastEnabled()) {
                                Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;

                    case UNINSTALL: {
                        if (IntentLauncher.uninstallPackage(ExtendedAccessibilityService.lastActivity.getPackageName())) {
                            if (isToastEnabled()) {
                                Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;

                    case PREVIOUS: {
                        if (ExtendedAccessibilityService.instance == null) {
                            return;
                        }
                        // stepsBack counts the steps back from the newest entry, which is last in
                        // components. Example: size 5 with stepsBack 0 turns into index 3 after the
                        // increment; when the index would drop below 0 the increment is undone, so
                        // stepsBack stays within the list.
                        ComponentState history = ExtendedAccessibilityService.instance.backStack;
                        history.stepsBack++;
                        ComponentName name;
                        // There is no upper bound check on the index; a stepsBack that went negative
                        // elsewhere could index past the end of the list.
                        if (history.components.size() - 1 - history.stepsBack < 0) {
                            name = null;
                        } else {
                            name = history.components.get(history.components.size() - 1 - history.stepsBack);
                        }
                        if (name == null) {
                            history.stepsBack--;
                        }
                        // Trace with components [A, B, C] and stepsBack 0. The first call makes
                        // stepsBack 1 and gives index 1, which is B. The next makes stepsBack 2
                        // and gives index 0, which is A. A third makes stepsBack 3 and gives index
                        // -1, so stepsBack returns to 2 and the history toast appears even with
                        // toasts off. A failed launchActivity does not roll the counter back.
                        if (name != null) {
                            if (IntentLauncher.launchActivity(name)) {
                                if (isToastEnabled()) {
                                    Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(App.getContext(), R.string.toast_not_found_history, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    break;

                    case NEXT: {
                        if (ExtendedAccessibilityService.instance == null) {
                            return;
                        }
                        ComponentState history = ExtendedAccessibilityService.instance.backStack;
                        // Steps forward toward the newest entry. At stepsBack 0 the decrement to -1 is
                        // undone, so stepsBack never stays negative.
                        history.stepsBack--;
                        ComponentName name;
                        // Trace with three entries and stepsBack 2. NEXT makes stepsBack 1 and
                        // gives index 1, then stepsBack 0 and index 2, the newest entry. A further
                        // NEXT makes stepsBack -1, which is restored to 0, and the history toast
                        // is shown.
                        if (history.stepsBack < 0) {
                            name = null;
                        } else {
                            name = history.components.get(history.components.size() - 1 - history.stepsBack);
                        }
                        if (name == null) {
                            history.stepsBack++;
                        }
                        if (name != null) {
                            if (IntentLauncher.launchActivity(name)) {
                                if (isToastEnabled()) {
                                    Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(App.getContext(), R.string.toast_not_found_history, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    break;

                    case TASKKILL:
                        // Cleanup runs off the calling thread. The toast flag is handed to
                        // CleanupTask, so execute shows no toast for this case itself.
                        new Thread(new CleanupTask(new MemoryCleaner(), isToastEnabled())).start();
                        break;
                }

            }
            break;

            case ACTION:
                // ACTION checks the service before the purchase check. SYSTEM and ROOT do not
                // require the service at this point.
                if (ExtendedAccessibilityService.instance == null)
                    return;

                // The row is ignored when this purchase type may not be used (requestPurchase then
                // opens the billing screen); SYSTEM, SCREEN, INPUT and ROOT use the same check.
                if (!LauncherKeys.requestPurchase(Catalog.PurchaseType.action))
                    return;

                // Integer.parseInt throws NumberFormatException if an ACTION value is not a plain
                // integer.
                int action = Integer.parseInt(value);

                // 10 opens the quick settings panel through the hidden StatusBarManager
                if (action == 10) {
                    try {
                        Object statusBarObject = App.getContext().getSystemService("statusbar");
                        final Method m = Class.forName("android.app.StatusBarManager").getDeclaredMethod("expandSettingsPanel");
                        m.invoke(statusBarObject);
                    } catch (Exception e) {
                    }
                } else {
                    // Any other number is passed straight to performGlobalAction as a global
                    // action id.
                    ExtendedAccessibilityService.instance.performGlobalAction(action);
                }

                // Shown even if the reflective quick settings call failed, because that catch
                // block ignores the exception.
                if (isToastEnabled()) {
                    Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                }
                break;

            case SYSTEM: {
                // The purchase check comes first here. Individual cases such as VOLUME and
                // FLASHLIGHT check the service themselves.
                if (!LauncherKeys.requestPurchase(Catalog.PurchaseType.action)) {
                    return;
                }
                // Whether the toggled setting was on before
                boolean wasOn;
                switch (Catalog.SystemAction.valueOf(value)) {
                    case VOLUME:
                        if (ExtendedAccessibilityService.instance != null) {
                            AudioManager manager
                                    = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
                            // ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without
                            // changing the level. keyState is then refreshed.
                            manager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                            ExtendedAccessibilityService.instance.keyState.refresh();
                            if (isToastEnabled()) {
                                Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                            }
                        }
                        return;

                    case SLEEP:
                        // With device admin active the screen is locked at once. Without it,
                        // AdminActivity is opened instead and nothing is locked on this press.
                        if (DeviceAdminChecker.isAdminActive()) {
                            DevicePolicyManager devicePolicyManager
                                    = (DevicePolicyManager) App.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                            devicePolicyManager.lockNow();
                            if (isToastEnabled()) {
                                Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Local finish broadcast is sent before AdminActivity starts. NEW_TASK
                            // is required to start an activity from a non-Activity context, and
                            // CLEAR_TOP reuses an AdminActivity already in the task.
                            LocalBroadcastManager.getInstance(App.getContext())
                                    .sendBroadcast(new Intent(AppConstants.ACTION_FINISH));
                            Intent startIntent = new Intent(App.getContext(), AdminActivity.class);
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            App.getContext().startActivity(startIntent);
                        }
                        return;

                    case WIFI:
                        WifiManager wifi
                                = (WifiManager) App.getContext().getSystemService(Context.WIFI_SERVICE);
                        // wasOn is the state before the toggle: Wi-Fi on gives wasOn true, the
                        // call turns it off, and the "off" toast follows.
                        wasOn = wifi.isWifiEnabled();
                        wifi.setWifiEnabled(!wasOn);
                        break;

                    case BLUETOOTH:
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        // Without an adapter nothing is toggled and wasOn is false, so the "on"
                        // toast text is chosen.
                        wasOn = adapter != null && adapter.isEnabled();
                        if (adapter != null) {
                            if (wasOn) {
                                adapter.disable();
                            } else {
                                adapter.enable();
                            }
                        }
                        break;

                    case PORTRAIT:
                        // On API 23 and later, writing system settings needs the WRITE_SETTINGS
                        // grant. Without it the grant screen opens and nothing is changed.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                                && !Settings.System.canWrite(App.getContext())) {
                            IntentLauncher.startActionForPackage(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            return;
                        }
                        // Here wasOn is true when auto-rotation is off. For example,
                        // ACCELEROMETER_ROTATION 0 gives wasOn true, writes 1 to enable rotation,
                        // and shows the "off" toast for the portrait lock.
                        wasOn = Settings.System.getInt(App.getContext().getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
                        Settings.System.putInt(App.getContext().getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, wasOn ? 1 : 0);
                        break;

                    case FLASHLIGHT:
                        if (ExtendedAccessibilityService.instance != null) {
                            FlashlightController controller = ExtendedAccessibilityService.instance.flashlight;
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                // torchOn is set before the callback is registered, and
                                // TorchModeCallback receives this row. new Handler() uses the
                                // calling thread's Looper and throws if that thread has none.
                                controller.torchOn = true;
                                ((CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE))
                                        .registerTorchCallback(new TorchModeCallback(controller, this), new Handler());
                            } else {
                                // Before API 23 the toggle runs on a separate thread with
                                // FlashToggleRunnable, which also gets this row.
                                new Thread(new FlashToggleRunnable(controller, this)).start();
                            }
                        }
                        // The flashlight paths get this row, so the shared toast below is skipped.
                        return;

                    default:
                        // Any other system action reports the "on" text.
                        wasOn = false;
                        break;
                }
                if (isToastEnabled()) {
                    Toast.makeText(
                            App.getContext(),
                            App.getContext().getString(
                                    wasOn ? R.string.toast_action_system_off : R.string.toast_action_system_on,
                                    toString()),
                            Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case SCREEN:
                // SCREEN needs the service for both its numeric and named actions.
                if (ExtendedAccessibilityService.instance == null)
                    return;

                if (!LauncherKeys.requestPurchase(Catalog.PurchaseType.action))
                    return;

                if (NumberChecker.isNumeric(value)) {
                    // Numeric SCREEN values need the overlay permission. When it is missing, the
                    // permission screen opens and the break leaves execute without a toast.
                    if (!PermissionChecker.canDrawOverlays(App.getContext())) {
                        IntentLauncher.startActionForPackage(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        break;
                    }

                    boolean isApplied;
                    int level = Integer.parseInt(value);
                    // Values above 1000 are accessibility actions for a scrollable node
                    if (level > 1000) {
                        NodeHolder scroller = ExtendedAccessibilityService.instance.scrollTracker;
                        AccessibilityNodeInfo root = ExtendedAccessibilityService.instance.getRootInActiveWindow();
                        // A node cached by an earlier press receives the scroll action directly,
                        // without searching the window again.
                        if (scroller.node != null) {
                            scroller.node.performAction(Integer.parseInt(value));
                        } else {
                            List<AccessibilityNodeInfo> nodes = new ArrayList<>();
                            AccessibilityNodes.collectScrollable(root, nodes);
                            // Only an unambiguous single scrollable node is cached and used. With
                            // zero or several nodes no action is taken.
                            if (nodes.size() == 1) {
                                scroller.node = nodes.get(0);
                                scroller.node.performAction(Integer.parseInt(value));
                            } else {
                                // Several nodes show the caution dialog whatever the toast flag,
                                // and the toast then names either the not-found or the caution
                                // case. Zero nodes show only the toast, and only when enabled.
                                if (nodes.size() != 0) {
                                    DialogHelper.showScrollCaution();
                                }
                                if (isToastEnabled()) {
                                    Toast.makeText(App.getContext(),
                                            App.getContext().getString(nodes.size() == 0 ? R.string.toast_not_found_scroll
                                                    : R.string.toast_scroll_caution, scroller.toString()),
                                            Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }
                        }
                        isApplied = true;
                    } else {
                        // toggleLevel's result picks the toast: true gives toast_action, false
                        // gives toast_release.
                        isApplied = ExtendedAccessibilityService.instance.orientationOverlay.toggleLevel(level);
                    }
                    if (isToastEnabled()) {
                        Toast.makeText(App.getContext(), App.getContext().getString((isApplied ? R.string.toast_action : R.string.toast_release)
                                , toString()), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Non-numeric values are ScreenAction names.
                switch (Catalog.ScreenAction.valueOf(value)) {
                    case SCREENSHOT:
                        // While the navigation controller is showing, the screenshot is deferred
                        // by storing this row as pendingRow rather than taken now.
                        if (ExtendedAccessibilityService.instance.navigationController.isShowing()) {
                            ExtendedAccessibilityService.instance.navigationController.pendingRow = this;
                            return;
                        }
                        LocalBroadcastManager.getInstance(App.getContext())
                                .sendBroadcast(new Intent(AppConstants.ACTION_FINISH));
                        Intent startIntent = new Intent(App.getContext(), ScreenshotActivity.class);
                        // ScreenshotActivity receives the toast flag as an extra, so it decides on
                        // its own notification; the shared toast below is skipped by the return.
                        startIntent.putExtra(LauncherConfig.extraNotification, isToastEnabled());
                        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        App.getContext().startActivity(startIntent);
                        return;

                    case TOUCHPAD:
                        // TOUCHPAD toggles the overlay, then falls to the shared toast.
                        ExtendedAccessibilityService.instance.overlayController.toggle();
                        break;

                    default:
                        break;
                }
                if (isToastEnabled()) {
                    Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                }
                break;

            case INPUT:
                if (ExtendedAccessibilityService.instance == null)
                    return;
                if (!LauncherKeys.requestPurchase(Catalog.PurchaseType.action))
                    return;

                // onWeb marks an input found inside a WebView, which later changes how the text is
                // read and edited.
                boolean onWeb = false;
                AccessibilityNodeInfo info;
                // Below API 21 the focused editable node is found by walking the active window's
                // tree; from API 21 the service's input focus is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    info = AccessibilityNodes.findFocusedEditable(
                            ExtendedAccessibilityService.instance.getRootInActiveWindow());
                } else {
                    info = ExtendedAccessibilityService.instance.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                    // A focused node whose first child is a WebView is searched again for the
                    // focused edit text inside the page.
                    if (info != null && info.getChild(0) != null
                            && WebView.class.getName().equals(info.getChild(0).getClassName())) {
                        // This is WebView; Search children elements
                        info = AccessibilityNodes.findFocusedEditText(info);
                        onWeb = true;
                    }
                }

                // No focused input shows a toast even when toasts are off, and nothing is edited.
                if (info == null) {
                    Toast.makeText(App.getContext(), R.string.toast_input_not_focus, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (onWeb) {
                    // Web password detection uses exact equality with TEXT plus WEB_PASSWORD, so
                    // an input type carrying any further flag counts as ordinary text.
                    if (info.getInputType() != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) {
                        // For web fields the content description stands in for the text. Every
                        // action except PASTE requires it to be non-empty.
                        if (!Catalog.InputAction.PASTE.equals(Catalog.InputAction.valueOf(value))) {
                            if (info.getContentDescription() == null
                                    || info.getContentDescription().toString().length() == 0) {
                                Toast.makeText(App.getContext(), R.string.toast_input_not_text, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // Web edits go through performEditAction; a false result shows the not-web
                        // toast and skips the success toast.
                        if (!TextEditor.performEditAction(info, Catalog.InputAction.valueOf(value))) {
                            Toast.makeText(App.getContext(), R.string.toast_input_not_web, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        Bundle args = new Bundle();
                        // A web password field accepts only PASTE and the two DELETE actions. The
                        // default case, though listed first, matches only the remaining actions
                        // and refuses them.
                        switch (Catalog.InputAction.valueOf(value)) {
                            default:
                                Toast.makeText(App.getContext(), R.string.toast_input_not_password, Toast.LENGTH_SHORT).show();
                                return;

                            case PASTE:
                                // The field's whole text is replaced with the clipboard text
                                // through ACTION_SET_TEXT rather than pasted at the cursor.
                                String text = TextEditor.getClipboardText();
                                args.putCharSequence(
                                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
                                info.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
                                break;

                            case DELETE:
                            case DELETE_LINE:
                                // Both delete actions replace the whole text with an empty string.
                                args.putCharSequence(
                                        AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "");
                                info.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
                                break;
                        }
                    }
                } else if (info.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    // Native password fields are matched by exact input type equality with TEXT
                    // plus PASSWORD. Only PASTE, DELETE or DELETE_LINE, and SELECT or SELECT_LINE
                    // are supported; the rest show the password toast.
                    switch (Catalog.InputAction.valueOf(value)) {
                        case PASTE:
                            info.performAction(AccessibilityNodeInfo.ACTION_PASTE);
                            break;

                        case DELETE:
                        case DELETE_LINE:
                            // Clearing needs API 21 or later; older versions refuse with the
                            // password toast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                TextEditor.clearText(info);
                                break;
                            }
                            Toast.makeText(App.getContext(), R.string.toast_input_not_password, Toast.LENGTH_SHORT).show();
                            return;

                        // SELECT_LINE selects the whole field, just like SELECT.
                        case SELECT:
                        case SELECT_LINE:
                            TextEditor.selectAll(info, true);
                            break;

                        default:
                            Toast.makeText(App.getContext(), R.string.toast_input_not_password, Toast.LENGTH_SHORT).show();
                            return;
                    }
                } else {
                    // Every action except PASTE needs existing text. This also guarantees that
                    // getText is non-null for CURSOR_END below.
                    if (!Catalog.InputAction.PASTE.equals(Catalog.InputAction.valueOf(value))) {
                        if (info.getText() == null || info.getText().toString().length() == 0) {
                            Toast.makeText(App.getContext(), R.string.toast_input_not_text, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The clipboard is saved before cut-based deletes, which overwrite it, so it
                    // can be put back afterwards.
                    String originalClip = TextEditor.getClipboardText();
                    switch (Catalog.InputAction.valueOf(value)) {
                        case PASTE:
                            info.performAction(AccessibilityNodeInfo.ACTION_PASTE);
                            break;

                        case DELETE:
                            // Below API 21, delete works by selecting everything, cutting, and
                            // then restoring the saved clipboard. From API 21 clearText is used
                            // instead.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                TextEditor.selectAll(info, true);
                                info.performAction(AccessibilityNodeInfo.ACTION_CUT);
                                TextEditor.copyToClipboard(originalClip);
                            } else {
                                TextEditor.clearText(info);
                            }
                            break;

                        case DELETE_LINE:
                            // When selectAll with false returns false, nothing is cut and the
                            // selection toast is shown.
                            if (!TextEditor.selectAll(info, false)) {
                                Toast.makeText(App.getContext(),
                                        App.getContext().getString(R.string.toast_input_not_selection, toString()),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            info.performAction(AccessibilityNodeInfo.ACTION_CUT);
                            // The clipboard is restored, so a line delete leaves no trace there.
                            TextEditor.copyToClipboard(originalClip);
                            break;

                        case SELECT:
                            TextEditor.selectAll(info, true);
                            break;

                        case SELECT_LINE:
                            if (!TextEditor.selectAll(info, false)) {
                                Toast.makeText(App.getContext(),
                                        App.getContext().getString(R.string.toast_input_not_selection, toString()),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            break;

                        case COPY:
                            // COPY and CUT keep the new clipboard contents, since filling it is
                            // their purpose.
                            TextEditor.selectAll(info, true);
                            info.performAction(AccessibilityNodeInfo.ACTION_COPY);
                            break;

                        case COPY_LINE:
                            if (!TextEditor.selectAll(info, false)) {
                                Toast.makeText(App.getContext(),
                                        App.getContext().getString(R.string.toast_input_not_selection, toString()),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            info.performAction(AccessibilityNodeInfo.ACTION_COPY);
                            break;

                        case CUT:
                            TextEditor.selectAll(info, true);
                            info.performAction(AccessibilityNodeInfo.ACTION_CUT);
                            break;

                        case CUT_LINE:
                            if (!TextEditor.selectAll(info, false)) {
                                Toast.makeText(App.getContext(),
                                        App.getContext().getString(R.string.toast_input_not_selection, toString()),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            info.performAction(AccessibilityNodeInfo.ACTION_CUT);
                            break;

                        case CURSOR_START:
                            Bundle args = new Bundle();
                            // Start and end 0 place a collapsed cursor before the first character;
                            // the selection request is sent twice.
                            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT,
                                    0);
                            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT,
                                    0);
                            info.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args);
                            info.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args);
                            break;

                        case CURSOR_END:
                            // Java switch cases share one scope, so args is the variable declared
                            // under CURSOR_START and is given a fresh Bundle here.
                            args = new Bundle();
                            // For the text "hello", start and end become 5, which places the
                            // cursor after the last character.
                            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT,
                                    info.getText().toString().length());
                            args.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT,
                                    info.getText().toString().length());
                            info.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args);
                            info.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, args);
                            break;

                        case CURSOR_START_LINE:
                            TextEditor.moveToLineStart(info);
                            break;

                        case CURSOR_END_LINE:
                            TextEditor.moveToLineEnd(info);
                            break;
                    }
                }

                // Shared success toast for every INPUT path that did not return early.
                if (isToastEnabled()) {
                    Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                }
                break;

            case ROOT:
                // ROOT neither checks the service nor validates value; after the purchase check
                // value goes straight to ShellExecutor.
                if (!LauncherKeys.requestPurchase(Catalog.PurchaseType.action)) {
                    return;
                } else {
                    // The success toast follows the call whatever the command's outcome, since no
                    // result is checked here.
                    ShellExecutor.runCommand(value);
                    if (isToastEnabled()) {
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.toast_action, toString()), Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
        }
    }

    /**
     * Builds the row's display label from functionType and value; execute also uses it in its
     * toasts. APP and ASSIST labels are looked up in the PackageManager on every call.
     */
    @Override
    public String toString() {
        // Kept for NONE and for any category without a case below.
        String text = App.getContext().getString(R.string.CATEGORY_NONE);
        switch (Catalog.Category.valueOf(functionType)) {
            case NONE:
                break;

            case SHORTCUT:
                // The shortcut's stored name is shown, not a label looked up from the system.
                NamedUri shortcut = JsonUtils.fromJson(value, NamedUri.class);
                text = shortcut.getName();
                break;

            case APP:
                ComponentInfo component = JsonUtils.fromJson(value, ComponentInfo.class);
                // An uninstalled app or activity shows text_unknown_app instead of failing.
                try {
                    ActivityInfo info = App.getContext().getPackageManager()
                            .getActivityInfo(new ComponentName(component.getPackageName(), component.getClassName()), 0);
                    text = info.loadLabel(App.getContext().getPackageManager()).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    text = App.getContext().getString(R.string.text_unknown_app);
                }
                break;

            case ASSIST:
                component = JsonUtils.fromJson(value, ComponentInfo.class);
                try {
                    ActivityInfo info = App.getContext().getPackageManager()
                            .getActivityInfo(new ComponentName(component.getPackageName(), component.getClassName()), 0);
                    text = info.loadLabel(App.getContext().getPackageManager()).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    text = App.getContext().getString(R.string.text_unknown_app);
                }
                break;

            case MANAGEMENT:
                // Index 0 of a catalog entry is the label string resource.
                text = App.getContext().getString(Catalog.managementItems.get(value)[0]);
                break;

            case ACTION:
                text = App.getContext().getString(Catalog.actionItems.get(value)[0]);
                break;

            case SYSTEM:
                text = App.getContext().getString(Catalog.systemItems.get(value)[0]);
                break;

            case SCREEN:
                text = App.getContext().getString(Catalog.screenItems.get(value)[0]);
                break;

            case INPUT:
                text = App.getContext().getString(Catalog.inputItems.get(value)[0]);
                break;

            case ROOT:
                // The catalog label is used only for a known command with no custom label.
                if (customLabel == null && Catalog.rootItems.containsKey(value)) {
                    // A ROOT command not present in rootItems shows its custom label, or else the
                    // command itself.
                    text = App.getContext().getString(Catalog.rootItems.get(value)[0]);
                } else {
                    // With value "ls" and no custom label the row reads "ls". Once customLabel is
                    // "List", it reads "List", even for a command that is in rootItems.
                    text = customLabel == null ? value : customLabel;
                }
                break;
        }
        return text;
    }
}
