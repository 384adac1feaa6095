package jp.selmelor.volumekeylauncher.dialog;

import android.view.View;

import jp.selmelor.volumekeylauncher.component.VerticalDrawerLayout;

/**
 * Takes the navigation overlay off the screen once its drawer has closed.
 */
public final class DrawerStateListener implements VerticalDrawerLayout.DrawerListener {
    final DrawerOverlay overlay;

    public DrawerStateListener(DrawerOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // The window stays until the slide-out ends, and any pending row then runs.
        overlay.dismiss();
    }
}
