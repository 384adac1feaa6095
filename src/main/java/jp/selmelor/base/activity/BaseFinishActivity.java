/*
 * Closes the activity when a local broadcast with AppConstants.ACTION_FINISH arrives, so one
 * broadcast finishes every open instance that has registered. onCreate registers finishReceiver
 * and onDestroy unregisters it, which ties the registration to the activity's lifetime. On
 * Honeycomb and later, when homeUpEnabled is true, onCreate applies the theme chosen through
 * ActivityContext and shows the action bar's up arrow, and tapping that arrow finishes the
 * activity.
 */
package jp.selmelor.base.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.preference.ActivityContext;
import jp.selmelor.base.util.ThemeResolver;

public abstract class BaseFinishActivity extends Activity {

    /**
     * Read only in onCreate, so a subclass must set it to false before onCreate runs, for example
     * in a field initializer, to keep both the theme change and the up arrow off.
     */
    protected boolean homeUpEnabled = true;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && homeUpEnabled) {
            this.setTheme(ThemeResolver.getThemeResId(ActivityContext.getThemeSetting(this)));
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Registered through the application context, while onDestroy passes the activity; both
        // reach the same manager because LocalBroadcastManager keeps one instance per application.
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(this.finishReceiver,
                new IntentFilter(AppConstants.ACTION_FINISH));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            switch (item.getItemId()) {
                // The up arrow reports android.R.id.home and is consumed here; any other item, and
                // every item before Honeycomb, goes to the superclass.
                case android.R.id.home:
                    this.finish();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            finish();
        }
    };
}
