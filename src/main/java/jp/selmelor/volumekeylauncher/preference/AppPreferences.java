/*
 * Reads and writes app settings as static calls on the inherited preferences store, each keyed by
 * a string resource looked up through the app context. Getters return a fixed default when the key
 * is absent, and every setter commits at once. The trial-end flag is also copied into
 * ActivityState's dirty flag, either on a read while that flag is clear or by endTrial.
 */
package jp.selmelor.volumekeylauncher.preference;

import java.util.HashSet;
import java.util.Set;

import jp.selmelor.base.preference.PreferenceStore;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.App;

public final class AppPreferences extends PreferenceStore {

	/**
	 * A new empty set is returned when no set has been stored yet.
	 */
	public static Set<String> getSkus() {
		return preferences.getStringSet(
				App.getContext().getString(R.string.key_skus),
				new HashSet<String>()
				);
	}

	public static int getPattern() {
		// Returns 12291 when no pattern has been stored.
		return preferences.getInt(
				App.getContext().getString(R.string.key_pattern),
				12291
				);
	}

	public static long getPatternId() {
		return preferences.getLong(
				App.getContext().getString(R.string.key_pattern_id),
				1
				);
	}

	public static boolean isEnabled() {
		return preferences.getBoolean(
				App.getContext().getString(R.string.key_enable),
				false);
	}

	public static boolean isTrialEnded() {
		// The stored trial flag is copied into ActivityState only while it is not dirty; once
		// dirty, it is left as is. The return value below is read from the store either way.
		if (!ActivityState.isDirty()) {
			ActivityState.setDirty(preferences.getBoolean(
					App.getContext().getString(R.string.key_trial_end),
					false));
		}
		return preferences.getBoolean(App.getContext()
				.getString(R.string.key_trial_end), false);
	}

	/**
	 * Whether the user chose not to see the dialog again; keyId is the string id of its key.
	 */
	public static boolean isDialogSuppressed(int keyId) {
		return preferences.getBoolean(
				App.getContext().getString(keyId),
				false);
	}

	public static void endTrial() {
		// The dirty flag is set before the commit, so later isTrialEnded calls no longer overwrite
		// it from the store.
		ActivityState.setDirty(true);

		preferences.edit()
		.putBoolean(
				App.getContext().getString(R.string.key_trial_end),
				true)
				.commit();
	}

	// 		SET ================================================================================
	public static void setEnabled(boolean enable) {
		preferences.edit()
		.putBoolean(
				App.getContext().getString(R.string.key_enable),
				enable
				)
				.commit();
	}

	public static void setDialogSuppressed(int keyId, boolean suppressed) {
		preferences.edit()
		.putBoolean(
				App.getContext().getString(keyId),
				suppressed
				)
				.commit();
	}

	/**
	 * The given set replaces whatever set was stored under this key.
	 */
	public static void setSkus(Set<String> skuSet) {
		preferences.edit()
		.putStringSet(
				App.getContext().getString(R.string.key_skus),
				skuSet
				)
				.commit();
	}

	public static void setPattern(int pattern) {
		preferences.edit()
		.putInt(
				App.getContext().getString(R.string.key_pattern),
				pattern
				)
				. commit();
	}

	public static void setPatternId(long patternId) {
		preferences.edit()
		.putLong(
				App.getContext().getString(R.string.key_pattern_id),
				patternId
				)
				.commit();
	}
}
