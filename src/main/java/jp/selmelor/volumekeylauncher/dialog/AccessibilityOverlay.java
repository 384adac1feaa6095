package jp.selmelor.volumekeylauncher.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.HashMap;
import java.util.Map;

import jp.selmelor.volumekeylauncher.component.FocusNavigationView;
import jp.selmelor.volumekeylauncher.component.HighlightView;
import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;
import jp.selmelor.volumekeylauncher.util.AccessibilityNodes;

/**
 * The touchpad: marks the clickable nodes of the active window, and turns the whole screen into a
 * pad on which a drag moves the focus from one node to the next and a tap clicks the focused node.
 */
public final class AccessibilityOverlay {
    /**
     * Set by the service; the views are added to windows of their own, touchView on top.
     */
    public View touchView;
    public HighlightView highlightView;
    public FocusNavigationView focusView;
    public final Handler handler = new Handler();
    /**
     * The clickable nodes by their bounds on the screen, as shown.
     */
    final Map<Rect, AccessibilityNodeInfo> nodes = new HashMap<>();
    /**
     * Whether the touchpad was up when dismiss(false) last took it down: RelayoutRunnable puts it
     * back, and toggle() leaves it down.
     */
    boolean shown;
    /**
     * Set in show(); dismiss reaches it only when a view is attached, which happens after show.
     */
    private WindowManager windowManager;

    /**
     * Shows the touchpad, or takes it down when it is up (or was until this key press).
     */
    public void toggle() {
        // A touchpad taken down for a moment counts as up, so the press ends it.
        if (shown || touchView.getParent() != null)
            dismiss(true);
        else
            show();
    }

    /**
     * Takes the touchpad off the screen. With release false it is only taken down for now (a key
     * press, a new screen size), and whether it was up is kept; with release true it is ended.
     */
    public void dismiss(boolean release) {
        // Drops a pending RelayoutRunnable, so the touchpad does not come back after being taken
        // down.
        handler.removeCallbacksAndMessages(null);
        // Read before the views are removed, because afterwards getParent() is null.
        shown = !release && touchView != null && touchView.getParent() != null;
        for (View view : new View[]{touchView, focusView, highlightView})
            if (view != null && view.getParent() != null)
                windowManager.removeViewImmediate(view);
        // Kept when release is false, so the same nodes stay until show() collects them again.
        if (release)
            nodes.clear();
    }

    /**
     * Collects the clickable nodes of the active window and shows the touchpad over them.
     */
    @SuppressLint("InlinedApi")
    void show() {
        // A show clears the mark, so a later RelayoutRunnable does nothing.
        shown = false;
        windowManager = (WindowManager) ExtendedAccessibilityService.instance.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // The real size includes the system bars, matching the full-screen windows.
        windowManager.getDefaultDisplay().getRealSize(size);
        nodes.clear();
        AccessibilityNodes.collectClickable(ExtendedAccessibilityService.instance.getRootInActiveWindow(), nodes, size);
        highlightView.setSources(nodes);
        focusView.setSources(nodes);
        // TYPE_ACCESSIBILITY_OVERLAY exists from API 22. Older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // The windows cover the whole screen from its top left corner, so the nodes' screen
        // bounds are the views' own coordinates.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        // Later windows go on top. The two marking views take no touches, so every touch reaches
        // touchView, which is added last.
        windowManager.addView(highlightView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                type, flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT));
        windowManager.addView(focusView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                type, flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT));
        windowManager.addView(touchView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                type, flags, PixelFormat.TRANSLUCENT));
    }

    /**
     * Clicks the focused node and ends the touchpad.
     */
    void click() {
        // The node is read before dismiss(true) clears the map.
        AccessibilityNodeInfo node = focusView.getFocusedRect() == null ? null : nodes.get(focusView.getFocusedRect());
        dismiss(true);
        if (node != null)
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }
}
