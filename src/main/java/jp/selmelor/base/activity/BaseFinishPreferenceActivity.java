/*
 * Hosts the app's preference screens and closes on the shared finish broadcast. On Honeycomb and
 * later onCreate rewrites its own intent so PreferenceActivity opens
 * AppConstants.preferenceFragmentName directly; on older versions it inflates the preference XML
 * itself and relies on prefHelper.changeListener being registered in onResume and removed in
 * onPause. Activity results and permission results are routed to BackupExchanger and
 * LicenseManager by request code. onCreate also replaces the static PreferenceStore.preferences,
 * which other code reads.
 */
package jp.selmelor.base.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.content.LocalBroadcastManager;

import jp.selmelor.base.BaseResources;
import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.data.BuildFlags;
import jp.selmelor.base.data.Defaults;
import jp.selmelor.base.exchanger.BackupExchanger;
import jp.selmelor.base.manager.LicenseManager;
import jp.selmelor.base.preference.ActivityContext;
import jp.selmelor.base.preference.PreferenceHelper;
import jp.selmelor.base.preference.PreferenceHost;
import jp.selmelor.base.preference.PreferenceStore;
import jp.selmelor.base.util.ActivityUtil;
import jp.selmelor.base.util.ThemeResolver;

public abstract class BaseFinishPreferenceActivity extends PreferenceActivity
        implements PreferenceHost {

    /**
     * Must be assigned by the subclass before onResume on pre-Honeycomb devices, since onResume
     * and onPause read its changeListener.
     */
    protected PreferenceHelper prefHelper;
    /**
     * Forwarded unchanged to BackupExchanger.handleResult with each backup result.
     */
    protected boolean pickingBackupFile = false;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK with request code 0, 1 or 2 goes to BackupExchanger; every result,
        // handled or not, still reaches the superclass afterwards.
        switch (resultCode) {
            case Activity.RESULT_OK:
                // request codes handled by the exchanger
                switch (requestCode) {
                    case 0:
                    case 1:
                    case 2:
                        BackupExchanger.handleResult(this, data.getData(), requestCode, this.pickingBackupFile, this);
                        break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate, where PreferenceActivity builds its layout, so the theme is
        // already in place for those views.
        ActivityUtil.setup(this);
        this.setTheme(ThemeResolver.getThemeResId(ActivityContext.getThemeSetting(this)));
        // Reassigns the shared static field each time an instance is created, opening the file
        // with MODE_MULTI_PROCESS.
        PreferenceStore.preferences = this.getSharedPreferences(
                PreferenceStore.PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // The extras must be added before super.onCreate, because PreferenceActivity reads
        // EXTRA_SHOW_FRAGMENT from the intent there; the fragment arguments are a copy of the
        // intent's extras, including the fragment name just added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent intent = this.getIntent();
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AppConstants.preferenceFragmentName);
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, intent.getExtras());
        }
        super.onCreate(savedInstanceState);
        try {
            // Loads and initializes the class named by Defaults.PRELOAD_CLASS; if it is missing,
            // onCreate carries on.
            Class.forName(Defaults.PRELOAD_CLASS);
        } catch (final ClassNotFoundException e) {
            e.toString();
        }
        // Without fragments the preferences are inflated into the activity itself, using
        // propreferences when BuildFlags.isPro() returns true and preferences otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
            this.addPreferencesFromResource(BuildFlags.isPro() ?
                    BaseResources.XmlResources.propreferences :
                    BaseResources.XmlResources.preferences);
        }
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(finishReceiver,
                new IntentFilter(AppConstants.ACTION_FINISH));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so on pre-Honeycomb devices preference changes are
        // tracked only while the screen is in the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this.prefHelper.changeListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // For request code 10 LicenseManager is notified whatever the outcome, while
        // BackupExchanger is told only when the first permission was granted; an empty
        // grantResults array, as from a cancelled request, skips it. Other codes are ignored and
        // the superclass is not called.
        switch (requestCode) {
            case 10:
                LicenseManager.onPermissionResult(this);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    BackupExchanger.onStoragePermissionGranted(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this.prefHelper.changeListener);
        }
    }

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
