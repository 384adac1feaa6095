package jp.selmelor.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;

import jp.selmelor.base.exchanger.BackupExchanger;
import jp.selmelor.base.exchanger.ExchangerApp;

/**
 * Started by the other edition of the app to import this one's data: answers with a backup of
 * this app, shared through the file provider. Any other caller gets nothing.
 */
public class ImportActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result stays cancelled unless a backup is handed back, so a wrong caller and a
        // failed backup both end the same way.
        setResult(Activity.RESULT_CANCELED);
        // getCallingPackage is null when the activity was not started for a result, and equals
        // then gives false.
        if (ExchangerApp.getPackageName(this).equals(getCallingPackage())) {
            // The folder is the one filepaths.xml shares.
            final File dir = new File(getCacheDir(), "exchange");
            dir.mkdirs();
            final File file = new File(dir, getPackageName() + ".zip");
            if (BackupExchanger.createBackup(this, file)) {
                final Intent result = new Intent();
                result.setData(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
                // This grant is what lets the calling app open the returned uri; without it the
                // caller cannot read the file.
                result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setResult(Activity.RESULT_OK, result);
            }
        }
        finish();
    }
}
