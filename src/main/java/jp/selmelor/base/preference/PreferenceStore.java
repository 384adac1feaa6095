package jp.selmelor.base.preference;

import android.content.SharedPreferences;

import jp.selmelor.base.data.BaseApp;

/**
 * The app's preferences, the same file the settings screens and the service read. Subclasses
 * read and write their keys through {@link #preferences}.
 */
public class PreferenceStore {

    /**
     * Name of the preferences file: the default name of the app's shared preferences.
     */
    public static final String PREFS_NAME = BaseApp.getContext().getPackageName() + "_preferences";

    /**
     * Opened by BaseApp when the app starts, in multi-process mode, so changes made by another
     * process are read again.
     */
    public static SharedPreferences preferences;
}
