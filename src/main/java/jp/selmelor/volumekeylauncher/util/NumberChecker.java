/*
 * Accepts an optional minus sign then digits only: "-12" passes, "1.5" and "+3" fail.
 */
package jp.selmelor.volumekeylauncher.util;

import java.util.regex.Pattern;

public final class NumberChecker {

	public static boolean isNumeric(String str) {
		return Pattern.compile("\\A[-]?[0-9]+\\z").matcher(str).find();
	}

}
