/*
 * Application startup that, after BaseApp setup, constructs LauncherConfig with appContext and
 * then a DatabaseSchema, keeping neither object.
 */
package jp.selmelor.volumekeylauncher.data;

import jp.selmelor.base.data.BaseApp;
import jp.selmelor.volumekeylauncher.database.DatabaseSchema;

public class App extends BaseApp {

    @Override
    public void onCreate() {
        super.onCreate();

        new LauncherConfig(appContext);

        new DatabaseSchema();
    }

}
