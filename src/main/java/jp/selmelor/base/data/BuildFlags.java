package jp.selmelor.base.data;

import android.content.Context;

/**
 * Flags of this build: its edition and the store it came from.
 */
public final class BuildFlags {

    /**
     * Package name of the Amazon Appstore, the installer of apps bought there.
     */
    private static final String AMAZON_INSTALLER = "com.amazon.venezia";

    /**
     * This is the free edition.
     */
    public static boolean isPro() {
        // Always false in this build, so the free preferences XML is the one used.
        return false;
    }

    /**
     * True when the Amazon Appstore installed the app; its purchases then go through Amazon's
     * billing, any other install through Google Play's.
     */
    public static boolean isAmazon() {
        final Context context = BaseApp.getContext();
        // Needs BaseApp.onCreate to have run. The installer name is null for an app installed by
        // hand, and the constant placed first turns that into false.
        return AMAZON_INSTALLER.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }
}
