package jp.selmelor.volumekeylauncher.dialog;

/**
 * Posted after a configuration change made the pages anew while no key sequence runs: shows the
 * row that ran on them again in the perform colour.
 */
public final class ConfigRunnable implements Runnable {
    final DrawerOverlay overlay;

    public ConfigRunnable(DrawerOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        // Recolours only when the pager still holds the adapter that showed the row. Null means
        // nothing was shown.
        if (overlay.executedAdapter != null && overlay.executedAdapter == overlay.viewPager.getAdapter())
            overlay.onActionExecuted(overlay.executedType);
    }
}
