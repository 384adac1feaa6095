package jp.selmelor.base.manager;

import android.app.Activity;

/**
 * Told by the activities when they ask for a runtime permission and when the answer comes.
 * Nothing in this build waits on either.
 */
public final class LicenseManager {

    /**
     * Left empty, so callers may invoke it at any point with no effect.
     */
    public static void onPermissionRequested(final Activity activity) {
    }

    public static void onPermissionResult(final Activity activity) {
    }
}
