package jp.selmelor.volumekeylauncher.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.adapter.NavigationPagerAdapter;
import jp.selmelor.volumekeylauncher.component.VerticalDrawerLayout;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/**
 * The navigation overlay shown while a key sequence runs: a window at the top or bottom edge of
 * the screen whose drawer holds one page per press. It passes touches through and takes no focus.
 */
public final class DrawerOverlay {
    /**
     * Set by the service from R.layout.navigation; null until then.
     */
    public ViewGroup rootView;
    public ViewPager viewPager;
    public VerticalDrawerLayout drawerLayout;
    public final Handler handler = new Handler();
    public final WindowManager windowManager = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
    /**
     * The window fills the width with its content's height; the gravity set in updateLayoutParams
     * puts it at the top or bottom.
     */
    @SuppressLint("InlinedApi")
    public final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT);
    /**
     * A screenshot row run while the overlay is up; it runs once dismiss() has taken the overlay
     * off the screen, so the overlay is not in the picture.
     */
    public KeymapRow pendingRow;
    /**
     * The last row type shown as run, and the pages it was shown on, so ConfigRunnable can show it
     * again on the pages made anew.
     */
    int executedType;
    PagerAdapter executedAdapter;

    /**
     * Whether the overlay is in its window.
     */
    public boolean isShowing() {
        return rootView != null && rootView.getParent() != null;
    }

    /**
     * Puts the window at the edge the drawer opens from.
     */
    public void updateLayoutParams() {
        // Takes effect when the window is next added or updated with these params.
        layoutParams.gravity = ExtendedAccessibilityService.instance.settings.getGravity();
    }

    /**
     * Takes the overlay off the screen and drops what was still to run on it; then runs the
     * pending row.
     */
    public void dismiss() {
        // Drops anything still posted, so a queued open, close or recolour does not run on a
        // removed overlay.
        handler.removeCallbacksAndMessages(null);
        if (isShowing())
            windowManager.removeViewImmediate(rootView);
        if (pendingRow != null) {
            KeymapRow row = pendingRow;
            // Cleared before execute, so a dismiss reached from the row does not run it twice.
            pendingRow = null;
            row.execute();
        }
    }

    /**
     * Shows the row just run on the current page in the perform colour: type 0x0001 is the click
     * row, 0x1000 the long-click row.
     */
    public void onActionExecuted(int type) {
        // Other adapters have no click rows to colour.
        if (viewPager == null || !(viewPager.getAdapter() instanceof NavigationPagerAdapter))
            return;
        View page = ((NavigationPagerAdapter) viewPager.getAdapter()).currentView;
        if (page == null)
            return;
        // Recorded only once a page exists, so ConfigRunnable never refers to an empty pager.
        executedType = type;
        executedAdapter = viewPager.getAdapter();
        int color = ExtendedAccessibilityService.instance.settings.navigationPerformFontColor;
        // Any type other than 0x1000 colours the click row.
        if (type == 0x1000) {
            ((TextView) page.findViewById(R.id.navigation_longclick)).setTextColor(color);
            ((TextView) page.findViewById(R.id.navigation_longclick_text)).setTextColor(color);
        } else {
            ((TextView) page.findViewById(R.id.navigation_click)).setTextColor(color);
            ((TextView) page.findViewById(R.id.navigation_click_text)).setTextColor(color);
        }
    }
}
