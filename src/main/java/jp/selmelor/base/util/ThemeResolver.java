package jp.selmelor.base.util;

import jp.selmelor.base.R;

/**
 * Turns the theme setting into the style the screens and dialogs use.
 */
public final class ThemeResolver {

    /**
     * Styles in the order of entries_theme_preference.
     */
    private static final int[] THEMES = {R.style.BaseTheme_Light, R.style.BaseTheme_Dark};

    public static int getThemeResId(final int themeSetting) {
        // themeSetting must be 0 or 1. Any other index throws ArrayIndexOutOfBoundsException.
        return THEMES[themeSetting];
    }
}
