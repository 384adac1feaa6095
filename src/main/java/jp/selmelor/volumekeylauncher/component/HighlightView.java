/*
 * Draws a stroked frame in settings.touchpadFrameColor around every rectangle key of the map
 * passed to setSources, with no notion of a selected one.
 */
package jp.selmelor.volumekeylauncher.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

import jp.selmelor.base.io.DimensionUtils;
import jp.selmelor.volumekeylauncher.preference.settings.LauncherSettings;

public final class HighlightView extends View {
    private final Paint paint = new Paint();
    /**
     * Stays null until setSources; onDraw reads its keySet directly, so setSources must be called
     * before the view is first drawn.
     */
    private Map<Rect, AccessibilityNodeInfo> sources;
    public HighlightView(Context context, LauncherSettings settings) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(settings.touchpadFrameColor);
        paint.setStrokeWidth(DimensionUtils.toPixels(getContext(), settings.touchpadFrameWidth));
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Rect rect : sources.keySet())
            canvas.drawRect(rect, paint);
    }

    /**
     * Keeps the map by reference, so later changes to it appear on the next draw; this method does
     * not request a redraw itself.
     */
    public final void setSources(Map<Rect, AccessibilityNodeInfo> sources) {
        this.sources = sources;
    }
}
