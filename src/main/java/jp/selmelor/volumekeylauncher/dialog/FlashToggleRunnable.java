/*
 * Switches the flashlight on or off through the legacy Camera API. A FlashlightController supplies
 * the open camera, the torch flag and the handler that shows toasts. Each run flips the state:
 * turning on opens the camera and starts a preview in torch mode, and turning off reverses that
 * and releases the camera. The KeymapRow decides whether a status toast follows.
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.hardware.Camera;
import android.widget.Toast;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;

public final class FlashToggleRunnable implements Runnable {
    final FlashlightController controller;
    final KeymapRow row;

    public FlashToggleRunnable(FlashlightController controller, KeymapRow row) {
        this.controller = controller;
        this.row = row;
    }

    @Override
    public void run() {
        if (controller.torchOn) {
            controller.torchOn = false;

            // Flash is set off and the preview stopped before release, and camera is nulled so the
            // next run opens a fresh one.
            Camera.Parameters parameters = controller.camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            controller.camera.setParameters(parameters);
            controller.camera.stopPreview();
            controller.camera.release();
            controller.camera = null;
        } else {
            try {
                // Camera.open() takes the first back-facing camera and throws if the camera is
                // busy or missing, which lands in the catch below.
                controller.camera = Camera.open();
                Camera.Parameters parameters = controller.camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                controller.camera.setParameters(parameters);
                controller.camera.startPreview();
                // torchOn flips only after every call has succeeded, so a failure leaves the flag
                // off.
                controller.torchOn = true;
            } catch (Exception e) {
                // A camera that opened but could not turn on is released for the next toggle.
                if (controller.camera != null) {
                    controller.camera.release();
                    controller.camera = null;
                }
                controller.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getContext(), R.string.toast_not_on_flashlight, Toast.LENGTH_SHORT).show();
                    }
                });
                // Returning here skips the status toast, so only the failure message shows.
                return;
            }
        }
        // Toasts are posted to controller.handler so they appear on that handler's thread,
        // whichever thread runs this. The message is picked from torchOn after the toggle: the off
        // text when it is now false and the on text otherwise, formatted with the row's label.
        if (row.isToastEnabled()) {
            controller.handler.post(new Runnable() {
                @Override
                public void run() {
                                  Toast.makeText(App.getContext(), App.getContext().getString(controller.torchOn == false ? R.string.toast_action_system_off : R.string.toast_action_system_on, row.toString()), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
}
