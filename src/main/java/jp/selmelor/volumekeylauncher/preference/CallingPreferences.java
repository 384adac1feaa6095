/*
 * Preference helper that, when built on a device without a phone radio, removes the calling entry
 * from the general category; otherwise it adds nothing to its base helper.
 */
package jp.selmelor.volumekeylauncher.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;

import jp.selmelor.base.preference.PreferenceHelper;
import jp.selmelor.base.preference.PreferenceHost;
import jp.selmelor.volumekeylauncher.R;

public final class CallingPreferences extends PreferenceHelper {

	public CallingPreferences(PreferenceFragment fragment, PreferenceHost host) {
		super(fragment, host);
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The cast needs the general key to name a PreferenceCategory in the loaded screen, or
		// this throws.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			((PreferenceCategory) fragment.findPreference(fragment.getString(R.string.key_category_general)))
			.removePreference(fragment.findPreference(fragment.getString(R.string.key_calling)));
		}
	}

	@Override
	public final void refresh() {
		super.refresh();

	}

}
