/*
 * Reports whether the app's AdminReceiver component is an active device administrator, by asking
 * DevicePolicyManager through the application context.
 */
package jp.selmelor.volumekeylauncher.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.receiver.AdminReceiver;

public final class DeviceAdminChecker {

	public static boolean isAdminActive() {
		DevicePolicyManager dpm = (DevicePolicyManager) App.getContext()
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return dpm.isAdminActive(new ComponentName(App.getContext(), AdminReceiver.class));
	}

}
