/*
 * Orders Rects by horizontal centre when second is 1, otherwise by left edge, times first. A
 * centre is found with integer division: left 10 and right 31 give 10 + 21/2 = 20.
 */
package jp.selmelor.volumekeylauncher.comparator;

import android.graphics.Rect;

import java.util.Comparator;

import jp.selmelor.base.geometry.IntPair;

public final class RectXComparator extends IntPair implements Comparator {
	public RectXComparator(int direction, int type) {
		super(direction, type);
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		Rect a=(Rect)lhs;
		Rect b=(Rect)rhs;
		if(a==null&&b==null) { return 0; }
		if(a==null) { return first*1; }
		if(b==null) { return first*-1; }
		final Integer x1, x2;
		if(second == 1) {
			x1=a.left + (a.right - a.left)/2;
			x2=b.left + (b.right - b.left)/2;
		} else {
			x1=a.left;
			x2=b.left;
		}
		return x1.compareTo(x2) * first;
	}
}
