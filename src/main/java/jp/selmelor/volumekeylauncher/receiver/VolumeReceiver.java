/*
 * Handles a broadcast only while the app is enabled and its accessibility service is on. If the
 * service is holding a key, the broadcast just resets that key state. Otherwise, with the wakeup
 * setting on and the screen off, it briefly takes a wake lock that turns the screen on.
 */
package jp.selmelor.volumekeylauncher.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.Catalog;
import jp.selmelor.volumekeylauncher.dialog.LauncherKeys;
import jp.selmelor.volumekeylauncher.preference.AppPreferences;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

public class VolumeReceiver extends BroadcastReceiver {

    @SuppressLint({"NewApi", "Wakelock"})
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppPreferences.isEnabled() && PermissionChecker.isAccessibilityEnabled(context)) {
            // A held key means the broadcast came from the launcher's own key handling, so it only
            // clears the state and never wakes the screen.
            if (ExtendedAccessibilityService.instance != null && ExtendedAccessibilityService.instance.keyState.held) {
                ExtendedAccessibilityService.instance.keyState.reset();
            } else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.key_wakeup), false)
                    && !(ExtendedAccessibilityService.instance != null && ExtendedAccessibilityService.instance.screenOffSoundPlayer.savedVolume == 0
                    && ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC) == 1)) {
                // Wakeup is skipped while the screen-off sound player's saved volume is 0 and the
                // music stream sits at exactly 1.
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // isInteractive is used above KitKat and isScreenOn on older versions.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? !pm.isInteractive() : !pm.isScreenOn()) {
                    // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
                    // ON_AFTER_RELEASE keeps it lit for a while afterwards, so the immediate
                    // release below still leaves the screen on.
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getString(R.string.app_name));
                    if (!wl.isHeld()) {
                        wl.acquire();
                        // If the wakeup purchase check fails, the preference is turned off, so
                        // later broadcasts skip this branch.
                        if (!LauncherKeys.requestPurchase(Catalog.PurchaseType.wakeup))
                            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.key_wakeup), false).commit();
                    }
                    wl.release();
                }
            }
        }
    }
}
