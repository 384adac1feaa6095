/*
 * Caches one target row's child views so TargetListAdapter can rebind a recycled row without
 * looking them up again.
 */
package jp.selmelor.volumekeylauncher.adapter.holder;

import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public final class CheckViewHolder {
	public CheckBox checkBox;
	public ImageView iconView;
	public TextView nameView;
	public TextView summaryView;
	public ImageButton addButton;
}
