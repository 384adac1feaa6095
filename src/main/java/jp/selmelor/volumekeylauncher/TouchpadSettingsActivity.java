/*
 * Shows TouchpadPreferenceFragment under a toolbar that is added in onCreate above the preference
 * list. Of the PreferenceHost callbacks, only updateService acts, restarting the service through
 * IntentLauncher. The import and backup callbacks are empty, and checkStoragePermission always
 * answers false. A local AppConstants.ACTION_FINISH broadcast closes the screen; its receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package jp.selmelor.volumekeylauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.preference.PreferenceHost;
import jp.selmelor.volumekeylauncher.intent.IntentLauncher;
import jp.selmelor.volumekeylauncher.preference.TouchpadPreferenceFragment;

public class TouchpadSettingsActivity extends AppCompatPreferenceActivity implements PreferenceHost {
	protected boolean pickingBackupFile = false;

	/**
	 * Finishes this activity when the finish broadcast arrives.
	 */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			TouchpadSettingsActivity.this.finish();
		}
	};

	/**
	 * The import and backup callbacks are left empty here, so calling them has no effect.
	 */
	@Override
	public final void onImportCompleted() {

	}

	@Override
	public final void pickBackupFile(final int requestCode) {

	}

	@Override
	public final void updateService() {
		IntentLauncher.startExtendedService(this);
	}

	@Override
	public final void startImportActivity(final int requestCode) {

	}

	@Override
	public final boolean checkStoragePermission() {
		// Never starts a permission request, so a caller waiting for a grant receives none from
		// this screen.
		return false;
	}

	@Override
	protected boolean isValidFragment(final String fragmentName) {
		// Only the touchpad fragment, the one onCreate names, may be shown by this activity.
		return TouchpadPreferenceFragment.class.getName().equals(fragmentName);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// pass fragment arguments to super class
		final Intent intent = getIntent();
		// Must be set before super.onCreate reads the extras. The arguments bundle copies the
		// current extras, this name included.
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, TouchpadPreferenceFragment.class.getName());
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, intent.getExtras());

		super.onCreate(savedInstanceState);

		// add the toolbar above the preference list
		final ViewGroup root = (ViewGroup) this.findViewById(android.R.id.list).getParent().getParent().getParent();
		// The root sits three levels above the list view; the toolbar is inserted at index 0 so it
		// appears above the list.
		final Toolbar bar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar_sub, root, false);
		root.addView(bar, 0); // insert at top
		setSupportActionBar(bar);
		super.getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// close this screen when the finish action is broadcast
		LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(finishReceiver, new IntentFilter(AppConstants.ACTION_FINISH));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the receiver from the same shared manager that onCreate registered it on.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The up arrow closes the screen, and other items are handled by the superclass.
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
