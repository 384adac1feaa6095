/*
 * Supplies app-specific settings to the shared base code: string keys for a broadcast action and
 * intent extras, two pixel sizes, and a constructor that fills inherited AppConstants fields. The
 * static constants are computed once, when the class initializes. The pixel sizes call
 * App.getInstance(), so the application object must exist before this class is first used. The
 * constructor registers preference rules under keys taken from string resources. Each rule is an
 * array that starts with a number, followed by either an entries array resource id or a list of
 * other preference keys.
 */
package jp.selmelor.volumekeylauncher.data;

import android.content.Context;

import jp.selmelor.base.data.AppConstants;
import jp.selmelor.base.io.Base64Codec;
import jp.selmelor.base.io.DimensionUtils;
import jp.selmelor.volumekeylauncher.MainActivity;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.preference.GeneralPreferenceFragment;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/**
 * Extends AppConstants, so the constructor fills inherited fields the base code reads, such as
 * mainActivityClass, serviceClass and preferenceRules.
 */
public final class LauncherConfig extends AppConstants {

    /**-----------------------------------------------------------------------------
     * Constants
     *
     */
    public static final String toggleBroadcastAction = Base64Codec.decodeBase64("QVBQX1NUQVRFX0NIQU5HRQ==");
    /**
     * The extra names are decoded once, at class initialization. Senders and receivers of these
     * intents must agree on the decoded values, not on these field names.
     */
    public static final String extraPackageName = Base64Codec.decodeBase64("RVhUUkFfUEFDS0FHRV9OQU1F");
    public static final String extraClassName = Base64Codec.decodeBase64("RVhUUkFfQ0xBU1NfTkFNRQ==");
    public static final String extraPatternId = Base64Codec.decodeBase64("RVhUUkFfUEFUVEVSTl9JRA==");
    public static final String extraBilling = Base64Codec.decodeBase64("RVhUUkFfQklMTElOR19TS1U=");
    public static final String extraNotification = Base64Codec.decodeBase64("RVhUUkFfTk9USUZJQ0FUSU9O");

    /**
     * Both sizes are converted to pixels by DimensionUtils using the application instance, from 40
     * here and 5 below, so the results can differ between devices.
     */
    public static final int iconSizeLarge = DimensionUtils.toPixels(App.getInstance(), 40);
    public static final int iconSizeSmall = DimensionUtils.toPixels(App.getInstance(), 5);

    public LauncherConfig(Context context) {
        mainActivityClass = MainActivity.class;
        preferenceFragmentName = GeneralPreferenceFragment.class.getName();
        // Rules come in two shapes: a leading 2 followed by other preference keys, as for the
        // wakeup key here, or a leading 0 followed by an array resource id of allowed entries, as
        // for the timeout keys below.
        preferenceRules.put(context.getString(R.string.key_wakeup), new Object[]{2, context.getString(R.string.key_wakeup_saving)});
        preferenceRules.put(context.getString(R.string.key_timeout_click), new Integer[]{0, R.array.entries_timeout_preference});
        preferenceRules.put(context.getString(R.string.key_timeout_long_click), new Integer[]{0, R.array.entries_timeout_preference});
        preferenceRules.put(context.getString(R.string.key_navigation_alignment), new Integer[]{0, R.array.entries_alignment_preference});
        preferenceRules.put(context.getString(R.string.key_navigation_delay_close), new Integer[]{0, R.array.entries_delay_preference});
        // After its leading 2, the navigation rule lists eight dependent navigation keys. These
        // include the alignment and delay-close keys, which also have their own entry rules above.
        preferenceRules.put(context.getString(R.string.key_navigation), new Object[]{2,
                context.getString(R.string.key_navigation_alignment),
                context.getString(R.string.key_navigation_title_bg_color),
                context.getString(R.string.key_navigation_title_font_color),
                context.getString(R.string.key_navigation_bg_color),
                context.getString(R.string.key_navigation_font_color),
                context.getString(R.string.key_navigation_perform_font_color),
                context.getString(R.string.key_navigation_border_color),
                context.getString(R.string.key_navigation_delay_close)});
        preferenceRules.put(context.getString(R.string.key_touchpad_speed), new Integer[]{0, R.array.entries_speed_preference});
        preferenceRules.put(context.getString(R.string.key_touchpad_frame_width), new Integer[]{0, R.array.entries_frame_size_preference});

        licenseKey = "YOUR_LICENSE_PUBLIC_KEY";

        // IntentLauncher.startExtendedService reads serviceClass through AppConstants to build the
        // intent that starts the service.
        serviceClass = ExtendedAccessibilityService.class;
    }
}
