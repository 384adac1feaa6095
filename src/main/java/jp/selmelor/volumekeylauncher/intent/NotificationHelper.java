/*
 * Keeps a status notification in step with the enabled state stored in AppPreferences and with the
 * running accessibility service. toggleService flips the stored state, rebuilds the notification,
 * shows a toast, and then sends the toggle action as a local broadcast, so listeners find the new
 * state already saved. showNotification either cancels all of the app's notifications or posts
 * notification id 1 with two action buttons, whose broadcasts go to SwitchReceiver and
 * OptionReceiver. It reads the service's static instance and lastActivity fields, so the content
 * shows whatever those hold at the moment of the call.
 */
package jp.selmelor.volumekeylauncher.intent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.volumekeylauncher.MainActivity;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.receiver.OptionReceiver;
import jp.selmelor.volumekeylauncher.receiver.SwitchReceiver;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

public final class NotificationHelper {
    public static void toggleService(Context context) {
        // The state is saved before showNotification runs, so the notification title and button
        // already show the new state.
        boolean state = !AppPreferences.isEnabled();
        AppPreferences.setEnabled(state);

        NotificationHelper.showNotification(context);

        Toast.makeText(context, context.getString(state ?
                R.string.toast_enable : R.string.toast_disable), Toast.LENGTH_SHORT).show();

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LauncherConfig.toggleBroadcastAction));
    }

    /**-----------------------------------------------------------------------------
     * Status Notification
     *
     */
    public static void showNotification(Context context) {
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean notificationEnabled = defPref.getBoolean(context.getString(R.string.key_notification), true);
        // Any one of three conditions removes the notification instead: the notification
        // preference is off (it counts as on when unset), the service has no live instance, or
        // accessibility is not enabled.
        if (!notificationEnabled ||
                ExtendedAccessibilityService.instance == null ||
                !PermissionChecker.isAccessibilityEnabled(context)) {
            cancelNotification(context);
            return;

        }

        // On/Off
        boolean state = AppPreferences.isEnabled();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        builder.setContentTitle(context.getString(state ?
                R.string.notification_title_enable : R.string.notification_title_disable));

        String text;
        try {
            // If lastActivity names a component the package manager cannot find, the exception is
            // swallowed. The content text is then left unset, but the rest of the notification is
            // still built.
            CharSequence name = ExtendedAccessibilityService.lastActivity == null ? context.getString(R.string.txt_none) :
                    context.getPackageManager().getActivityInfo(ExtendedAccessibilityService.lastActivity, 0).loadLabel(context.getPackageManager());
            text = context.getString(R.string.text_target_summary, name);
            builder.setContentText(text);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Shows the disable text unless a current profile exists and holdEnabled is true. The
        // early return above already checked instance for null.
        String profName = ExtendedAccessibilityService.instance.currentProfile == null || !ExtendedAccessibilityService.instance.holdEnabled ?
                context.getString(R.string.text_disable) : ExtendedAccessibilityService.instance.currentProfile.name;
        text = context.getString(R.string.text_pattern_summary, profName);
        builder.setSubText(text);

        builder.setSmallIcon(R.drawable.ic_launcher);

        Intent mainAppIntent = new Intent(context, MainActivity.class);
        // All three PendingIntents use request code 0 but stay separate because they target
        // different components. FLAG_UPDATE_CURRENT keeps an existing PendingIntent and replaces
        // its extras.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(mainPendingIntent);

        int stateIcon = state ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp;
        int stateText = state ? R.string.notification_button_stop : R.string.notification_button_start;
        Intent switchIntent = new Intent(context, SwitchReceiver.class);
        PendingIntent switchPendingIntent = PendingIntent.getBroadcast(context, 0, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(stateIcon, context.getString(stateText), switchPendingIntent);

        Intent optionIntent = new Intent(context, OptionReceiver.class);
        PendingIntent optionPendingIntent = PendingIntent.getBroadcast(context, 0, optionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_settings_white_36dp, context.getString(R.string.notification_button_options), optionPendingIntent);

        Notification notification = builder.build();
        // Assignment replaces every flag the builder set with FLAG_NO_CLEAR alone. This flag keeps
        // the notification from being removed by the user's clear-all action.
        notification.flags = Notification.FLAG_NO_CLEAR;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with id 1 replaces the earlier status notification instead of adding
        // another.
        notificationManager.notify(1, notification);
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only id 1.
        notificationManager.cancelAll();
    }
}
