package jp.selmelor.base.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fills itself with one colour, the preview of a colour dialog.
 */
public class ViewColor extends View {

    private int color;

    public ViewColor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view is not redrawn here; the new colour shows at the next draw.
     */
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(color);
    }
}
