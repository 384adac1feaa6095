/*
 * Holds one target row's data; its text form is the title, which filtering and name sorting
 * compare.
 */
package jp.selmelor.volumekeylauncher.adapter.holder;

import android.graphics.drawable.Drawable;

public final class TargetEntry {
	public Drawable icon;
	public String title;
	public String key;
	public Long id;
	public Integer index;
	
	@Override
	public final String toString() {
		return title;
	}
}
