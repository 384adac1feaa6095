/*
 * Stand-in for the Android support library class android.support.v7.widget.Toolbar, whose place it
 * takes. Written from the project's calls: the bar that settings screens add above their list and
 * hand to setSupportActionBar; the framework's Toolbar does the work.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

	public Toolbar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
