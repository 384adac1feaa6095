/*
 * Holds an app's icon, package, label and activity name; its text form is the package name.
 */
package jp.selmelor.volumekeylauncher.adapter.holder;

import android.graphics.drawable.Drawable;

public final class AppEntry {
	public Drawable icon;
	public String packageName;
	public String appLabel;
	public String activityName;
	
	@Override
	public final String toString() {
		return packageName;
	}
}
