/*
 * Turns raw touch events on the touchpad into calls on the AccessibilityOverlay: a down records
 * where the finger is, a move far enough calls the focus view and takes the finger's new position
 * as the start, and an up that followed no such move calls overlay.click().
 */
package jp.selmelor.volumekeylauncher.dialog;

import android.view.MotionEvent;
import android.view.View;

import jp.selmelor.base.io.DimensionUtils;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

/**
 * The touchpad's gestures: each touchpadSpeed (dp) of drag moves the focus one node in the
 * drag's main direction; a tap without a move clicks the focused node.
 */
public final class OverlayTouchListener implements View.OnTouchListener {
    final AccessibilityOverlay overlay;
    private float lastX;
    private float lastY;
    private boolean moved;

    public OverlayTouchListener(AccessibilityOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                moved = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Read again on each move, so a changed touchpadSpeed takes effect in the middle
                // of a drag.
                float step = DimensionUtils.toPixels(v.getContext(), ExtendedAccessibilityService.instance.settings.touchpadSpeed);
                float dx = event.getRawX() - lastX;
                float dy = event.getRawY() - lastY;
                if (Math.abs(dx) >= step || Math.abs(dy) >= step) {
                    // A tie goes to vertical: dx 30 and dy -30 calls moveVertical(false).
                    if (Math.abs(dx) > Math.abs(dy))
                        overlay.focusView.moveHorizontal(dx > 0);
                    else
                        overlay.focusView.moveVertical(dy > 0);
                    // Measuring from here means a drag of three steps moves three nodes; what goes
                    // past a step is dropped, not carried over.
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    moved = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!moved)
                    overlay.click();
                break;
        }
        // Taking every event keeps the moves and the up of the gesture coming to this listener.
        return true;
    }
}
