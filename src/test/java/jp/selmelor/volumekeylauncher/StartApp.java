/*
 * Opens MainActivity under App with native graphics, draws its decor view into a bitmap, writes it
 * as target/main-screen.png and prints the current pattern with the titles of the key pages.
 */
package jp.selmelor.volumekeylauncher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import jp.selmelor.volumekeylauncher.data.ActivityState;
import jp.selmelor.volumekeylauncher.data.App;

/**
 * The start command: the Application starts, MainActivity opens as a user opens it, and the main
 * screen is drawn into target/main-screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks still posted to the main looper, so the screen is drawn in its settled
		// state.
		ShadowLooper.idleMainLooper();
		final View decor = activity.getWindow().getDecorView();
		// Sized from the decor view, so the image covers the whole laid-out window.
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		final File file = new File("target/main-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		final PagerAdapter pages = ActivityState.getViewPager().getAdapter();
		final StringBuilder titles = new StringBuilder();
		for (int i = 0; i < pages.getCount(); i++)
			titles.append(i == 0 ? "" : ", ").append(pages.getPageTitle(i));
		System.out.println("Pattern: " + ActivityState.getCurrentProfile() + "; key pages: " + titles);
		System.out.println("Main screen: " + file);
	}
}
