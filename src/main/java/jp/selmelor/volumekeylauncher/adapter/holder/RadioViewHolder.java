/*
 * Caches one row's radio button, three text views and delete button for rebinding a recycled row.
 */
package jp.selmelor.volumekeylauncher.adapter.holder;

import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

public final class RadioViewHolder {
	public RadioButton radioButton;
	public TextView titleView;
	public TextView addedView;
	public TextView updatedView;
	public ImageButton deleteButton;
}
