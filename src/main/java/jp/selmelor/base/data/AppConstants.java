package jp.selmelor.base.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Names shared by the library and the app. The app's subclass fills the non-final fields from its
 * constructor, once, when the application starts.
 */
public class AppConstants {

    /**
     * Local broadcast that closes every open screen of the app.
     */
    public static final String ACTION_FINISH = "jp.selmelor.intent.action.FINISH";

    /**
     * Sent by the alarm that BootReceiver sets when the service is to start some time after boot.
     */
    public static final String ACTION_BOOT_DELAY = "jp.selmelor.intent.action.BOOT_DELAY";

    /**
     * Pause and resume requests: used as broadcast actions (SyncReceiver) and as the service's
     * boolean extras.
     */
    public static final String EXTRA_PAUSE = "jp.selmelor.intent.action.PAUSE";
    /**
     * Both values are action strings, so the same constant serves as a broadcast action and as an
     * extra key.
     */
    public static final String EXTRA_RESUME = "jp.selmelor.intent.action.RESUME";

    /**
     * Boolean extras of a pause or resume request, telling which pause reason it sets or clears.
     */
    public static final String EXTRA_PAUSED = "jp.selmelor.intent.extra.PAUSED";
    /**
     * One extra per pause reason; LicenseState keeps five reasons and counts the service paused
     * while any one of them is set.
     */
    public static final String EXTRA_FLAG_1 = "jp.selmelor.intent.extra.FLAG_1";
    public static final String EXTRA_FLAG_2 = "jp.selmelor.intent.extra.FLAG_2";
    public static final String EXTRA_FLAG_3 = "jp.selmelor.intent.extra.FLAG_3";
    public static final String EXTRA_FLAG_4 = "jp.selmelor.intent.extra.FLAG_4";

    /**
     * Boolean extra: open the overlay permission screen even when the permission is granted.
     */
    public static final String EXTRA_OPEN_OVERLAY_SETTINGS = "jp.selmelor.intent.extra.OPEN_OVERLAY_SETTINGS";

    /**
     * Extras of a finished purchase handed to the service, and of the sku to buy.
     */
    public static final String EXTRA_PURCHASED = "jp.selmelor.intent.extra.PURCHASED";
    public static final String EXTRA_SKU = "jp.selmelor.intent.extra.SKU";

    /**
     * Boolean extra of the intent that (re)starts the service.
     */
    public static final String extraStartFlag = "jp.selmelor.intent.extra.START";

    /**
     * Preference keys of the auto start settings: a boolean, and the delay after boot in
     * milliseconds as a string.
     */
    public static final String PREF_START_ON_BOOT = "pref_auto_start";
    /**
     * The delay is kept as a string and must be parsed where it is used;
     * Defaults.DEFAULT_BOOT_DELAY, "0", starts the service right after boot.
     */
    public static final String PREF_BOOT_DELAY = "pref_auto_start_delay";

    /**
     * The app's launcher screen.
     */
    public static Class<?> mainActivityClass;

    /**
     * Class name of the fragment that the settings screen shows.
     */
    public static String preferenceFragmentName;

    /**
     * Per preference key: {0, array id} shows the chosen entry of that array as the summary;
     * {2, key...} enables the listed preferences only while this one is checked.
     */
    public static final Map<String, Object[]> preferenceRules = new HashMap<String, Object[]>();

    /**
     * Public key of the store's licence and billing checks.
     */
    public static String licenseKey;

    /**
     * The app's service.
     */
    public static Class<?> serviceClass;
}
