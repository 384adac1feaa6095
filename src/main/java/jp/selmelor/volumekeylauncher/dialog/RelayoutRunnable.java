package jp.selmelor.volumekeylauncher.dialog;

/**
 * Posted after a configuration change took the touchpad down: shows it again over the nodes as
 * they are laid out now.
 */
public final class RelayoutRunnable implements Runnable {
    final AccessibilityOverlay overlay;

    public RelayoutRunnable(AccessibilityOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        if (overlay.shown)
            overlay.show();
    }
}
