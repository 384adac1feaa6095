package jp.selmelor.base.manager;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Told by the activities when they ask for a runtime permission and when the answer comes, it
 * records which activity is waiting for a permission answer.
 */
public final class LicenseManager {

    /**
     * The activity whose permission request is open, or null.
     */
    private static WeakReference<Activity> requester;

    public static void onPermissionRequested(final Activity activity) {
        requester = new WeakReference<Activity>(activity);
    }

    public static void onPermissionResult(final Activity activity) {
        if (requester != null && requester.get() == activity)
            requester = null;
    }
}
