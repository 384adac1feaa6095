package jp.selmelor.base.io;

import android.content.Context;
import android.util.TypedValue;

public final class DimensionUtils {

    /**
     * Converts density-independent pixels to pixels of the context's display, rounded.
     */
    public static int toPixels(final Context context, final int dp) {
        // Example: 16 dp gives 32 pixels at density 2.0 and 24 pixels at density 1.5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
