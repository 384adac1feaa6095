package jp.selmelor.base.log;

import android.util.Log;

/**
 * Debug messages, written only while the tag's debug level is on
 * ({@code adb shell setprop log.tag.DebugLog DEBUG}).
 */
public final class DebugLog {

    private static final String TAG = "DebugLog";

    public static void log(final String message) {
        // Nothing is written unless the DEBUG level is on for the tag.
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, message);
    }
}
