/*
 * Static helpers that start activities and the accessibility service. Most of them use the App
 * application instance, so no Activity is needed. Intents started from the application context
 * carry FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an activity from a
 * non-Activity context. Five of the launchers catch exceptions from startActivity and return false
 * instead of crashing, most of them after showing the not-found toast. startIntentWithPermission
 * sends call intents to PermissionActivity through a static field when CALL_PHONE is missing.
 */
package jp.selmelor.volumekeylauncher.intent;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;


import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.Defaults;
import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.volumekeylauncher.PermissionActivity;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.data.SystemValues;
import jp.selmelor.volumekeylauncher.database.KeymapDao;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.receiver.AdminReceiver;

public final class IntentLauncher {

    /**-----------------------------------------------------------------------------
     * Launcher functions
     *
     */
    // Ask device administrator permission
    public static void startDeviceAdminRequest(Activity activity) {
        // The result comes back to the activity's onActivityResult with request code 15, so the
        // handler there must check for that same number.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        ComponentName cn = new ComponentName(activity, AdminReceiver.class);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, cn);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.text_explanation));
        activity.startActivityForResult(intent, 15);
    }

    // Start the accessibility service if it is enabled
    public static void startExtendedService(Context context) {

        // Cache toggles. They are cached before the permission check, so they refresh even when
        // the service is not started.
        ActivityState.setToggles(KeymapDao.getTargets());

        // A null context, or accessibility not enabled, returns without starting anything and
        // without telling the caller.
        if (context != null && PermissionChecker.isAccessibilityEnabled(context)) {
            Intent intent = new Intent(context, AppConstants.serviceClass);
            intent.putExtra(AppConstants.extraStartFlag, true);
            context.startService(intent);
        }
    }

    // Start activity of Action for {@link App} Package
    @SuppressLint("InlinedApi")
    public static void startActionForPackage(String action) {
        // The data URI is Defaults.PACKAGE_URI_PREFIX followed by this app's own package name, so
        // the action always targets this app. Nothing is caught here, so an exception from
        // startActivity reaches the caller.
        Intent intent = new Intent(action,
                Uri.parse(Defaults.PACKAGE_URI_PREFIX + App.getInstance().getPackageName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().startActivity(intent);
    }

    // Launch Application from {@link ComponentName}
    public static boolean launchActivity(ComponentName cn) {
        // A null component returns false with no toast.
        if (cn != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(cn);
            // RESET_TASK_IF_NEEDED lets an existing task of the target be reset, as when an app is
            // launched from a home screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            try {
                App.getInstance().startActivity(intent);
                return true;

            } catch (Exception e) {
                e.toString();

                // Fallback: if starting the exact component throws, the package's own launch
                // intent is tried instead. If the package has no launch intent, false is returned
                // with no toast.
                intent = App.getInstance().getPackageManager().getLaunchIntentForPackage(cn.getPackageName());
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

                    try {
                        App.getInstance().startActivity(intent);
                        return true;

                    } catch (Exception e1) {
                        e1.toString();
                        // The toast appears only when both attempts have failed.
                        Toast.makeText(App.getInstance(), R.string.toast_not_found_app, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        return false;
    }

    // Start an intent, asking for the call permission first when needed
    public static boolean startIntentWithPermission(Intent intent, KeymapRow row) {
        // A call intent without CALL_PHONE is not started here; PermissionActivity gets the row
        // through a static field and handles it, and the method returns false.
        if (Intent.ACTION_CALL.equals(intent.getAction()) &&
                !PermissionChecker.hasPermission(App.getInstance(), Manifest.permission.CALL_PHONE)) {
            // ACTION_FINISH goes through the local broadcast manager before PermissionActivity
            // starts, so only receivers registered locally in this process get it.
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent(AppConstants.ACTION_FINISH));

            // Static hand-off: a second request made before PermissionActivity reads this replaces
            // the first row.
            PermissionActivity.pendingRow = row;
            Intent permissionIntent = new Intent(App.getInstance(), PermissionActivity.class);
            permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            App.getInstance().startActivity(permissionIntent);

        } else {
            // Any other intent, or a call intent when the permission is held, is started directly.
            // setFlags replaces any flags the caller had already set on the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            try{
                App.getInstance().startActivity(intent);
                return true;

            } catch (Exception e) {
                e.toString();
                Toast.makeText(App.getInstance(), R.string.toast_not_found_app, Toast.LENGTH_SHORT).show();
            }
        }

        return false;
    }

    // Handles assist
    public static boolean launchAssistActivity(ComponentName cn) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        // The intent keeps ACTION_MAIN as its action and carries ACTION_ASSIST as a category. The
        // explicit component chooses which activity opens.
        intent.addCategory(Intent.ACTION_ASSIST);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            App.getInstance().startActivity(intent);
            return true;

        } catch (Exception e){

            e.toString();
            Toast.makeText(App.getInstance(), R.string.toast_not_found_app, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    // Launch Settings App for each application
    public static boolean openAppSettings(String pkg) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The URI string is appUriScheme, a colon, then pkg. A null pkg becomes the text null
        // after the colon.
        Uri uri = Uri.parse(SystemValues.appUriScheme + ":" + pkg);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            App.getInstance().startActivity(intent);
            return true;

        } catch (Exception e) {
            e.toString();
            Toast.makeText(App.getInstance(), R.string.toast_not_found_app, Toast.LENGTH_SHORT).show();

            return false;
        }
    }

    // Uninstall Package
    public static boolean uninstallPackage(String pkg) {
        // Uri.fromParts puts pkg in the scheme-specific part and encodes it, giving the same form
        // of URI that openAppSettings builds by joining strings.
        Uri uri = Uri.fromParts(SystemValues.appUriScheme, pkg, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            App.getInstance().startActivity(intent);
            return true;

        } catch (Exception e) {
            e.toString();
            Toast.makeText(App.getInstance(), R.string.toast_not_found_app, Toast.LENGTH_SHORT).show();

            return false;
        }
    }

}
