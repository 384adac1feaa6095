/*
 * Named on/off switch attached to a profile; its state is an int where only 1 counts as enabled,
 * so any other value reads as disabled.
 */
package jp.selmelor.volumekeylauncher.d.profile;

public final class Toggle {

    public String name;

    // 0 disabled, 1 enabled
    public int enabledState = 1;

    public Profile profile;

    public void setEnabled(boolean enable) {
        this.enabledState = enable ? 1 : 0;
    }

    public boolean isEnabled() {
        return this.enabledState == 1;
    }

}
