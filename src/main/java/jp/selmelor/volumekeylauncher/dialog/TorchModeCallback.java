/*
 * Reacts to camera2 torch changes for a FlashlightController. When the controller's torchOn flag
 * is set, it clears the flag, sets the torch on that camera to the opposite of the reported state,
 * and shows a status toast if the KeymapRow allows it.
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.widget.Toast;

import jp.selmelor.volumekeylauncher.R;
import jp.selmelor.volumekeylauncher.data.App;
import jp.selmelor.volumekeylauncher.d.profile.KeymapRow;

public final class TorchModeCallback extends CameraManager.TorchCallback {
    final FlashlightController controller;
    final KeymapRow row;

    public TorchModeCallback(FlashlightController controller, KeymapRow row) {
        this.controller = controller;
        this.row = row;
    }

    @Override
    public void onTorchModeChanged(String cameraId, boolean enabled) {
        if (controller.torchOn) {
            // The flag is cleared before setTorchMode, so the callback raised by that change finds
            // it false and does nothing.
            controller.torchOn = false;

            // A CameraAccessException from setTorchMode skips the toast and leaves torchOn false.
            try {
                CameraManager cameraManager = (CameraManager) App.getContext().getSystemService(Context.CAMERA_SERVICE);
                cameraManager.setTorchMode(cameraId, !enabled);
                // enabled true means the torch is being turned off, so the off message is shown,
                // formatted with the row's label.
                if (row.isToastEnabled())
                    Toast.makeText(App.getContext(), App.getContext().getString(enabled ? R.string.toast_action_system_off : R.string.toast_action_system_on, row.toString()), Toast.LENGTH_SHORT).show();

            } catch (CameraAccessException ignored) { /* Ignore. */ }
        }
    }
}
