/*
 * Feeds a fragment pager one KeymapFragment per entry in the patterns list, with each page titled
 * by its entry's label. Fragments are created from the index alone. The list is held by reference,
 * so the count and titles follow its current contents.
 */
package jp.selmelor.volumekeylauncher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import jp.selmelor.volumekeylauncher.component.KeymapFragment;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;

public final class PatternAdapter extends FragmentStatePagerAdapter {

	private final List<KeyBinding> patterns;

	public PatternAdapter(final FragmentManager fm, final List<KeyBinding> patterns) {
		super(fm);
		this.patterns = patterns;
	}

	@Override
	public final Fragment getItem(final int index) {
		// Only the position is passed to the fragment, not the KeyBinding itself.
		return KeymapFragment.newInstance(index);
	}

	@Override
	public final int getCount() {
		return patterns.size();
	}

	@Override
	public final CharSequence getPageTitle(final int position) {
		return patterns.get(position).label;
	}

	@Override
	public final int getItemPosition(final Object object) {
		// Every page is rebuilt on each data change.
		return POSITION_NONE;
	}
}
