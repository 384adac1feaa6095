package jp.selmelor.base.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.selmelor.base.BaseResources;
import jp.selmelor.base.data.BuildFlags;

/**
 * A settings page: loads {@link #preferenceXml} into the app's preferences and, while shown, lets
 * {@link #helper} follow the changes.
 */
@SuppressWarnings("deprecation")
public class BasePreferenceFragment extends PreferenceFragment {

    /**
     * Set by the subclass in its onCreate, after super.onCreate.
     */
    protected PreferenceHelper helper;

    /**
     * The preferences XML of the page; a subclass sets another before super.onCreate.
     */
    protected int preferenceXml = BuildFlags.isPro()
            ? BaseResources.XmlResources.propreferences : BaseResources.XmlResources.preferences;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name and mode must be set before addPreferencesFromResource. Then the page reads and
        // writes the same file as PreferenceStore.
        getPreferenceManager().setSharedPreferencesName(PreferenceStore.PREFS_NAME);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
        addPreferencesFromResource(preferenceXml);
    }

    @Override
    public void onResume() {
        super.onResume();
        // helper stays null until the subclass sets it. Until then the page neither refreshes nor
        // updates the service on a change.
        if (helper != null) {
            // The listener is registered only while the page is resumed, paired with onPause. A
            // hidden page then never refreshes or restarts the service.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(helper.changeListener);
            helper.refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (helper != null)
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(helper.changeListener);
    }
}
