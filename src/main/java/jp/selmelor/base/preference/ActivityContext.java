package jp.selmelor.base.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the settings that shape an activity.
 */
public final class ActivityContext {

    /**
     * Key of the theme preference; its values are the entryvalues_theme_preference.
     */
    private static final String KEY_THEME = "pref_theme_change";

    /**
     * The chosen theme, an index of entries_theme_preference; 0 when none is chosen.
     */
    @SuppressWarnings("deprecation")
    public static int getThemeSetting(final Context context) {
        // Multi-process mode makes this read pick up a change written by another process.
        final SharedPreferences prefs = context.getSharedPreferences(PreferenceStore.PREFS_NAME,
                Context.MODE_MULTI_PROCESS);
        // The list preference stores its value as a string, so it is parsed here. A non-numeric
        // value throws NumberFormatException.
        return Integer.parseInt(prefs.getString(KEY_THEME, "0"));
    }
}
