/*
 * On a broadcast, opens the options dialog for the accessibility service's last recorded activity
 * and profile. It then closes system dialogs and drops the notification if accessibility is off.
 */
package jp.selmelor.volumekeylauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.volumekeylauncher.dialog.DialogHelper;
import jp.selmelor.volumekeylauncher.intent.NotificationHelper;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

public class OptionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// When the service is not running there is no profile, so the dialog gets null for it.
		DialogHelper.showOptionsDialog(context, ExtendedAccessibilityService.lastActivity, ExtendedAccessibilityService.instance == null ? null : ExtendedAccessibilityService.instance.currentProfile);

		// Closing system dialogs collapses panels such as the notification shade, which would
		// otherwise cover the dialog.
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		if (!PermissionChecker.isAccessibilityEnabled(context))
			NotificationHelper.cancelNotification(context);
	}
}
