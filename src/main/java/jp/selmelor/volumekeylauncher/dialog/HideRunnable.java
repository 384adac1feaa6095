package jp.selmelor.volumekeylauncher.dialog;

/**
 * Posted navigationDelayClose after a key sequence ended: closes the drawer, and DrawerStateListener
 * then takes the overlay off the screen.
 */
public final class HideRunnable implements Runnable {
    final DrawerOverlay overlay;

    public HideRunnable(DrawerOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        // drawerLayout must already be set by the service.
        overlay.drawerLayout.closeDrawers();
    }
}
