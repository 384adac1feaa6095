/*
 * Stand-in for the Android support library class android.support.v4.app.FragmentManager, whose
 * place it takes. Written from the project's calls: it holds the activity whose pages it builds and
 * gives each active fragment its index.
 */
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {

	final FragmentActivity activity;

	private final List<Fragment> active = new ArrayList<Fragment>();

	FragmentManager(final FragmentActivity activity) {
		this.activity = activity;
	}

	/**
	 * Attaches the fragment to the activity and makes it active.
	 */
	void add(final Fragment fragment) {
		fragment.activity = activity;
		fragment.p = active.size();
		active.add(fragment);
	}

	/**
	 * Makes the fragment inactive again (index -1) and renumbers the others.
	 */
	void remove(final Fragment fragment) {
		active.remove(fragment);
		fragment.p = -1;
		for (int i = 0; i < active.size(); i++)
			active.get(i).p = i;
	}
}
