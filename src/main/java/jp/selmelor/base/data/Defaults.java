package jp.selmelor.base.data;

/**
 * Fixed values of the library; the app's value classes extend it.
 */
public class Defaults {

    /**
     * Type of the backup file, a zip archive.
     */
    public static final String BACKUP_MIME_TYPE = "application/zip";

    /**
     * Loaded when a settings screen starts, so its static setup runs on the main thread.
     */
    public static final String PRELOAD_CLASS = "android.os.AsyncTask";

    /**
     * Scheme prefix of the Uri that names this app's package in the system settings screens.
     */
    public static final String PACKAGE_URI_PREFIX = "package:";

    /**
     * Delay in milliseconds between boot and the start of the service, when none is set.
     */
    public static final String DEFAULT_BOOT_DELAY = "0";

    /**
     * Build.BRAND of the devices whose launcher offers no shortcuts to pick.
     */
    public static final String noShortcutBrand = "Amazon";
}
