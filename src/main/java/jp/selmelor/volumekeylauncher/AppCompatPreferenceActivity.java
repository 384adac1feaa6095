package jp.selmelor.volumekeylauncher;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Window;

import jp.selmelor.base.preference.ActivityContext;
import jp.selmelor.base.util.ThemeResolver;

/**
 * A PreferenceActivity whose bar is a Toolbar that the subclass adds and hands to
 * setSupportActionBar. The subclasses name their own fragment and close themselves on
 * ACTION_FINISH.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	private AppCompatDelegate delegate;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate, or the window is built with the manifest
		// theme.
		setTheme(ThemeResolver.getThemeResId(ActivityContext.getThemeSetting(this)));
		// The window gets no bar of its own: the subclass's toolbar takes its place.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Created on first use, with no callback, and kept for the life of the activity.
	 */
	public AppCompatDelegate getDelegate() {
		if (delegate == null)
			delegate = AppCompatDelegate.create(this, null);
		return delegate;
	}

	public void setSupportActionBar(final Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}
}
