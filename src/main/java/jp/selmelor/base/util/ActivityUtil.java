package jp.selmelor.base.util;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import jp.selmelor.base.BaseResources;
import jp.selmelor.base.data.BuildFlags;
import jp.selmelor.base.preference.PreferenceStore;

/**
 * Setup shared by the settings screens.
 */
public final class ActivityUtil {

    /**
     * Writes the defaults of the preferences XML into the preferences once, before a settings
     * screen reads them.
     */
    @SuppressWarnings("deprecation")
    public static void setup(final Activity activity) {
        // With readAgain false, the defaults are written only the first time. Later calls leave
        // stored values unchanged.
        PreferenceManager.setDefaultValues(activity, PreferenceStore.PREFS_NAME, Context.MODE_MULTI_PROCESS,
                BuildFlags.isPro() ? BaseResources.XmlResources.propreferences : BaseResources.XmlResources.preferences,
                false);
    }
}
