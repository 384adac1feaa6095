/*
 * Preference fragment for the touchpad screen: it picks its preference XML before the base
 * onCreate runs, then attaches a CallingPreferences helper bound to the hosting activity.
 */
package jp.selmelor.volumekeylauncher.preference;

import android.os.Bundle;

import jp.selmelor.base.preference.BasePreferenceFragment;
import jp.selmelor.base.preference.PreferenceHost;
import jp.selmelor.volumekeylauncher.R;

public class TouchpadPreferenceFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferenceXml = R.xml.preferences_touchpad;
		super.onCreate(savedInstanceState);

		helper = new CallingPreferences(this, (PreferenceHost) getActivity());
	}

}
