/*
 * Has no screen of its own: it opens the system overlay permission screen for this package as soon
 * as it is created, and when that screen returns it starts AppConstants.serviceClass if overlays
 * are now allowed, then finishes.
 */
package jp.selmelor.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.Defaults;
import jp.selmelor.base.util.PermissionChecker;

public class PermissionOverlayActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse(Defaults.PACKAGE_URI_PREFIX + this.getPackageName())),
                11);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // resultCode is ignored, since the overlay check alone decides whether the service starts;
        // any result, including a cancel, closes the activity.
        if (requestCode == 11
                && PermissionChecker.canDrawOverlays(this)) {
            startService(new Intent(this, AppConstants.serviceClass));
        }
        this.finish();
    }
}
