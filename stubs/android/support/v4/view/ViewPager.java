/*
 * Stand-in for the Android support library class android.support.v4.view.ViewPager, whose place it
 * takes. Written from the project's calls: a ViewGroup that shows the pages of a PagerAdapter side
 * by side, one page wide, and pages with a horizontal swipe or setCurrentItem; the listeners in the
 * public list a (ViewPager.f) are told when the pages move.
 */
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {

	/**
	 * Told when the pages move.
	 */
	public interface f {
		/**
		 * The pages scrolled: position is the page at the left, positionOffset how far (0 to 1)
		 * the next one has come in.
		 */
		void a(int position, float positionOffset);

		/**
		 * The pages came to rest after a swipe.
		 */
		void a();

		/**
		 * The page at position became the current one.
		 */
		void a(int position);
	}

	/**
	 * The page listeners; null until a caller makes the list.
	 */
	public List<f> a;

	private static final class Page {
		final Object object;
		final int position;

		Page(final Object object, final int position) {
			this.object = object;
			this.position = position;
		}
	}

	private final List<Page> pages = new ArrayList<Page>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}
	};
	private final Scroller scroller;
	private final int touchSlop;
	private final int minimumFlingVelocity;
	private PagerAdapter adapter;
	private int currentItem;
	private int offscreenPageLimit = 1;
	private VelocityTracker velocityTracker;
	private float downX;
	private float downY;
	private float lastX;
	private boolean dragging;

	public ViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	/**
	 * Shows the pages of adapter from the first one; the pages of the previous adapter are removed.
	 */
	public void setAdapter(final PagerAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.adapter.unregisterObserver(observer);
			for (final Page page : pages)
				this.adapter.a(this, page.object);
			pages.clear();
		}
		this.adapter = adapter;
		currentItem = 0;
		scroller.forceFinished(true);
		scrollTo(0, 0);
		if (adapter != null) {
			adapter.adapter.registerObserver(observer);
			populate();
		}
		requestLayout();
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Shows the page at item (kept within the pages there are) and tells the listeners.
	 */
	public void setCurrentItem(final int item) {
		if (adapter == null || adapter.b() <= 0)
			return;
		final int target = Math.max(0, Math.min(item, adapter.b() - 1));
		final boolean changed = target != currentItem;
		currentItem = target;
		scroller.forceFinished(true);
		populate();
		scrollTo(currentItem * pageWidth(), 0);
		dispatchScrolled(currentItem, 0f);
		if (changed)
			dispatchSelected(currentItem);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * How many pages on each side of the current one are kept made (at least one).
	 */
	public void setOffscreenPageLimit(final int limit) {
		offscreenPageLimit = Math.max(1, limit);
		populate();
	}

	private int pageWidth() {
		return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
	}

	private Page pageAt(final int position) {
		for (final Page page : pages)
			if (page.position == position)
				return page;
		return null;
	}

	private Page pageOf(final View child) {
		for (final Page page : pages)
			if (adapter.a(child, page.object))
				return page;
		return null;
	}

	/**
	 * Makes the pages within the offscreen limit of the current one and removes the others.
	 */
	private void populate() {
		if (adapter == null)
			return;
		final int first = Math.max(0, currentItem - offscreenPageLimit);
		final int last = (int) Math.min(adapter.b() - 1L, (long) currentItem + offscreenPageLimit);
		for (final Iterator<Page> it = pages.iterator(); it.hasNext();) {
			final Page page = it.next();
			if (page.position < first || page.position > last) {
				adapter.a(this, page.object);
				it.remove();
			}
		}
		for (int position = first; position <= last; position++)
			if (pageAt(position) == null)
				pages.add(new Page(adapter.a(this, position), position));
		final Page current = pageAt(currentItem);
		if (current != null)
			adapter.a(this, currentItem, current.object);
	}

	/**
	 * The adapter changed: pages it marks POSITION_NONE and pages past the new count are made again
	 * or removed.
	 */
	private void dataSetChanged() {
		final int count = adapter.b();
		for (final Iterator<Page> it = pages.iterator(); it.hasNext();) {
			final Page page = it.next();
			if (page.position >= count || adapter.c() == PagerAdapter.POSITION_NONE) {
				adapter.a(this, page.object);
				it.remove();
			}
		}
		final int target = Math.max(0, Math.min(currentItem, count - 1));
		final boolean changed = target != currentItem;
		currentItem = target;
		scroller.forceFinished(true);
		populate();
		requestLayout();
		scrollTo(currentItem * pageWidth(), 0);
		if (count > 0) {
			dispatchScrolled(currentItem, 0f);
			if (changed)
				dispatchSelected(currentItem);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int width = getDefaultSize(0, widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(
				Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(
				Math.max(0, heightSize - verticalPadding), heightMode);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			child.measure(childWidthSpec, childHeightSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// Like a wrap_content height, unless the height is given.
		if (heightMode == MeasureSpec.EXACTLY)
			height = heightSize;
		else {
			height += verticalPadding;
			if (heightMode == MeasureSpec.AT_MOST)
				height = Math.min(height, heightSize);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		final int pageWidth = pageWidth();
		for (int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final Page page = pageOf(child);
			if (page == null || child.getVisibility() == GONE)
				continue;
			final int left = getPaddingLeft() + page.position * pageWidth;
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
		if (!dragging && scroller.isFinished())
			scrollTo(currentItem * pageWidth, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		if (adapter == null || adapter.b() == 0)
			return false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				startDrag(ev);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		if (adapter == null || adapter.b() == 0)
			return false;
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				startDrag(ev);
				if (dragging) {
					// The finger moves the pages, as far as the neighbours of the current one.
					final int pageWidth = pageWidth();
					final int min = Math.max(0, currentItem - 1) * pageWidth;
					final int max = Math.min(adapter.b() - 1, currentItem + 1) * pageWidth;
					scrollTo((int) Math.max(min, Math.min(max, getScrollX() + lastX - ev.getX())), 0);
					lastX = ev.getX();
					dispatchScrolled();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					velocityTracker.computeCurrentVelocity(1000);
					settle(velocityTracker.getXVelocity());
				}
				endDrag();
				break;
			case MotionEvent.ACTION_CANCEL:
				if (dragging)
					settle(0f);
				endDrag();
				break;
		}
		return true;
	}

	private void startDrag(final MotionEvent ev) {
		if (dragging)
			return;
		final float dx = Math.abs(ev.getX() - downX);
		if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
			dragging = true;
			lastX = ev.getX();
			scroller.forceFinished(true);
			final ViewParent parent = getParent();
			if (parent != null)
				parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void endDrag() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * After a swipe: a fling goes on to the page it points at, otherwise the nearer page is shown.
	 */
	private void settle(final float velocityX) {
		final int pageWidth = pageWidth();
		if (pageWidth <= 0)
			return;
		final float position = getScrollX() / (float) pageWidth;
		int target;
		if (Math.abs(velocityX) > minimumFlingVelocity)
			target = (int) Math.floor(position) + (velocityX < 0 ? 1 : 0);
		else
			target = Math.round(position);
		target = Math.max(0, Math.min(adapter.b() - 1, target));
		if (target != currentItem) {
			currentItem = target;
			populate();
			dispatchSelected(currentItem);
		}
		scroller.startScroll(getScrollX(), 0, currentItem * pageWidth - getScrollX(), 0, 250);
		postInvalidateOnAnimation();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			dispatchScrolled();
			if (scroller.isFinished())
				dispatchSettled();
			else
				postInvalidateOnAnimation();
		}
	}

	private void dispatchScrolled() {
		final int pageWidth = pageWidth();
		if (pageWidth > 0)
			dispatchScrolled(getScrollX() / pageWidth, (getScrollX() % pageWidth) / (float) pageWidth);
	}

	private void dispatchScrolled(final int position, final float positionOffset) {
		if (a != null)
			for (int i = 0; i < a.size(); i++)
				a.get(i).a(position, positionOffset);
	}

	private void dispatchSelected(final int position) {
		if (a != null)
			for (int i = 0; i < a.size(); i++)
				a.get(i).a(position);
	}

	private void dispatchSettled() {
		if (a != null)
			for (int i = 0; i < a.size(); i++)
				a.get(i).a();
	}
}
