package jp.selmelor.volumekeylauncher;

import android.os.Bundle;

import jp.selmelor.base.activity.BaseFinishActivity;

/**
 * Shows how the app treats the user's information; opened from the settings screen.
 */
public class PrivacyActivity extends BaseFinishActivity {

	/**
	 * Shows a fixed layout under its title and keeps no state.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pref_information_privacy_title);
		setContentView(R.layout.activity_privacy);
	}
}
