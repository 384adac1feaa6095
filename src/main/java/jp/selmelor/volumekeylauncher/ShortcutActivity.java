/*
 * Runs a two-step shortcut pick and hands the chosen shortcut back to whoever started this
 * activity. onCreate asks the user to pick a shortcut-creating app under request 256. That app's
 * intent is then started under request 512, and its result is returned with RESULT_OK. A call
 * shortcut without CALL_PHONE permission is held in pendingIntent while the permission is
 * requested with code 12. A cancel, missing data or an unknown request code finishes without
 * setting a result.
 */
package jp.selmelor.volumekeylauncher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import jp.selmelor.base.activity.BaseFinishActivity;
import jp.selmelor.base.manager.LicenseManager;
import jp.selmelor.base.util.PermissionChecker;

public class ShortcutActivity extends BaseFinishActivity {

	/**
	 * Holds the shortcut result while the CALL_PHONE request is open; it is returned only if the
	 * grant arrives.
	 */
	private Intent pendingIntent;

	private void finishWithResult(final Intent intent) {
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Covers a cancel at either step: the activity ends without setting a result.
		if (data == null || resultCode != RESULT_OK) {
			finish();
			return;
		}

		switch (requestCode) {
			case 256:
				// The picked activity comes back as an intent, which is launched unchanged so that
				// app builds the shortcut.
				startActivityForResult(data, 512);
				break;
			case 512: {
				final Intent shortcut = (Intent) data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
				// Only call shortcuts need the permission check. The whole result intent is what
				// gets returned, not just the inner shortcut.
				if (shortcut != null
					&& Intent.ACTION_CALL.equals(shortcut.getAction())
					&& !PermissionChecker.hasPermission(this, Manifest.permission.CALL_PHONE)) {
					LicenseManager.onPermissionRequested(this);
					pendingIntent = data;
					requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 12);
				}
				else
					finishWithResult(data);
				break;
			}
			default:
				finish();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		homeUpEnabled = false;
		super.onCreate(savedInstanceState);
		// The picker lists activities that answer ACTION_CREATE_SHORTCUT, under the shortcut
		// category string as its title.
		final Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		intent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
		intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.CATEGORY_SHORTCUT));
		startActivityForResult(intent, 256);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 12:
				LicenseManager.onPermissionResult(this);
				// A denial, an empty result from an interrupted request or an empty pendingIntent
				// all end without a result; codes other than 12 go to the superclass.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingIntent != null)
					finishWithResult(pendingIntent);
				else
					finish();
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
