package jp.selmelor.base.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the running processes that /proc shows; from Android 5.1 on, ActivityManager lists only
 * the app's own.
 */
public final class ProcessManager {

    public static final class Process {
        /**
         * The process name, which for an app's process is its package name.
         */
        public final String name;

        Process(final String name) {
            this.name = name;
        }
    }

    /**
     * The processes whose command line can be read; kernel threads, which have none, are left out.
     */
    public static List<Process> getRunningProcesses() {
        final List<Process> processes = new ArrayList<Process>();
        final File[] files = new File("/proc").listFiles();
        if (files == null)
            return processes;
        for (final File file : files) {
            // Only directories named all in digits are processes. Entries such as "self" or "net"
            // are skipped.
            if (!file.isDirectory() || !file.getName().matches("\\d+"))
                continue;
            // A kernel thread has an empty cmdline, and an unreadable one gives null. Both are
            // left out.
            final String name = readCommand(new File(file, "cmdline"));
            if (name != null && name.length() > 0)
                processes.add(new Process(name));
        }
        return processes;
    }

    /**
     * The first argument of the command line, which ends at the first NUL byte.
     */
    private static String readCommand(final File file) {
        try {
            final InputStream in = new FileInputStream(file);
            try {
                // Only the first 256 bytes are read, so a longer first argument is cut at that
                // length.
                final byte[] buffer = new byte[256];
                final int len = in.read(buffer);
                if (len <= 0)
                    return null;
                int end = 0;
                // Example: the bytes "app\0--x" give an end of 3, so the name is "app".
                while (end < len && buffer[end] != 0)
                    ++end;
                return new String(buffer, 0, end).trim();
            } finally {
                in.close();
            }
        } catch (IOException | SecurityException e) {
            // A process that exits or cannot be read during the scan is skipped, and the scan goes
            // on.
            return null;
        }
    }
}
