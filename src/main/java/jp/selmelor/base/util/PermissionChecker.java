package jp.selmelor.base.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import jp.selmelor.base.data.AppConstants;

/**
 * Tells whether the app holds the permissions and switches its features need.
 */
public final class PermissionChecker {

    /**
     * True when the app may show windows over other apps; before Android 6 the manifest grants it.
     */
    public static boolean canDrawOverlays(final Context context) {
        // Only from Android 6 on is the permission a setting the user can turn off.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * True when the runtime permission is granted; before Android 6 the manifest grants it.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the user has switched on the app's accessibility service.
     */
    public static boolean isAccessibilityEnabled(final Context context) {
        // The service counts as on only while accessibility itself is on.
        if (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1)
            return false;
        final String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (services == null)
            return false;
        final ComponentName service = new ComponentName(context, AppConstants.serviceClass);
        // The setting is a colon-separated list of flattened component names, such as
        // "pkg/.Svc:other/pkg.X".
        final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(services);
        for (final String name : splitter) {
            // Parsed ComponentNames are compared, so the short ".Svc" form and the full class name
            // both match.
            if (service.equals(ComponentName.unflattenFromString(name)))
                return true;
        }
        return false;
    }
}
