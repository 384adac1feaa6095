package jp.selmelor.base.preference;

/**
 * The screen that hosts the settings; PreferenceHelper hands it the work that needs an activity.
 */
public interface PreferenceHost {

    /**
     * Called after a restore, an import or a reset replaced the app's data or settings.
     */
    void onImportCompleted();

    /**
     * Lets the user pick a backup file; the result comes back with the given request code.
     */
    void pickBackupFile(int requestCode);

    /**
     * Restarts the service so it reads the changed settings.
     */
    void updateService();

    /**
     * Starts the exchanger app's import activity; its result comes back with the request code.
     */
    void startImportActivity(int requestCode);

    /**
     * True when storage may be written now; otherwise the permission is asked and the answer
     * reaches BackupExchanger.onStoragePermissionGranted.
     */
    boolean checkStoragePermission();
}
