/*
 * Stand-in for the Android support library class android.support.v7.app.ActionBar, whose place it
 * takes. Written from the project's calls: the bar that AppCompatDelegate.a() gives; a(true) shows
 * the Up arrow on its toolbar, and a tap on the arrow reaches the activity's
 * onOptionsItemSelected as android.R.id.home.
 */
package android.support.v7.app;

import android.app.Activity;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

public class ActionBar {

	private final Activity activity;
	private final Toolbar toolbar;

	ActionBar(final Activity activity, final Toolbar toolbar) {
		this.activity = activity;
		this.toolbar = toolbar;
	}

	/**
	 * Shows or hides the Up arrow.
	 */
	public void a(final boolean showHomeAsUp) {
		if (!showHomeAsUp) {
			toolbar.setNavigationIcon(null);
			toolbar.setNavigationOnClickListener(null);
			return;
		}
		final TypedArray attributes = toolbar.getContext().obtainStyledAttributes(new int[] { android.R.attr.homeAsUpIndicator });
		toolbar.setNavigationIcon(attributes.getDrawable(0));
		attributes.recycle();
		// The item the activity receives; it is never shown in the toolbar's menu.
		MenuItem home = toolbar.getMenu().findItem(android.R.id.home);
		if (home == null)
			home = toolbar.getMenu().add(Menu.NONE, android.R.id.home, Menu.NONE, activity.getTitle()).setVisible(false);
		final MenuItem homeItem = home;
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, homeItem);
			}
		});
	}
}
