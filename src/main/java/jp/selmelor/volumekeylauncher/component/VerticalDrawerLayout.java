package jp.selmelor.volumekeylauncher.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout whose last child is a drawer that slides in from the top or the bottom edge; the
 * children before it are laid out as in a FrameLayout and dimmed by the scrim while the drawer is
 * out.
 */
public final class VerticalDrawerLayout extends FrameLayout {
    /**
     * The length of one slide in milliseconds, in either direction.
     */
    private static final long DURATION = 250L;

    /**
     * Told when the drawer has gone back behind its edge.
     */
    public interface DrawerListener {
        void onDrawerClosed(View drawerView);
    }

    private final Paint scrimPaint = new Paint();
    private int scrimColor = 0x99000000;
    private DrawerListener listener;
    private ValueAnimator animator;
    private int gravity = Gravity.BOTTOM;
    /**
     * How much of the drawer shows: 0 closed, 1 open.
     */
    private float offset = 0f;

    public VerticalDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrimColor(int color) {
        scrimColor = color;
        invalidate();
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /**
     * Slides the drawer in from the edge given as Gravity.TOP or Gravity.BOTTOM.
     */
    public void openDrawer(int gravity) {
        if (this.gravity != gravity) {
            this.gravity = gravity;
            // The drawer is moved to the new edge at its current offset first, so the slide starts
            // from that edge.
            layoutDrawer();
        }
        animateTo(1f);
    }

    /**
     * Slides the drawer out; the listener is told once it is closed, even if it was closed already.
     */
    public void closeDrawers() {
        animateTo(0f);
    }

    private View getDrawer() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void animateTo(float target) {
        // A drawer still moving the other way turns back from where it is.
        if (animator != null) {
            // Cancelling an animator calls onAnimationEnd. Its listeners are removed first, so an
            // interrupted close does not report the drawer as closed while it is opening again.
            animator.removeAllListeners();
            animator.cancel();
        }
        // The animation starts from the current offset, so a reversed slide has no jump.
        animator = ValueAnimator.ofFloat(offset, target);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                layoutDrawer();
                invalidate();
            }
        });
        // Only a close reports its end. A close from offset 0 still runs and reports.
        if (target == 0f) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (listener != null)
                        listener.onDrawerClosed(getDrawer());
                }
            });
        }
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The FrameLayout pass puts the drawer at its gravity; this moves it back to the current
        // offset.
        layoutDrawer();
    }

    /**
     * Puts the drawer at its edge, as far in as the offset says.
     */
    private void layoutDrawer() {
        View drawer = getDrawer();
        if (drawer == null)
            return;
        int height = drawer.getMeasuredHeight();
        // Example: a drawer 300 px high at offset 0.5 shows 150 px, with its top at -150 for TOP
        // or at the layout height minus 150 for BOTTOM.
        int shown = Math.round(height * offset);
        int top = gravity == Gravity.TOP ? shown - height : getHeight() - shown;
        drawer.layout(drawer.getLeft(), top, drawer.getLeft() + drawer.getMeasuredWidth(), top + height);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The scrim covers only the other children's bounds, never the drawer.
        if (child != getDrawer() && Color.alpha(scrimColor) > 0 && offset > 0f) {
            scrimPaint.setColor(scrimColor);
            // Example: alpha 0x99 (153) at offset 0.5 gives 76.
            scrimPaint.setAlpha((int) (Color.alpha(scrimColor) * offset));
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), scrimPaint);
        }
        return result;
    }
}
