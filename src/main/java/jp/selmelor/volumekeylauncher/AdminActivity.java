package jp.selmelor.volumekeylauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.selmelor.volumekeylauncher.intent.IntentLauncher;

/**
 * Started by the SLEEP action while the app is no device administrator: asks the system to make
 * receiver/AdminReceiver one, and closes with the answer.
 */
public class AdminActivity extends Activity {

	/**
	 * No content view is set; the screen only carries the system request and its result.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not recreated after a configuration change, so the request is made once.
		if (savedInstanceState == null)
			IntentLauncher.startDeviceAdminRequest(this);
	}

	/**
	 * A result with any other request code leaves the screen open.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 15 is the device admin request; granted or not, the screen has done its work.
		if (requestCode == 15)
			finish();
	}
}
