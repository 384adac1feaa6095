package jp.selmelor.base.util;

import android.app.ActivityManager;
import android.content.Context;

import jp.selmelor.base.data.AppConstants;

/**
 * Tells whether the app's service is running.
 */
public final class ServiceRunningChecker {

    @SuppressWarnings("deprecation")
    public static boolean isRunning(final Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The list still holds the app's own services on every Android version.
        for (final ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Both class and package are compared, so the same class running in the other edition
            // does not count.
            if (AppConstants.serviceClass.getName().equals(info.service.getClassName())
                    && context.getPackageName().equals(info.service.getPackageName()))
                return true;
        }
        return false;
    }
}
