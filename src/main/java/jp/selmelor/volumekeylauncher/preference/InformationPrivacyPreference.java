/*
 * Preference entry that opens PrivacyActivity through an explicit intent when tapped; its
 * (Context, AttributeSet) constructor is the one used when preferences are inflated from XML.
 */
package jp.selmelor.volumekeylauncher.preference;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import jp.selmelor.volumekeylauncher.PrivacyActivity;

public class InformationPrivacyPreference extends Preference {

	public InformationPrivacyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onClick() {
		getContext().startActivity(
				new Intent(getContext(), PrivacyActivity.class));
	}
}
