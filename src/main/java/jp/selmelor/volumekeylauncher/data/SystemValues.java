/*
 * Holds string and number constants, each decoded from Base64 once when the class initializes:
 * preference value strings, a day length in milliseconds, package and settings identifiers, and
 * shell command strings. Some constants are built by joining an earlier field with a suffix. Each
 * of these must stay declared after the field it builds on.
 */
package jp.selmelor.volumekeylauncher.data;

import jp.selmelor.base.data.Defaults;
import jp.selmelor.base.io.Base64Codec;

public class SystemValues extends Defaults {

    /**-----------------------------------------------------------------------------
     * Constants
     *
     */
    public static final String defaultValue = Base64Codec.decodeBase64("ZGVmYXVsdA==");
    public static final String keyboardValue = Base64Codec.decodeBase64("a2V5Ym9hcmQ=");
    public static final String lockScreenValue = Base64Codec.decodeBase64("bG9ja3NjcmVlbg==");

    /**
     * The decoded text goes through Integer.parseInt. Text that is not a plain int would throw
     * while the class initializes, and every field of the class would then be unavailable.
     */
    public static final int dayMillis = Integer.parseInt(Base64Codec.decodeBase64("ODY0MDAwMDA="));

    /**
     * IntentLauncher uses this both as the scheme of a URI joined with ':' and as the scheme given
     * to Uri.fromParts.
     */
    public static final String appUriScheme = Base64Codec.decodeBase64("cGFja2FnZQ==");
    public static final String settingsPackage = Base64Codec.decodeBase64("Y29tLmFuZHJvaWQuc2V0dGluZ3M=");
    /**
     * Formed by appending a suffix to settingsPackage, so changing settingsPackage changes both values.
     */
    public static final String settingsActivityClass = settingsPackage + Base64Codec.decodeBase64("LlNldHRpbmdz");

    public static final String[] rootShellCommand = {
            Base64Codec.decodeBase64("c3U=")};
    public static final String exitCommand = Base64Codec.decodeBase64("ZXhpdA==");
    public static final String inputKeyEventCommand = Base64Codec.decodeBase64("aW5wdXQga2V5ZXZlbnQg");
    public static final String rebootCommand = Base64Codec.decodeBase64("cmVib290");
    /**
     * The two variants share rebootCommand and differ only in the word after the space.
     */
    public static final String rebootBootloaderCommand = rebootCommand + " " + Base64Codec.decodeBase64("Ym9vdGxvYWRlcg==");
    public static final String rebootRecoveryCommand = rebootCommand + " " + Base64Codec.decodeBase64("cmVjb3Zlcnk=");
    public static final String testSettingsCommand = Base64Codec.decodeBase64("YW0gc3RhcnQgY29tLmFuZHJvaWQuc2V0dGluZ3MvLlRlc3RpbmdTZXR0aW5ncw==");
}
