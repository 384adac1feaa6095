/*
 * Orders Profile objects, using first as a sign multiplier and second to pick the key: 0 is
 * created time, 1 is updated time, and 2 is the lower-cased text form. With first 1, a null sorts
 * after every non-null profile, and with first -1 the order flips. Any other second value makes
 * all profiles compare equal.
 */
package jp.selmelor.volumekeylauncher.comparator;

import java.util.Comparator;
import java.util.Locale;

import jp.selmelor.base.geometry.IntPair;
import jp.selmelor.volumekeylauncher.d.profile.Profile;

public final class ItemSortComparator extends IntPair implements Comparator {
	public ItemSortComparator(int direction, int type) {
		super(direction, type);
	}

	@Override
	public final int compare(Object lhs, Object rhs) {
		Profile a=(Profile)lhs;
		Profile b=(Profile)rhs;
		if(a==null&&b==null) { return 0; }
		if(a==null) { return first*1; }
		if(b==null) { return first*-1; }
		switch(second) {
		case 0:
			// A null createdTime or updatedTime on a non-null profile throws.
			return a.createdTime.compareTo(b.createdTime) * first;
		case 1:
			return a.updatedTime.compareTo(b.updatedTime) * first;
		case 2:
			return a.toString().toLowerCase(Locale.getDefault()).compareTo(
					b.toString().toLowerCase(Locale.getDefault())) * first;
		}
		return 0;
	}
}
