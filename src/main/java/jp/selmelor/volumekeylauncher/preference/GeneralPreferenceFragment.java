/*
 * Preference fragment that lets the base fragment set itself up first, then attaches a
 * CallingPreferences helper; the activity must implement PreferenceHost.
 */
package jp.selmelor.volumekeylauncher.preference;

import android.os.Bundle;

import jp.selmelor.base.preference.BasePreferenceFragment;
import jp.selmelor.base.preference.PreferenceHost;

public class GeneralPreferenceFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		helper = new CallingPreferences(this, (PreferenceHost) getActivity());
	}

}
