/*
 * Builds dialogs from DialogBuilder fields and shows them, storing each shown dialog in the
 * builder's dialog field and in the static currentDialog, and progress dialogs also in
 * progressDialog. Every show replaces these static fields, so they hold only the latest dialog.
 * The window type is set before show, and when autoDismiss is off the button handlers are replaced
 * after show, because the buttons are reachable only then.
 */
package jp.selmelor.base.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import jp.selmelor.base.data.DialogBuilder;

/**
 * Shows the dialogs that DialogBuilder describes, and keeps the last ones shown.
 */
public final class DialogUtil {

    /**
     * The dialog shown last, a progress dialog included.
     */
    public static AlertDialog currentDialog;

    /**
     * The progress dialog shown last.
     */
    public static ProgressDialog progressDialog;

    public static AlertDialog show(final DialogBuilder builder) {
        final AlertDialog dialog = builder.create();
        builder.dialog = dialog;
        currentDialog = dialog;
        applyWindowType(dialog, builder.windowType);
        dialog.show();
        // getButton may return null until the dialog has been shown, so this step must come after
        // show.
        if (!builder.autoDismiss) {
            keepOpen(dialog, DialogInterface.BUTTON_POSITIVE, builder.positiveButtonListener);
            keepOpen(dialog, DialogInterface.BUTTON_NEGATIVE, builder.negativeButtonListener);
            keepOpen(dialog, DialogInterface.BUTTON_NEUTRAL, builder.neutralButtonListener);
        }
        return dialog;
    }

    /**
     * Shows a spinning progress dialog with the builder's title, message, cancelable flag and
     * dismiss listener.
     */
    public static ProgressDialog showProgress(final DialogBuilder builder) {
        // Indeterminate, so it spins with no progress value; items, views and buttons of the
        // builder are not used.
        final ProgressDialog dialog = new ProgressDialog(builder.context);
        dialog.setIndeterminate(true);
        dialog.setTitle(builder.title);
        dialog.setMessage(builder.message);
        dialog.setCancelable(builder.cancelable);
        dialog.setOnDismissListener(builder.dismissListener);
        builder.dialog = dialog;
        currentDialog = dialog;
        progressDialog = dialog;
        applyWindowType(dialog, builder.windowType);
        dialog.show();
        return dialog;
    }

    /**
     * False before any progress dialog has been shown, and once the last one has closed.
     */
    public static boolean isProgressShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }

    private static void applyWindowType(final Dialog dialog, final int windowType) {
        // A windowType of 0 leaves the window type the context gives.
        if (windowType != 0) {
            // From Android 8 on, windows over other apps take the overlay type.
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : windowType);
        }
    }

    private static void keepOpen(final AlertDialog dialog, final int which,
                                 final DialogInterface.OnClickListener listener) {
        final Button button = dialog.getButton(which);
        // Null when the dialog has no such button, so there is nothing to rewire.
        if (button == null)
            return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener replaces the dialog's own handler, which would dismiss after
                // clicking, so a button with a listener leaves the dialog open.
                if (listener != null)
                    listener.onClick(dialog, which);
                else
                    dialog.dismiss();
            }
        });
    }
}
