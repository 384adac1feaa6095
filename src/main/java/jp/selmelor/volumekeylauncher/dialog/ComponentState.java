/*
 * Plain mutable holder pairing a list of ComponentName values with a stepsBack count, starting
 * empty and at zero.
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.List;

public final class ComponentState {
    public int stepsBack = 0;

    public List<ComponentName> components = new ArrayList<>();
}
