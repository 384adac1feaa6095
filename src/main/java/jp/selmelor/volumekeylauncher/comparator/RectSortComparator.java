/*
 * Orders Rects. When second is 1 it compares top edges, times first. Otherwise it compares bottom
 * edges, times first, and breaks ties by left edge. That tie-break is not multiplied by first, so
 * equal bottoms always fall back to left edges in ascending order.
 */
package jp.selmelor.volumekeylauncher.comparator;

import android.graphics.Rect;

import java.util.Comparator;

import jp.selmelor.base.geometry.IntPair;

public final class RectSortComparator extends IntPair implements Comparator {
	public RectSortComparator(int direction, int type) {
		super(direction, type);
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		Rect a=(Rect)lhs;
		Rect b=(Rect)rhs;
		if(a==null&&b==null) { return 0; }
		if(a==null) { return first*1; }
		if(b==null) { return first*-1; }
		Integer x1, x2;
		if(second == 1) {
			x1=a.top;
			x2=b.top;
			return x1.compareTo(x2) * first;
		} else {
			x1=a.bottom;
			x2=b.bottom;
			final int value=x1.compareTo(x2);
			if(value == 0) {
				x1=a.left;
				x2=b.left;
				return x1.compareTo(x2);
			} else {
				return value * first;
			}
		}
	}
}
