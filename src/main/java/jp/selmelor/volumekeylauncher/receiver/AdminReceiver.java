package jp.selmelor.volumekeylauncher.receiver;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator component; while it is active, the SLEEP action may lock the screen.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
