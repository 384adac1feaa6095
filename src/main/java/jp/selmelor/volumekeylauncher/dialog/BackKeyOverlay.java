package jp.selmelor.volumekeylauncher.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import jp.selmelor.volumekeylauncher.data.App;

/**
 * An empty overlay window that forces a screen orientation (the ActivityInfo.SCREEN_ORIENTATION_*
 * value of the level) or, at level 4, full screen, for as long as it is attached.
 */
public final class BackKeyOverlay {
    /**
     * The level that hides the status and navigation bars instead of setting an orientation.
     */
    private static final int FULL_SCREEN = 4;

    /**
     * Created from the application context, so it does not depend on any activity.
     */
    public final View view = new View(App.getContext());
    public final WindowManager windowManager = (WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE);
    private int level;

    /**
     * Applies the level, replacing another one in force. Returns false when that level was
     * already in force: it is released instead.
     */
    @SuppressLint("InlinedApi")
    public boolean toggleLevel(int level) {
        // Asking again for the level in force releases it. Another level while attached replaces
        // it.
        if (view.getParent() != null && this.level == level) {
            windowManager.removeViewImmediate(view);
            return false;
        }
        this.level = level;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        if (level == FULL_SCREEN) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // A zero-size window is enough to force the orientation without covering anything.
            params.width = 0;
            params.height = 0;
            params.screenOrientation = level;
            // Clears the bar hiding left by an earlier full-screen level on the reused view.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Changing level while attached updates the window in place rather than adding it again.
        if (view.getParent() != null)
            windowManager.updateViewLayout(view, params);
        else
            windowManager.addView(view, params);
        return true;
    }
}
