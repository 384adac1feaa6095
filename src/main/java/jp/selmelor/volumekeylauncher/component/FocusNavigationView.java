/*
 * Keeps one focused rectangle among the keys of a Rect-to-AccessibilityNodeInfo map, draws a
 * stroked frame around it, and moves that focus left, right, up or down by geometric rules.
 * setSources must run first: it resets state, sorts the rectangles into sortedRects and focuses
 * the first one. The move methods scan sortedRects relative to focusedRect, replace focusedRect
 * with the chosen neighbour and call invalidate so onDraw repaints the frame. When no candidate
 * qualifies, focus and drawing stay as they were.
 */
package jp.selmelor.volumekeylauncher.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.selmelor.base.io.DimensionUtils;
import jp.selmelor.volumekeylauncher.comparator.RectSortComparator;
import jp.selmelor.volumekeylauncher.comparator.RectXComparator;
import jp.selmelor.volumekeylauncher.preference.settings.LauncherSettings;

public final class FocusNavigationView extends View {
    /**
     * Holds one of the Rect objects in sortedRects, or null before setSources or after an empty
     * map. The move methods locate it with indexOf, which compares coordinates, so with duplicate
     * rectangles the first equal one in sorted order is found.
     */
    private Rect focusedRect;

    /**
     * Stroke-only paint in the selected frame colour; the width setting is converted to pixels by
     * DimensionUtils.
     */
    private final Paint paint = new Paint();
    private List<Rect> allRects = new ArrayList<>();
    private List<Rect> sortedRects = new ArrayList<>();

    public FocusNavigationView(Context context, LauncherSettings settings) {
        super(context);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(settings.touchpadFrameColorSelected);
        paint.setStrokeWidth(DimensionUtils.toPixels(getContext(), settings.touchpadFrameWidth));
    }

    public final Rect getFocusedRect() {
        return focusedRect;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(focusedRect != null) canvas.drawRect(focusedRect, paint);
    }

    public final void moveHorizontal(boolean right) {
        if(focusedRect != null) {
            List<Rect> matches = new ArrayList<>();
            // Vertical centre of the focus using integer division; top 100 and bottom 300 give
            // 200.
            int midY = focusedRect.top+(focusedRect.bottom-focusedRect.top)/2;
            if (right) {
                for (int i = 0; i < sortedRects.size(); i++) {
                    Rect r = sortedRects.get(i);
                    // A candidate must not start left of the focus and must differ from it. If the
                    // left edges are equal, it must sit at or after the focus in sortedRects, so
                    // sort order breaks the tie. It must also either lie inside the focus's
                    // vertical span or cover midY. With the focus at 100..300, a rect at 150..250
                    // or 190..400 qualifies and one at 0..120 does not.
                    if (focusedRect.left <= r.left &&
                            !r.equals(focusedRect) &&
                            (!(focusedRect.left == r.left) || (i >= sortedRects.indexOf(focusedRect))) &&
                            ((r.top >= focusedRect.top && r.bottom <= focusedRect.bottom) || (midY >= r.top && midY <= r.bottom)))
                        matches.add(r);
                }
                if (matches.size() > 0) {
                    Collections.sort(matches, new RectXComparator(1, 1));
                    focusedRect = matches.get(0);
                    invalidate();
                }
            } else {
                // Moving left takes only rectangles strictly left of the focus, scanned from the
                // end of sortedRects, with the same vertical test as moving right.
                for (int i = sortedRects.size()-1; i >= 0; i--) {
                    Rect r = sortedRects.get(i);
                    if (focusedRect.left > r.left &&
                            !r.equals(focusedRect) &&
                            (!(focusedRect.left == r.left) || (i <= sortedRects.indexOf(focusedRect))) &&
                            ((r.top >= focusedRect.top && r.bottom <= focusedRect.bottom) || (midY >= r.top && midY <= r.bottom)))
                        matches.add(r);
                }
                if (matches.size() > 0) {
                    Collections.sort(matches, new RectXComparator(-1, -1));
                    focusedRect = matches.get(0);
                    invalidate();
                }
            }
        }
    }

    public final void setSources(Map<Rect, AccessibilityNodeInfo> rectAccessibilityNodeInfoMap) {
        allRects.clear();
        sortedRects.clear();
        focusedRect = null;
        // An empty map leaves focusedRect null, so nothing is drawn and both move methods do
        // nothing.
        if(rectAccessibilityNodeInfoMap.size()!=0) {
            // 全ての矩形を入力する
            for (Rect r : rectAccessibilityNodeInfoMap.keySet()) {
                allRects.add(r);
                sortedRects.add(r);
            }
            // The first rectangle after sorting with RectSortComparator(1, 1) becomes the initial
            // focus.
            Collections.sort(sortedRects, new RectSortComparator(1, 1));
            focusedRect = sortedRects.get(0);
        }
    }

    public final void moveVertical(boolean down) {
        if(focusedRect != null) {
            // Keeps the focus's left and right. Each candidate's top and bottom are copied in, so
            // the intersects test below checks only horizontal overlap.
            Rect probe = new Rect(focusedRect);
            if (down) {
                for (int i = 0; i < sortedRects.size(); i++) {
                    Rect r = sortedRects.get(i);
                    if (focusedRect.bottom < r.bottom &&
                            focusedRect.top <= r.top &&
                            !r.equals(focusedRect) &&
                            (!(focusedRect.top == r.top) || (i >= sortedRects.indexOf(focusedRect)))) {
                        probe.top = r.top;
                        probe.bottom = r.bottom;
                        // Rect.intersects needs strict overlap, so a rect at x 100..200 misses a
                        // focus at 0..100. The first match in sorted order wins.
                        if (Rect.intersects(probe, r)) {
                            focusedRect = r;
                            invalidate();
                            return;
                        }
                    }
                }
                // Fallback when nothing lies below: move into a rectangle nested inside the
                // focus's vertical span but not the same top and bottom, first in sorted order.
                for (int i = 0; i < sortedRects.size(); i++) {
                    Rect r = sortedRects.get(i);
                    if(focusedRect.top <= r.top &&
                            !r.equals(focusedRect) &&
                            !(focusedRect.top == r.top && focusedRect.bottom == r.bottom) &&
                            (r.top >= focusedRect.top && r.bottom <= focusedRect.bottom)) {
                        focusedRect = r;
                        invalidate();
                        return;
                    }
                }
            } else {
                // Upward candidates have a top at or above the focus, a bottom strictly above it
                // and horizontal overlap. All are collected, sorted with RectSortComparator(-1,
                // -1), and the first is taken.
                List<Rect> matches = new ArrayList<>();
                for(int i = sortedRects.size()-1; i >= 0; i--) {
                    Rect r = sortedRects.get(i);
                    if (focusedRect.top >= r.top &&
                            focusedRect.bottom > r.bottom &&
                            !r.equals(focusedRect) &&
                            (!(focusedRect.top == r.top) || (i <= sortedRects.indexOf(focusedRect)))) {
                        probe.top = r.top;
                        probe.bottom = r.bottom;
                        if (Rect.intersects(probe, r)) {
                            matches.add(r);
                        }
                    }
                }
                if (matches.size() > 0) {
                    Collections.sort(matches, new RectSortComparator(-1, -1));
                    focusedRect = matches.get(0);
                    invalidate();
                    return;
                }
                // Fallback upward: move to a rectangle that encloses the focus on all four sides
                // but differs in top or bottom, scanning from the end of sortedRects.
                for(int i = sortedRects.size()-1; i >= 0; i--) {
                    Rect r = sortedRects.get(i);
                    if(focusedRect.top >= r.top &&
                            !r.equals(focusedRect) &&
                            !(focusedRect.top == r.top && focusedRect.bottom == r.bottom) &&
                            (r.top <= focusedRect.top && r.bottom >= focusedRect.bottom) &&
                            r.right >= focusedRect.right && r.left <= focusedRect.left) {
                        focusedRect = r;
                        invalidate();
                        return;
                    }
                }
            }
        }
    }
}
