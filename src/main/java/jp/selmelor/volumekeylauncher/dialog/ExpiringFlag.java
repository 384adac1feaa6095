package jp.selmelor.volumekeylauncher.dialog;

import android.os.Handler;

/**
 * Lets the volume keys reach the system for a while after the volume panel was opened, so the
 * user can set the volume in it. Both flags fall back to false when the time runs out.
 */
public final class ExpiringFlag {
    /**
     * As long as the system's volume panel stays up after the last change.
     */
    private static final long TIMEOUT = 3000L;

    /**
     * While set, the service passes every key to the system.
     */
    public boolean active;
    /**
     * Set while the panel opened by refresh() is held up, so a volume change belongs to it.
     */
    public boolean held;

    /**
     * Runs the expiry on the thread that created this flag.
     */
    private final Handler handler = new Handler();
    private final Runnable expiry = new Runnable() {
        @Override
        public void run() {
            active = false;
            held = false;
        }
    };

    /**
     * Called right after the volume panel was opened: the keys go to the system from now on.
     */
    public void refresh() {
        active = true;
        held = true;
        reset();
    }

    /**
     * Starts the time again, since a volume change keeps the panel up as long again.
     */
    public void reset() {
        // Removing first keeps one expiry pending, so each call moves the end to 3000 ms from now.
        handler.removeCallbacks(expiry);
        handler.postDelayed(expiry, TIMEOUT);
    }
}
