package jp.selmelor.base.exchanger;

import android.content.Context;

import jp.selmelor.base.data.BuildFlags;

/**
 * The app that data is imported from: the other edition of this app. The pro edition's package
 * is the free edition's with {@link #PRO_SUFFIX} added.
 */
public final class ExchangerApp {

    private static final String PRO_SUFFIX = ".pro";

    public static String getPackageName(final Context context) {
        final String own = context.getPackageName();
        // Example: in the pro build, package "x.pro" gives "x". Otherwise ".pro" is appended, so
        // "x" gives "x.pro".
        return BuildFlags.isPro() && own.endsWith(PRO_SUFFIX)
                ? own.substring(0, own.length() - PRO_SUFFIX.length()) : own + PRO_SUFFIX;
    }
}
