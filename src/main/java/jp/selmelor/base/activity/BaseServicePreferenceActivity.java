/*
 * Ensures the app's service runs once the overlay permission is granted. Each onResume, while
 * overlayCheckPending is true and the activity is not finishing, requestOverlayPermission either
 * starts AppConstants.serviceClass or opens the system overlay permission screen with request code
 * 11. When that screen returns, onActivityResult checks the permission again and either retries or
 * finishes. The EXTRA_OPEN_OVERLAY_SETTINGS intent extra forces the settings screen once even if
 * the permission is already held.
 */
package jp.selmelor.base.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.Defaults;
import jp.selmelor.base.util.PermissionChecker;
import jp.selmelor.base.util.ServiceRunningChecker;

public abstract class BaseServicePreferenceActivity extends BaseFinishPreferenceActivity {

    /**
     * A subclass can set this to false to skip the overlay check on resume.
     */
    protected boolean overlayCheckPending = true;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the settings screen (code 11) the check is repeated when the permission is now
        // held, and the activity closes when it is still denied; all other codes go to the
        // preference base class for backup handling.
        switch (requestCode) {
            case 11:
                if (PermissionChecker.canDrawOverlays(this)) {
                    this.requestOverlayPermission();
                } else {
                    this.finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.overlayCheckPending && !this.isFinishing()) {
            this.requestOverlayPermission();
        }
    }

    // starts the service when overlays are allowed, otherwise opens the overlay permission settings
    private void requestOverlayPermission() {
        boolean startActivity = false;
        // The service starts only when overlays are allowed, no settings request is pending in the
        // intent, and ServiceRunningChecker reports it is not already running.
        if (PermissionChecker.canDrawOverlays(this)) {
            if (!this.getIntent().getBooleanExtra(AppConstants.EXTRA_OPEN_OVERLAY_SETTINGS, false)) {
                if (!ServiceRunningChecker.isRunning(this)) {
                    this.startService(new Intent(this, AppConstants.serviceClass));
                }
            } else {
                startActivity = true;
            }
        } else {
            startActivity = true;
        }
        if (startActivity) {
            // Clearing the extra before launching means the next pass with the permission held
            // starts the service. Example: extra true with permission granted opens settings; on
            // return the extra is false, so the service is started.
            this.getIntent().putExtra(AppConstants.EXTRA_OPEN_OVERLAY_SETTINGS, false);
            this.startActivityForResult(new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse(Defaults.PACKAGE_URI_PREFIX + this.getPackageName())),
                    11);
        }
    }
}
