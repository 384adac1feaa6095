package jp.selmelor.volumekeylauncher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.selmelor.base.manager.LicenseManager;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;

/**
 * Asks for CALL_PHONE on behalf of a row whose shortcut places a call, and runs that row once the
 * permission is granted.
 */
public class PermissionActivity extends Activity {

	/**
	 * The row waiting for the permission, handed over by IntentLauncher before it starts this
	 * screen.
	 */
	public static KeymapRow pendingRow;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the first creation asks. After a configuration change, the request already in
		// progress delivers its result.
		if (savedInstanceState == null) {
			LicenseManager.onPermissionRequested(this);
			requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 12);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 12:
				LicenseManager.onPermissionResult(this);
				// Taken and cleared at once, so the row runs at most once per request, whatever
				// the answer.
				final KeymapRow row = pendingRow;
				pendingRow = null;
				// A denial, or an interrupted request with no results, runs nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && row != null)
					row.execute();
				// Closes on every outcome, granted or not.
				finish();
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
