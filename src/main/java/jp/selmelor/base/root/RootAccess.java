package jp.selmelor.base.root;

import java.util.List;

import jp.selmelor.volumekeylauncher.util.ShellExecutor;

/**
 * Whether root (an su binary) is available; the check runs off the calling thread and its answer
 * is kept until the next refresh.
 */
public final class RootAccess {

    /**
     * The field is volatile because the check thread writes it while other threads read it. It
     * stays false until the first check finishes.
     */
    private static volatile boolean available;
    private static boolean checked;

    /**
     * Checks once; later calls keep the answer.
     */
    public static synchronized void init() {
        if (!checked)
            refresh();
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Checks again, for example after a package was installed.
     */
    public static synchronized void refresh() {
        // This is set before the thread starts, so a later init starts no second check.
        checked = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> output = ShellExecutor.execute(ShellExecutor.RootCheckCommand.check_su_binary);
                // A null or empty output from the check counts as no root.
                available = output != null && !output.isEmpty();
            }
        }).start();
    }
}
