package jp.selmelor.volumekeylauncher.dialog;

import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/**
 * Posted once the overlay was added to its window: opens the drawer from its edge.
 */
public final class PostShowRunnable implements Runnable {
    final DrawerOverlay overlay;

    public PostShowRunnable(DrawerOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        overlay.drawerLayout.openDrawer(ExtendedAccessibilityService.instance.settings.getGravity());
    }
}
