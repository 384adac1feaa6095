/*
 * Refreshes RootAccess whenever a package is added. A caller registers packageReceiver with
 * packageFilter. The constructor fills the filter with ACTION_PACKAGE_ADDED and a data scheme,
 * because package broadcasts carry a data URI and a filter without a scheme would not match them.
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.base.root.RootAccess;

public final class PackageWatcher {
    public final IntentFilter packageFilter = new IntentFilter();

    public final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every matching broadcast; the intent's contents are not read.
            RootAccess.refresh();
        }
    };

    public PackageWatcher() {
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme(Base64Codec.decodeBase64("cGFja2FnZQ=="));
    }
}
