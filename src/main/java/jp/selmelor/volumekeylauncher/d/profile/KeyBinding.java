/*
 * Mutable record of a key code, its label and an int state that starts at 0.
 */
package jp.selmelor.volumekeylauncher.d.profile;

public final class KeyBinding {

    public int keyCode;

    public String label;

    public int state = 0;

}
