/*
 * Orders TargetEntry objects, using first as a sign multiplier and second to pick the key: 0 is
 * index, 1 is id, and 2 is the lower-cased title. A null index or id on a non-null entry throws
 * when compared. With first 1, null entries sort last, and any other second value makes all
 * entries compare equal.
 */
package jp.selmelor.volumekeylauncher.comparator;

import java.util.Comparator;
import java.util.Locale;

import jp.selmelor.base.geometry.IntPair;
import jp.selmelor.volumekeylauncher.adapter.holder.TargetEntry;

public final class TargetSortComparator extends IntPair implements Comparator {
	public TargetSortComparator(int direction, int type) {
		super(direction, type);
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		TargetEntry a=(TargetEntry)lhs;
		TargetEntry b=(TargetEntry)rhs;
		if(a==null&&b==null) { return 0; }
		if(a==null) { return first*1; }
		if(b==null) { return first*-1; }
		switch(second) {
		case 0:
			return a.index.compareTo(b.index) * first;
		case 1:
			return a.id.compareTo(b.id) * first;
		case 2:
			return a.toString().toLowerCase(Locale.getDefault()).compareTo(
					b.toString().toLowerCase(Locale.getDefault())) * first;
		}
		return 0;
	}
}
