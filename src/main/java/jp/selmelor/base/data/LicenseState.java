package jp.selmelor.base.data;

/**
 * State of the service shared by the receivers: the licence, and the pause of the service with its
 * reasons. The service is paused while any reason is set.
 */
public final class LicenseState {

    /**
     * The licence granted to this install by the store's licence check. No check in this build
     * grants one, so it stays null and the licence-bound receivers do nothing.
     */
    private static String license;

    /**
     * All start false, so the service starts unpaused; being static, they are lost when the
     * process ends.
     */
    private static boolean paused, flag1, flag2, flag3, flag4;

    public static String getLicense() {
        return license;
    }

    public static boolean isPaused() {
        // Clearing one reason leaves the service paused while any other is still set.
        return paused || flag1 || flag2 || flag3 || flag4;
    }

    public static void setPaused(final boolean value) {
        paused = value;
    }

    public static void setFlag1(final boolean value) {
        flag1 = value;
    }

    public static void setFlag2(final boolean value) {
        flag2 = value;
    }

    public static void setFlag3(final boolean value) {
        flag3 = value;
    }

    public static void setFlag4(final boolean value) {
        flag4 = value;
    }
}
