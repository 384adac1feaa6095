/*
 * Any broadcast it receives toggles the service through NotificationHelper, ignoring the intent's
 * contents.
 */
package jp.selmelor.volumekeylauncher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.selmelor.volumekeylauncher.intent.NotificationHelper;

public class SwitchReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.toggleService(context);
    }
}
