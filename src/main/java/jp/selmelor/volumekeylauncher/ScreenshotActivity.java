/*
 * Takes a screenshot and finishes at once, leaving a delayed job on the main looper to do the
 * capture after this screen has closed. From Android 9 the job asks the accessibility service's
 * instance for the screenshot. Before that, the user's capture consent comes back to
 * onActivityResult, which schedules capture; capture mirrors the display onto an ImageReader,
 * keeps the first frame, releases the projection and hands the cropped bitmap to save. A toast
 * follows only when the intent asked for it and the shot succeeded.
 */
package jp.selmelor.volumekeylauncher;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.selmelor.volumekeylauncher.data.LauncherConfig;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/**
 * Takes a screenshot for the SCREENSHOT action. From Android 9 the accessibility service asks the
 * system for one; before that the screen is captured through a media projection and saved as a
 * PNG in this app's pictures folder. The capture waits until this screen has gone.
 */
@SuppressLint("NewApi")
public class ScreenshotActivity extends Activity {

	/**
	 * In milliseconds; both paths wait this long after finish before capturing.
	 */
	private static final long CAPTURE_DELAY = 500;

	/**
	 * On the main looper; it also delivers the virtual display's and the reader's callbacks, and
	 * its posted jobs still run after this screen has finished.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated screen does nothing, so a rotation neither takes a second shot nor asks for
		// consent again.
		if (savedInstanceState != null)
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// The extra and the application context are read now because the job runs after this
			// activity has finished.
			final boolean notify = getIntent().getBooleanExtra(LauncherConfig.extraNotification, false);
			final Context context = getApplicationContext();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The toast needs all three: a running service instance, a successful global
					// action and a request for notification.
					if (ExtendedAccessibilityService.instance != null
							&& ExtendedAccessibilityService.instance.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT)
							&& notify)
						showToast(context);
				}
			}, CAPTURE_DELAY);
			finish();
		}
		else
			startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), 16);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refused consent or a missing result captures nothing; the screen still finishes below.
		if (requestCode == 16 && resultCode == RESULT_OK && data != null) {
			final MediaProjection projection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
					.getMediaProjection(resultCode, data);
			final boolean notify = getIntent().getBooleanExtra(LauncherConfig.extraNotification, false);
			final Context context = getApplicationContext();
			final DisplayMetrics metrics = new DisplayMetrics();
			// Real metrics include the system bars, so the capture covers the whole display.
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					capture(context, projection, metrics, notify);
				}
			}, CAPTURE_DELAY);
		}
		// Finishes in every case, whether or not a capture was scheduled.
		finish();
	}

	private void capture(final Context context, final MediaProjection projection, final DisplayMetrics metrics, final boolean notify) {
		final int width = metrics.widthPixels;
		final int height = metrics.heightPixels;
		final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
		final VirtualDisplay display = projection.createVirtualDisplay(getClass().getSimpleName(), width, height,
				metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);
		reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(final ImageReader imageReader) {
				// May be null when no new frame is ready; the listener then waits for the next
				// one.
				final Image image = imageReader.acquireLatestImage();
				if (image == null)
					return;
				// The rows of the buffer may be wider than the screen; the padding is cut off below.
				final Image.Plane plane = image.getPlanes()[0];
				// With a width of 1080, a row stride of 4352 bytes and a pixel stride of 4, the
				// bitmap is 1088 pixels wide, and the crop below brings it back to 1080.
				final Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
				padded.copyPixelsFromBuffer(plane.getBuffer());
				image.close();
				// Removing the listener first keeps any later frame from being handled, so each
				// run saves one shot.
				reader.setOnImageAvailableListener(null, null);
				display.release();
				projection.stop();
				reader.close();
				if (save(context, Bitmap.createBitmap(padded, 0, 0, width, height)) && notify)
					showToast(context);
			}
		}, handler);
	}

	private static boolean save(final Context context, final Bitmap bitmap) {
		// Null when the external storage is unavailable; no file is written and no toast follows.
		final File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null)
			return false;
		// Named by the current time in milliseconds, so shots taken at different moments get
		// different files.
		final File file = new File(dir, "Screenshot_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 is ignored; the result of compress becomes
			// the returned value.
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (final IOException e) {
			e.toString();
			return false;
		} finally {
			// The stream is closed whether compress returned or threw, and a failing close does
			// not change the value already returned.
			if (out != null)
				try {
					out.close();
				} catch (final IOException e) {
					e.toString();
				}
		}
	}

	private static void showToast(final Context context) {
		// The toast's text is built from the name of the screenshot action.
		Toast.makeText(context, context.getString(R.string.toast_action, context.getString(R.string.SCREEN_SCREENSHOT)),
				Toast.LENGTH_SHORT).show();
	}
}
