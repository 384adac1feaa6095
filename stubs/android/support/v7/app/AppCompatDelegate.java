/*
 * Stand-in for the Android support library class android.support.v7.app.AppCompatDelegate, whose
 * place it takes. Written from the project's calls: create(Activity) makes the delegate of an
 * activity, setSupportActionBar(Toolbar) makes that toolbar the activity's bar, and a() gives the
 * bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatDelegate {

	private final Activity activity;
	private ActionBar actionBar;

	private AppCompatDelegate(final Activity activity) {
		this.activity = activity;
	}

	public static AppCompatDelegate create(final Activity activity) {
		return new AppCompatDelegate(activity);
	}

	/**
	 * Makes toolbar the activity's bar, showing the activity's title.
	 */
	public void setSupportActionBar(final Toolbar toolbar) {
		toolbar.setTitle(activity.getTitle());
		actionBar = new ActionBar(activity, toolbar);
	}

	/**
	 * The activity's bar; null until setSupportActionBar.
	 */
	public ActionBar a() {
		return actionBar;
	}
}
