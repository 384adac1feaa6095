/*
 * Stand-in for the Android support library class android.support.v4.app.FragmentActivity, whose
 * place it takes. Written from the project's calls: c_() gives the activity's FragmentManager.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	private FragmentManager fragmentManager;

	/**
	 * The manager of the fragments this activity shows, made on first use.
	 */
	public FragmentManager c_() {
		if (fragmentManager == null)
			fragmentManager = new FragmentManager(this);
		return fragmentManager;
	}
}
