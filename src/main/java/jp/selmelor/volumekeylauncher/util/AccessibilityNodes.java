/*
 * Recursive depth-first walks over an accessibility node tree. Two return the first focused
 * editable or EditText node, one gathers scrollable nodes into a list, and one maps screen
 * rectangles to clickable nodes. A null node ends its branch, so a child that cannot be fetched is
 * skipped. The first-match searches check a parent before its children and follow child order.
 */
package jp.selmelor.volumekeylauncher.util;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.selmelor.volumekeylauncher.service.ExtendedAccessibilityService;

public final class AccessibilityNodes {

	@SuppressLint("NewApi")
	public static AccessibilityNodeInfo findFocusedEditable(
			AccessibilityNodeInfo source) {
		if (source == null) {
			return null;
		}

		if (source.isFocused() && source.isEditable()) {
			return source;
		}

		for (int i = 0; i < source.getChildCount(); i++) {
			AccessibilityNodeInfo node = findFocusedEditable(source.getChild(i));
			if (node != null) {
				return node;
			}
		}

		return null;
	}

	public static void collectScrollable(AccessibilityNodeInfo source,
			List<AccessibilityNodeInfo> collected) {
		if (source == null) {
			return;
		}

		if (source.isScrollable()) {
			collected.add(source);
		}

		for (int i = 0; i < source.getChildCount(); i++) {
			collectScrollable(source.getChild(i), collected);
		}
	}

	public static void collectClickable(AccessibilityNodeInfo source,
			Map<Rect, AccessibilityNodeInfo> targets, Point maxSize) {
		if (source == null) {
			return;
		}

		// A node qualifies when clickable, enabled and visible, and also focusable unless extended
		// touchpad detection is on; ExtendedAccessibilityService.instance must be set before this
		// runs.
		if ((ExtendedAccessibilityService.instance.settings.touchpadExtendedDetection || source
				.isFocusable()) && source.isClickable() && source.isEnabled()
				&& source.isVisibleToUser()) {

			// treat each clickable item of a ListView as its own area
			if (source.getChildCount() > 0
					&& source.getClassName().equals(ListView.class.getName())) {
				for (int i = 0; i < source.getChildCount(); i++) {
					AccessibilityNodeInfo node = source.getChild(i);
					if (node != null && node.isClickable()) {
						Rect rect = new Rect();
						node.getBoundsInScreen(rect);
						// clip to the given height
						if (rect.bottom > maxSize.y) {
							// With maxSize.y of 1800, a bottom of 1920 becomes 1800; Rect keys
							// compare by value, so clipping also decides which entries collide.
							rect.bottom = maxSize.y;
						}
						// on API 21, text items only mark their area without a node
						if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
								&& (node.getClassName().equals(CheckedTextView.class.getName()) || node
										.getClassName().equals(TextView.class.getName()))) {
							if (ExtendedAccessibilityService.instance.settings.touchpadExtendedDetection) {
								// A null value marks the area without a node to act on.
								targets.put(rect, null);
							}
						} else if (!targets.containsKey(rect)) {
							// The first node found for a rectangle keeps it.
							targets.put(rect, node);
						}
					}
				}
			} else {
				Rect rect = new Rect();
				source.getBoundsInScreen(rect);
				// clip to the given height
				if (rect.bottom > maxSize.y) {
					rect.bottom = maxSize.y;
				}
				// An existing node for this rectangle is kept, but a null marker from the API 21
				// text-item case is removed, so that area is then dropped.
				if (targets.containsKey(rect)) {
					if (targets.get(rect) == null) {
						targets.remove(rect);
					}
				} else {
					targets.put(rect, source);
				}
			}
		}

		// Children are walked even after a ListView's items were taken, so those items can reach
		// the general branch above as well.
		for (int i = 0; i < source.getChildCount(); i++) {
			collectClickable(source.getChild(i), targets, maxSize);
		}
	}

	public static AccessibilityNodeInfo findFocusedEditText(
			AccessibilityNodeInfo source) {
		if (source == null) {
			return null;
		}

		// A node matches on the exact EditText class name, and counts if it is focused or equals
		// the last event source recorded by the service.
		if (source.getClassName().equals(EditText.class.getName())
				&& (source.isFocused() || source
						.equals(ExtendedAccessibilityService.lastEventSource))) {
			return source;
		}

		for (int i = 0; i < source.getChildCount(); i++) {
			AccessibilityNodeInfo node = findFocusedEditText(source.getChild(i));
			if (node != null) {
				return node;
			}
		}

		return null;
	}

}
