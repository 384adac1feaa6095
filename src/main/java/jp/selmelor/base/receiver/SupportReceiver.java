/*
 * Lets broadcasts start, stop, pause and resume the service. Start opens the overlay-permission
 * screen when overlays are not allowed. Pause and resume flip the shared paused flag in
 * LicenseState and notify the service only when that flag actually changes. Pause also answers an
 * ordered broadcast with a result code and echoes the "type" extra back as result data.
 */
package jp.selmelor.base.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.selmelor.base.activity.PermissionOverlayActivity;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.LicenseState;
import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.base.util.ServiceRunningChecker;

public class SupportReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && intent.getAction() != null) {
			// Each action string is matched exactly, and any other action is ignored.
			if (intent.getAction().equals("jp.selmelor.intent.action.SERVICE_START")) {
				if (!ServiceRunningChecker.isRunning(context)) {
					if (PermissionChecker.canDrawOverlays(context)) {
						context.startService(new Intent(context, AppConstants.serviceClass));
					} else {
						final Intent activityIntent = new Intent(context, PermissionOverlayActivity.class);
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(activityIntent);
					}
				}
			} else if (intent.getAction().equals("jp.selmelor.intent.action.SERVICE_STOP")) {
				if (ServiceRunningChecker.isRunning(context)) {
					context.stopService(new Intent(context, AppConstants.serviceClass));
				}
			} else if (intent.getAction().equals("jp.selmelor.intent.action.SERVICE_PAUSE")) {
				// The result data is set before the running check, so the sender gets its "type"
				// back whether or not the pause applies.
				if (intent.hasExtra("type")) {
					setResultData(intent.getStringExtra("type"));
				}
				if (ServiceRunningChecker.isRunning(context)) {
					// RESULT_OK only means the service is running; if it was already paused,
					// nothing is sent to it.
					setResultCode(Activity.RESULT_OK);
					final boolean prev = LicenseState.isPaused();
					LicenseState.setPaused(true);
					// Comparing before and after skips a redundant pause; for example, if paused
					// was already true, no intent goes out.
					if (prev != LicenseState.isPaused()) {
						final Intent serviceIntent = new Intent(context, AppConstants.serviceClass);
						serviceIntent.putExtra(AppConstants.EXTRA_PAUSE, true);
						context.startService(serviceIntent);
					}
				} else {
					// The sender learns the service was not running, and the paused flag stays
					// untouched.
					setResultCode(Activity.RESULT_CANCELED);
				}
			} else if (intent.getAction().equals("jp.selmelor.intent.action.SERVICE_RESUME")) {
				// Unlike pause, resume sets no result code or data.
				if (ServiceRunningChecker.isRunning(context)) {
					final boolean prev = LicenseState.isPaused();
					LicenseState.setPaused(false);
					if (prev != LicenseState.isPaused()) {
						final Intent serviceIntent = new Intent(context, AppConstants.serviceClass);
						serviceIntent.putExtra(AppConstants.EXTRA_RESUME, true);
						context.startService(serviceIntent);
					}
				}
			}
		}
	}

}
