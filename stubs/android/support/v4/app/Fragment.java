/*
 * Stand-in for the Android support library class android.support.v4.app.Fragment, whose place it
 * takes. Written from the project's calls, under the names they use: r (arguments), p (index),
 * f() (context), g() (activity), h() (resources) and a(LayoutInflater, ViewGroup) (the view).
 */
package android.support.v4.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

	/**
	 * The arguments the fragment was made with.
	 */
	public Bundle r;

	/**
	 * The fragment's index in its FragmentManager; negative until the fragment is active.
	 */
	public int p = -1;

	FragmentActivity activity;

	View view;

	/**
	 * The context the fragment is attached to, or null before.
	 */
	public Context f() {
		return activity;
	}

	/**
	 * The activity the fragment is attached to, or null before.
	 */
	public FragmentActivity g() {
		return activity;
	}

	public Resources h() {
		if (activity == null)
			throw new IllegalStateException("Fragment " + this + " not attached to Activity");
		return activity.getResources();
	}

	/**
	 * Creates the fragment's view; a fragment without a view returns null.
	 */
	public View a(final LayoutInflater inflater, final ViewGroup container) {
		return null;
	}
}
