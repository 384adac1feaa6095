package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Thread utility class continuously reading from an InputStream
 */
public final class StreamGobbler extends Thread {
    /**
     * Goes in front of every logged line, so output from different streams can be told apart.
     */
    private String tag = null;
    private BufferedReader reader = null;
    /**
     * May be null. Lines are then only logged, not collected.
     */
    private List<String> lines = null;
    private LineListener listener = null;

    /**
     * Line receive listener for StreamGobbler
     */
    @SuppressWarnings("unused")
    public interface LineListener {
    }

    /**
     * Constructor for class
     *
     * @param tag    Tag to be displayed during debugging
     * @param stream InputStream to read from
     * @param lines  List<String> to put read lines into
     */
    public StreamGobbler(String tag, InputStream stream, List<String> lines) {
        this.tag = tag;
        // Uses the platform default charset, since no charset is given.
        this.reader = new BufferedReader(new InputStreamReader(stream));
        this.lines = lines;
    }

    /**
     * Gobble!
     */
    @Override
    public final void run() {
        try {
            String line;
            // readLine returns null at end of stream, which ends the thread. The line terminator
            // is stripped from each line before it is stored.
            while ((line = reader.readLine()) != null) {
                Debug.logOutput(String.format("[%s] %s", tag, line));
                // Lines are added in stream order from this thread only. A caller reading the list
                // while run() is active shares it with this thread.
                if (lines != null) {
                    lines.add(line);
                }
                if (listener != null) {
                }
            }
        } catch (IOException e) {
        }
        // Runs after a normal end or a failed read, so the reader is closed in both cases. A close
        // failure is ignored.
        try {
            reader.close();
        } catch (IOException e) {
        }
    }
}
