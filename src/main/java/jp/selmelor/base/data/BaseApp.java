package jp.selmelor.base.data;

import android.app.Application;
import android.content.Context;

import jp.selmelor.base.preference.PreferenceStore;

/**
 * The Application class of the apps built on this library. It keeps itself and its context in
 * static fields, so code without a Context of its own (helpers, static data) can reach one.
 */
@SuppressWarnings("deprecation")
public class BaseApp extends Application {

    /**
     * The application context, set when the application is created.
     */
    protected static Context appContext;

    private static BaseApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics stay null until this runs, so code that runs before Application.onCreate,
        // such as a content provider's creation, sees null.
        instance = this;
        appContext = getApplicationContext();
        // Set before any screen, receiver or service of the app runs, so they can use
        // PreferenceStore.preferences without a Context.
        PreferenceStore.preferences = getSharedPreferences(PreferenceStore.PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static Context getContext() {
        return appContext;
    }

    public static BaseApp getInstance() {
        return instance;
    }
}
