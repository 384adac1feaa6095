/*
 * Stand-in for the Android support library class android.support.v4.view.PagerAdapter, whose place
 * it takes. Written from the project's calls, under the names they use: a(ViewGroup, int) makes a
 * page, a(ViewGroup, int, Object) tells which page is shown, a(ViewGroup, Object) removes a page,
 * a(View, Object) matches a view to its page, b() counts the pages, b(int) titles one, c() tells a
 * change apart (-2: rebuild the page), and the observable adapter tells the pager of changes.
 */
package android.support.v4.view;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

	/**
	 * c(): the page stays as it is on a change.
	 */
	public static final int POSITION_UNCHANGED = -1;

	/**
	 * c(): the page is removed and made again on a change.
	 */
	public static final int POSITION_NONE = -2;

	/**
	 * The pagers showing this adapter observe it; notifyChanged() makes them rebuild their pages.
	 */
	public final DataSetObservable adapter = new DataSetObservable();

	/**
	 * Makes the page at position, adds its view to the container and returns the page's object.
	 */
	public abstract Object a(ViewGroup container, int position);

	/**
	 * Tells the adapter which page is now the one shown.
	 */
	public void a(final ViewGroup container, final int position, final Object object) {
	}

	/**
	 * Removes the page's view from the container.
	 */
	public abstract void a(ViewGroup container, Object object);

	/**
	 * Whether view is the view of the page object.
	 */
	public abstract boolean a(View view, Object object);

	/**
	 * The number of pages.
	 */
	public abstract int b();

	/**
	 * The title of the page at position; none by default.
	 */
	public CharSequence b(final int position) {
		return null;
	}

	/**
	 * What becomes of a page on a change: POSITION_UNCHANGED or POSITION_NONE.
	 */
	public int c() {
		return POSITION_UNCHANGED;
	}

	public void notifyDataSetChanged() {
		adapter.notifyChanged();
	}
}
