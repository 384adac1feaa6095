/*
 * Stand-in for the Android support library class android.support.v4.widget.DrawerLayout, whose
 * place it takes. Written from the project's calls: a layout with a content child and a drawer
 * child (the child with layout_gravity start, end, left or right) that slides in over the dimmed
 * content. A swipe from the drawer's edge or openDrawer opens it; a swipe back, a tap on the
 * content or a(boolean) closes it.
 */
package android.support.v4.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	/**
	 * The dimming over the content while the drawer is fully open.
	 */
	private static final int SCRIM_ALPHA = 0x99;

	private final Paint scrimPaint = new Paint();
	private final int touchSlop;
	private final int edgeSize;
	private ValueAnimator animator;
	/**
	 * 0 when the drawer is closed, 1 when it is fully open.
	 */
	private float openness;
	private float startOpenness;
	private float downX;
	private float downY;
	private boolean tracking;
	private boolean dragging;

	public DrawerLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Opens the drawer (of the given gravity, when the drawer has one) with a slide.
	 */
	public void openDrawer(final int gravity) {
		final View drawer = findDrawer();
		if (drawer != null && (absoluteGravity(gravity) & Gravity.HORIZONTAL_GRAVITY_MASK) == horizontalGravity(drawer))
			animateTo(1f);
	}

	/**
	 * Closes the drawer with a slide; with peekingOnly, only while it is partly open.
	 */
	public void a(final boolean peekingOnly) {
		if (peekingOnly && openness >= 1f)
			return;
		animateTo(0f);
	}

	private int absoluteGravity(final int gravity) {
		return Gravity.getAbsoluteGravity(gravity, getLayoutDirection());
	}

	private int horizontalGravity(final View child) {
		return absoluteGravity(((LayoutParams) child.getLayoutParams()).gravity) & Gravity.HORIZONTAL_GRAVITY_MASK;
	}

	private View findDrawer() {
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (((LayoutParams) child.getLayoutParams()).gravity != LayoutParams.UNSPECIFIED_GRAVITY) {
				final int horizontal = horizontalGravity(child);
				if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT)
					return child;
			}
		}
		return null;
	}

	private boolean isLeft(final View drawer) {
		return horizontalGravity(drawer) == Gravity.LEFT;
	}

	private void setOpenness(final float value) {
		openness = Math.max(0f, Math.min(1f, value));
		final View drawer = findDrawer();
		if (drawer != null) {
			final float hidden = (1f - openness) * drawer.getWidth();
			drawer.setTranslationX(isLeft(drawer) ? -hidden : hidden);
			drawer.setVisibility(openness > 0f ? VISIBLE : INVISIBLE);
		}
		invalidate();
	}

	private void animateTo(final float target) {
		if (animator != null)
			animator.cancel();
		animator = ValueAnimator.ofFloat(openness, target);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(final ValueAnimator animation) {
				setOpenness((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		setOpenness(openness);
	}

	@Override
	protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
		final boolean result = super.drawChild(canvas, child, drawingTime);
		if (openness > 0f && child != findDrawer()) {
			scrimPaint.setColor(((int) (SCRIM_ALPHA * openness)) << 24);
			canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), scrimPaint);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		final View drawer = findDrawer();
		if (drawer == null)
			return false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				startOpenness = openness;
				dragging = false;
				// A closed drawer is pulled from its edge; an open one is closed from the content.
				if (openness == 0f)
					tracking = isLeft(drawer) ? downX < edgeSize : downX > getWidth() - edgeSize;
				else
					tracking = downX < drawer.getX() || downX >= drawer.getX() + drawer.getWidth()
							|| downY < drawer.getY() || downY >= drawer.getY() + drawer.getHeight();
				return tracking && openness > 0f;
			case MotionEvent.ACTION_MOVE:
				final float dx = Math.abs(ev.getX() - downX);
				if (!dragging && (tracking || openness > 0f) && dx > touchSlop && dx > Math.abs(ev.getY() - downY))
					dragging = true;
				return dragging;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				tracking = false;
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		final View drawer = findDrawer();
		if (drawer == null)
			return false;
		final float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return tracking;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(dx) > touchSlop)
					dragging = true;
				if (dragging && drawer.getWidth() > 0)
					setOpenness(startOpenness + (isLeft(drawer) ? dx : -dx) / drawer.getWidth());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A swipe leaves the drawer at the nearer end; a tap on the content closes it.
				animateTo(dragging && openness > 0.5f ? 1f : 0f);
				dragging = false;
				tracking = false;
				return true;
		}
		return tracking;
	}
}
