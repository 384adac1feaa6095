/*
 * Gives fragment-based activities the same close-on-broadcast behaviour: finishReceiver is
 * registered for finishFilter in onCreate and removed in onDestroy, and tapping the up arrow
 * finishes the activity. Unlike the plain activity base, the theme from ActivityContext is applied
 * on every API level, and homeUpEnabled only controls whether the up arrow is shown on Honeycomb
 * and later.
 */
package jp.selmelor.base.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.preference.ActivityContext;
import jp.selmelor.base.util.ThemeResolver;

@SuppressLint("NewApi")
public abstract class BaseFinishFragmentActivity extends FragmentActivity {

    protected boolean homeUpEnabled = true;
    protected final IntentFilter finishFilter = new IntentFilter(AppConstants.ACTION_FINISH);
    /**
     * Not final, so a subclass may replace it before onCreate; it must not be reassigned after
     * onCreate, because onDestroy unregisters only the receiver the field holds at that point.
     */
    protected BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied regardless of API level or homeUpEnabled.
        this.setTheme(ThemeResolver.getThemeResId(ActivityContext.getThemeSetting(this)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && homeUpEnabled)
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(finishReceiver, finishFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            switch (item.getItemId()) {
                // Only the up arrow is consumed; other items reach the superclass.
                case android.R.id.home:
                    this.finish();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
