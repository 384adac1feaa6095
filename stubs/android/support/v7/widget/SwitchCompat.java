/*
 * Stand-in for the Android support library class android.support.v7.widget.SwitchCompat, whose
 * place it takes. Written from the project's calls: an on/off switch; the framework's Switch does
 * the work.
 */
package android.support.v7.widget;

import android.content.Context;
import android.widget.Switch;

public class SwitchCompat extends Switch {

	public SwitchCompat(final Context context) {
		super(context);
	}
}
