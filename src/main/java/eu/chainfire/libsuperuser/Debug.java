package eu.chainfire.libsuperuser;

/**
 * Debug logging helpers for Superuser commands and their output.
 */
public final class Debug {
    /**
     * Stays null here, so log() always takes the branch that builds the message.
     */
    private static Logger logger = null;
    private static boolean enabled = false;
    /**
     * All 16 low bits set, so every type up to 65535 passes. For example, 65535 & 2 == 2. With a
     * mask of 2, type 4 gives 0 and is dropped.
     */
    private static int logMask = 65535;

    private static boolean ready = true;

    private static void log(int type, String tag, String s) {
        if (!enabled) return;
        // Every bit of type must be present in the mask, not just one of them.
        if ((logMask & type) != type) return;

        if (logger == null) {
        	// The message is built but not written anywhere
        	StringBuilder log = new StringBuilder();
        	
        	log.append("[libsuperuser]"); 

        	log.append("[").append(tag).append("]");
        	
        	// Separates the "[libsuperuser][C]" prefix from the text unless the text already
        	// starts with a bracket or a space.
        	if ((!s.startsWith("[")) && (!s.startsWith(" "))) {
        		log.append(" ");
        	}
        	
        	log.append(s);
        }
    }

    public static void logCommand(String s) {
        // Type bit 2, tag "C".
        log(2, "C", s);
    }

    public static void logOutput(String s) {
        // Type bit 4, tag "O". StreamGobbler sends each line it reads through here.
        log(4, "O", s);
    }

    /**
     * Interface for a custom logger.
     */
    public interface Logger {
    }
}
