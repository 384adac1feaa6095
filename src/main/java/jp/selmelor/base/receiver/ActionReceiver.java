/*
 * Forwards any received broadcast to the app's service as a boolean extra keyed by the broadcast's
 * action. This happens only while the service is running and LicenseState holds a license.
 */
package jp.selmelor.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.LicenseState;
import jp.selmelor.base.util.ServiceRunningChecker;

public class ActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (ServiceRunningChecker.isRunning(context) && LicenseState.getLicense() != null) {
				final Intent serviceIntent = new Intent(context, AppConstants.serviceClass);
				serviceIntent.putExtra(intent.getAction(), true);
				context.startService(serviceIntent);
			}
		}
	}

}
