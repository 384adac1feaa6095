package jp.selmelor.volumekeylauncher.dialog;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Holds the scrollable node that the scroll actions work on; null until one is found or scrolled.
 */
public final class NodeHolder {
    /**
     * Public and mutable, so each scroll action can replace the node.
     */
    public AccessibilityNodeInfo node;
}
