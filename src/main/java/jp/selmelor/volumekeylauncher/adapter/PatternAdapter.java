package jp.selmelor.volumekeylauncher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.k;

import java.util.List;

import jp.selmelor.volumekeylauncher.component.KeymapFragment;
import jp.selmelor.volumekeylauncher.d.profile.KeyBinding;

/**
 * One KeymapFragment page per key binding, with the binding title as the page title.
 */
public final class PatternAdapter extends k {

	private final List<KeyBinding> patterns;

	public PatternAdapter(final FragmentManager fm, final List<KeyBinding> patterns) {
		super(fm);
		this.patterns = patterns;
	}

	@Override
	public final Fragment a(final int index) {
		return KeymapFragment.newInstance(index);
	}

	@Override
	public final int b() {
		return patterns.size();
	}

	@Override
	public final CharSequence b(final int position) {
		return patterns.get(position).label;
	}

	@Override
	public final int c() {
		// Returns -2, the pager's "position none" value, so every page is rebuilt on each data
		// change.
		return -2;
	}
}
