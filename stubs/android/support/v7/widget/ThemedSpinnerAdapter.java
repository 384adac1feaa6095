/*
 * Stand-in for the Android support library interface android.support.v7.widget.ThemedSpinnerAdapter,
 * whose place it takes. Written from the project's calls: an adapter whose drop-down views take the
 * theme they are given. It extends the framework's interface, so a Spinner hands it its theme.
 */
package android.support.v7.widget;

public interface ThemedSpinnerAdapter extends android.widget.ThemedSpinnerAdapter {
}
