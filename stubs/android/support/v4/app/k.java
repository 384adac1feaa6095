/*
 * Stand-in for the Android support library's fragment pager adapter that the project calls by its
 * shrunk name android.support.v4.app.k, whose place it takes. Written from the project's calls: a
 * PagerAdapter whose pages are fragments; a(int) gives the fragment of a page, and the page shows
 * the view that fragment's a(LayoutInflater, ViewGroup) creates.
 */
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class k extends PagerAdapter {

	private final FragmentManager fragmentManager;

	public k(final FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	/**
	 * The fragment of the page at index.
	 */
	public abstract Fragment a(int index);

	@Override
	public Object a(final ViewGroup container, final int position) {
		final Fragment fragment = a(position);
		fragmentManager.add(fragment);
		fragment.view = fragment.a(LayoutInflater.from(fragmentManager.activity), container);
		if (fragment.view != null)
			container.addView(fragment.view);
		return fragment;
	}

	@Override
	public void a(final ViewGroup container, final Object object) {
		final Fragment fragment = (Fragment) object;
		if (fragment.view != null)
			container.removeView(fragment.view);
		fragment.view = null;
		fragmentManager.remove(fragment);
	}

	@Override
	public boolean a(final View view, final Object object) {
		return ((Fragment) object).view == view;
	}
}
