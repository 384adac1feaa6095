/*
 * Runnable that asks the system to kill background processes and, when asked to, posts a toast
 * through the MemoryCleaner's handler. The toast gives the megabytes of available memory gained,
 * sampled before and after the kills.
 */
package jp.selmelor.volumekeylauncher.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import jp.selmelor.base.manager.ProcessManager;
import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.App;

public final class CleanupTask implements Runnable {
	final MemoryCleaner cleaner;
	final boolean showToast;

	public CleanupTask(MemoryCleaner cleaner, boolean showToast) {
		this.cleaner = cleaner;
		this.showToast = showToast;
	}

	@Override public final void run() {
		ActivityManager am = (ActivityManager) App.getContext().getSystemService(
				Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		long availBefore = memoryInfo.availMem;

		// Below API 22 the process list comes from ActivityManager; from API 22 on, ProcessManager
		// supplies it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
				am.killBackgroundProcesses(info.processName);
			}
		} else {
			for (ProcessManager.Process processInfo : ProcessManager.getRunningProcesses()) {
				am.killBackgroundProcesses(processInfo.name);
			}
		}

		am.getMemoryInfo(memoryInfo);
		if (showToast) {
			// Bytes to whole megabytes: a gain of 52,428,800 bytes gives 50, and a drop is shown
			// as 0.
			final int freedMemoryMB = (int) ((memoryInfo.availMem - availBefore) / 1048576L);
			// The toast is posted to the handler's thread, not shown from the thread running this
			// task.
			cleaner.handler.post(new Runnable() {
				@Override public void run() {
					Toast.makeText(App.getContext(),
							App.getContext().getString(R.string.toast_clean_up, freedMemoryMB < 0 ? 0 : freedMemoryMB),
							Toast.LENGTH_SHORT)
					.show();
				}
			});
		}
	}

}
