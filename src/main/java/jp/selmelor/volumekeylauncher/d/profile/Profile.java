/*
 * Mutable profile record: a name, optional created and updated times, an id starting at 0, two
 * sets of disabled key codes, and keymap rows nested under two int keys; toString returns the
 * name.
 */
package jp.selmelor.volumekeylauncher.d.profile;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

public final class Profile {

    public String name;

    public Long createdTime;

    public Long updatedTime;

    public long id = 0;

    public Set<Integer> disabledKeyCodes = new HashSet<>();

    public Set<Integer> navigationDisabledKeyCodes = new HashSet<>();

    public SparseArray<SparseArray<KeymapRow>> entriesByCode = new SparseArray<>();

    @Override
    public String toString() {
        return name;
    }

}
