/*
 * Shares flashlight state among the toggle code: torchOn, the legacy Camera held while the torch
 * is on, and a Handler for posting toasts. hasFlash reports whether the device has a usable flash.
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;

import java.util.List;

import jp.selmelor.volumekeylauncher.data.App;

public final class FlashlightController {
    public boolean torchOn;

    /**
     * Non-null only while FlashToggleRunnable holds the torch on.
     */
    Camera camera;
    /**
     * Bound to the Looper of the thread that constructs the controller, so that thread needs one.
     */
    Handler handler = new Handler();

    public static boolean hasFlash() {
        // On API 22 and lower the camera is probed directly: no flash modes, or "off" as the only
        // mode, means no flash. Any exception during the probe falls through to the system feature
        // check, which is the only check on newer versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            try {
                Camera c = Camera.open();
                List<String> modes = c.getParameters().getSupportedFlashModes();
                c.release();
                if (modes == null)
                    return false;

                if (modes.size() == 1 && modes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))
                    return false;
            } catch (Exception e) { /* Ignore */ }

        return App.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
}
