/*
 * Starts the app's service after boot when the start-on-boot preference is set and the service is
 * not already running. With a zero delay it starts the service on boot completion. Otherwise it
 * arms a one-shot alarm that sends this same receiver the delayed-boot action, and the service
 * starts when that second broadcast arrives. If overlays are not allowed, the permission activity
 * opens instead.
 */
package jp.selmelor.base.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Calendar;

import jp.selmelor.base.activity.PermissionOverlayActivity;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.Defaults;
import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.base.util.ServiceRunningChecker;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			if (PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(AppConstants.PREF_START_ON_BOOT, false) && !ServiceRunningChecker.isRunning(context)) {
				// The delay is stored as a string, so a non-numeric value makes parseInt throw
				// NumberFormatException and nothing further happens.
				final int secondTimeout = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(AppConstants.PREF_BOOT_DELAY, Defaults.DEFAULT_BOOT_DELAY));
				
				// Examples: delay 0 with BOOT_COMPLETED starts now, and 5000 with BOOT_COMPLETED
				// goes to the alarm branch. ACTION_BOOT_DELAY starts whatever the delay is.
				if ((secondTimeout == 0 && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) || (AppConstants.ACTION_BOOT_DELAY.equals(intent.getAction()))) {
					if (PermissionChecker.canDrawOverlays(context)) {
						context.startService(new Intent(context, AppConstants.serviceClass));
					} else {
						final Intent activityIntent = new Intent(context, PermissionOverlayActivity.class);
						// NEW_TASK is required because a receiver's context has no activity task
						// to launch into.
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(activityIntent);
					}
				} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
					final Intent newIntent = new Intent(context, BootReceiver.class);
					newIntent.setAction(AppConstants.ACTION_BOOT_DELAY);
					final PendingIntent pending = PendingIntent.getBroadcast(context, 0, newIntent, 0);
					
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(System.currentTimeMillis());
					// The parsed value is added as milliseconds to the current time to give the
					// alarm's wall-clock trigger.
					cal.add(Calendar.MILLISECOND, secondTimeout);
					
					final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
					// RTC does not wake the device, so the broadcast goes out at the first wake
					// after the trigger time.
					am.set(AlarmManager.RTC, cal.getTimeInMillis(), pending);
				}
			}
		}
	}
	
}
