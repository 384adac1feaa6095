/*
 * Keeps the running, licensed service in step with system and app events. A locale or timezone
 * change restarts the service. A resume or pause action sets one of four flags, or the paused
 * flag, in LicenseState, chosen by which boolean extra is present. The service is notified when a
 * pause came through the paused extra or when the paused state changed.
 */
package jp.selmelor.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.LicenseState;
import jp.selmelor.base.util.ServiceRunningChecker;

public class SyncReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (ServiceRunningChecker.isRunning(context) && LicenseState.getLicense() != null) {
				if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED) || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					// Stopping and then starting makes the service come up again under the new
					// locale or timezone.
					context.stopService(new Intent(context, AppConstants.serviceClass));
					context.startService(new Intent(context, AppConstants.serviceClass));
				} else if (intent.getAction().equals(AppConstants.EXTRA_RESUME) || intent.getAction().equals(AppConstants.EXTRA_PAUSE)) {
					final boolean prev = LicenseState.isPaused();
					boolean send = false;
					
					// Only the first matching extra in this order is applied; for example, an
					// intent with both FLAG_2 and PAUSED sets only flag 2.
					if (intent.getBooleanExtra(AppConstants.EXTRA_FLAG_1, false)) {
						LicenseState.setFlag1(intent.getAction().equals(AppConstants.EXTRA_PAUSE));
					} else if (intent.getBooleanExtra(AppConstants.EXTRA_FLAG_2, false)) {
						LicenseState.setFlag2(intent.getAction().equals(AppConstants.EXTRA_PAUSE));
					} else if (intent.getBooleanExtra(AppConstants.EXTRA_FLAG_3, false)) {
						LicenseState.setFlag3(intent.getAction().equals(AppConstants.EXTRA_PAUSE));
					} else if (intent.getBooleanExtra(AppConstants.EXTRA_FLAG_4, false)) {
						LicenseState.setFlag4(intent.getAction().equals(AppConstants.EXTRA_PAUSE));
					} else if (intent.getBooleanExtra(AppConstants.EXTRA_PAUSED, false)) {
						LicenseState.setPaused(intent.getAction().equals(AppConstants.EXTRA_PAUSE));
						// send forces a notification for pause even when already paused; resume
						// through this extra notifies only if the flag changed.
						send = intent.getAction().equals(AppConstants.EXTRA_PAUSE);
					}
					
					// A flag 1 to 4 change reaches the service only if it also alters isPaused().
					if (send || prev != LicenseState.isPaused()) {
						final Intent serviceIntent = new Intent(context, AppConstants.serviceClass);
						// The action itself, resume or pause, becomes the extra key passed to the
						// service.
						serviceIntent.putExtra(intent.getAction(), true);
						context.startService(serviceIntent);
					}
				}
			}
		}
	}
	
}
