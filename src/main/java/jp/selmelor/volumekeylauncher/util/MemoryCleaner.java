/*
 * Holds a Handler bound to the constructing thread's looper, which CleanupTask uses to post
 * toasts.
 */
package jp.selmelor.volumekeylauncher.util;

import android.os.Handler;

public final class MemoryCleaner {
	final Handler handler;

	public MemoryCleaner() {
		handler = new Handler();
	}

}
