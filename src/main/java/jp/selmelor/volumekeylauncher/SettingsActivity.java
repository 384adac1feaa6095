/*
 * Hosts one preference fragment under an added toolbar and answers the PreferenceHost callbacks
 * for backup and import. pickBackupFile and startImportActivity each launch an outside screen for
 * a result and set pickingBackupFile. For request codes 0 to 2, onActivityResult passes that flag
 * and the returned Uri to BackupExchanger, and the flag is saved and restored when the screen is
 * recreated. checkStoragePermission starts a storage request with code 10, and
 * onRequestPermissionsResult completes it. A local AppConstants.ACTION_FINISH broadcast closes the
 * screen; its receiver is registered in onCreate and removed in onDestroy.
 */
package jp.selmelor.volumekeylauncher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import jp.selmelor.base.activity.ImportActivity;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.Defaults;
import jp.selmelor.base.exchanger.BackupExchanger;
import jp.selmelor.base.exchanger.ExchangerApp;
import jp.selmelor.base.manager.LicenseManager;
import jp.selmelor.base.preference.PreferenceHost;
import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.intent.IntentLauncher;

public class SettingsActivity extends AppCompatPreferenceActivity implements PreferenceHost {
	/**
	 * True while the pending result comes from the file chooser and false when it comes from the
	 * import screen; it is passed to BackupExchanger.handleResult so the handler receives which
	 * launch produced the result.
	 */
	protected boolean pickingBackupFile = false;

	/**
	 * Finishes this activity on any broadcast it receives; onCreate registers it only for
	 * AppConstants.ACTION_FINISH.
	 */
	private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			SettingsActivity.this.finish();
		}
	};

	@Override
	public final void onImportCompleted() {
		// Closes this screen and clears the shared ActivityState, restarts the service, then opens
		// MainActivity; CLEAR_TOP removes any activities stacked above an existing MainActivity in
		// the task.
		finish();
		ActivityState.reset();
		IntentLauncher.startExtendedService(this);

		final Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public final void pickBackupFile(final int requestCode) {
		// Set before launching so that onActivityResult reports the result as coming from the file
		// chooser.
		pickingBackupFile = true;
		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(Defaults.BACKUP_MIME_TYPE);
		// CATEGORY_OPENABLE limits the choices to content that can be opened as a stream, and the
		// MIME type comes from Defaults.BACKUP_MIME_TYPE.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.dialog_title_select_backupfile)), requestCode);
		}
		catch (final ActivityNotFoundException e) {
			e.toString();
			// No installed app can handle the picker, so the user is asked to install a file
			// manager instead of the call failing.
			Toast.makeText(this, R.string.toast_install_filemanager, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void updateService() {
		IntentLauncher.startExtendedService(this);
	}

	@Override
	public final void startImportActivity(final int requestCode) {
		// Cleared so that a later result is treated as coming from the import screen rather than
		// the file chooser.
		pickingBackupFile = false;
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The component is explicit: ImportActivity inside whatever package
		// ExchangerApp.getPackageName returns. Any exception while starting it, not only a missing
		// activity, ends in the error toast.
		intent.setComponent(new ComponentName(ExchangerApp.getPackageName(this), ImportActivity.class.getName()));
		try {
			startActivityForResult(intent, requestCode);
		}
		catch (final Exception e) {
			e.toString();
			Toast.makeText(this, R.string.toast_import_error, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public final boolean checkStoragePermission() {
		boolean result = false;

		// Returns true only when the permission is already held. Otherwise it starts the request
		// with code 10 and returns false, so the caller must wait for onRequestPermissionsResult,
		// where a grant runs BackupExchanger.onStoragePermissionGranted.
		if (!PermissionChecker.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Paired with LicenseManager.onPermissionResult in onRequestPermissionsResult, which
			// runs for code 10 whatever the outcome.
			LicenseManager.onPermissionRequested(this);
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 10);
		}
		else
			result = true;
		return result;
	}

	@Override
	protected boolean isValidFragment(final String fragmentName) {
		// PreferenceActivity checks this before showing a fragment named in its intent; only the
		// name that onCreate puts there is accepted, and every other fragment is refused.
		return AppConstants.preferenceFragmentName.equals(fragmentName);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Cancelled results and request codes other than 0, 1 and 2 are not handled here; the
		// super call below still runs for every result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 0:
				case 1:
				case 2:
					// This activity is passed twice, once as the context and once as the
					// PreferenceHost to call back.
					BackupExchanger.handleResult(this, data.getData(), requestCode, pickingBackupFile, this);
					break;
				default:
					break;
			}
		}

		// 元の処理を継続
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// pass fragment arguments to super class
		final Intent intent = getIntent();
		// These extras must be in place before super.onCreate, which reads them to open the
		// fragment directly. The arguments bundle is taken after the name is added, so it carries
		// the name as well.
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AppConstants.preferenceFragmentName);
		intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, intent.getExtras());

		super.onCreate(savedInstanceState);
		// An open file chooser outlives a recreated screen, so its flag is carried over.
		if (savedInstanceState != null)
			pickingBackupFile = savedInstanceState.getBoolean("pickingBackupFile");

		// add the toolbar above the preference list
		final ViewGroup root = (ViewGroup) this.findViewById(android.R.id.list).getParent().getParent().getParent();
		// The root is found three parents above the list view, which ties this step to how the
		// framework nests its preference layout. The toolbar is inflated without being attached
		// and then inserted at index 0, so it sits above the list.
		final Toolbar bar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar_sub, root, false);
		root.addView(bar, 0); // insert at top
		setSupportActionBar(bar);
		// Relies on setSupportActionBar on the line above having installed the toolbar as the
		// action bar.
		super.getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// close this screen when the finish action is broadcast
		LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(finishReceiver, new IntentFilter(AppConstants.ACTION_FINISH));
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// This key must match the one read back in onCreate.
		outState.putBoolean("pickingBackupFile", pickingBackupFile);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// LocalBroadcastManager.getInstance returns one shared manager whether it is given this
		// activity or the application context, so this removes the receiver that onCreate
		// registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			// The toolbar's up arrow only closes this screen; every other item goes to the
			// superclass, and its answer is returned.
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onRequestPermissionsResult(
		final int requestCode, final String[] permissions, final int[] grantResults) {

		switch (requestCode) {
			case 10:
				LicenseManager.onPermissionResult(this);
				// An interrupted request can deliver empty arrays, so the length is checked before
				// the single result is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					BackupExchanger.onStoragePermissionGranted(this);
				break;
			default:
				break;
		}
	}
}
