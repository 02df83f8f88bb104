/*
 * Stand-in, not the real paged-view library: written from the calls in TransactionsQueryActivity.
 * Shows the views of an Adapter side by side, one page at a time; a horizontal drag or fling
 * moves to the next or previous page.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

public class ViewFlow extends ViewGroup {
	private Adapter mAdapter;
	private int mCurrent = 0;
	private FlowIndicator mIndicator;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinFling;
	private float mDownX, mDownY, mLastX;
	private boolean mDragging = false;

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMinFling = conf.getScaledMinimumFlingVelocity() * 2;
	}

	/** Makes one page of each of the adapter's views and shows the page at initialPosition. */
	public void setAdapter(Adapter adapter, int initialPosition) {
		mAdapter = adapter;
		removeAllViews();
		// Every page's view is made once, here, and the adapter is not observed afterwards. The
		// library's ViewFlow keeps only a side buffer of views around the current page and
		// rebuilds them when the adapter reports a data change.
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
		mScroller.forceFinished(true);
		mCurrent = Math.max(0, Math.min(initialPosition, adapter.getCount() - 1));
		scrollTo(mCurrent * getWidth(), 0);
		requestLayout();
		if (mIndicator != null && getChildCount() > 0) {
			mIndicator.onSwitched(getChildAt(mCurrent), mCurrent);
		}
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		indicator.setViewFlow(this);
	}

	public int getSelectedItemPosition() {
		return mCurrent;
	}

	/** Scrolls to the page at position. */
	public void setSelection(int position) {
		snapToPage(position);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		boolean fixedHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int childHeightSpec = fixedHeight ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int tallest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), childHeightSpec);
			tallest = Math.max(tallest, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, fixedHeight ? height : tallest);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		if (mScroller.isFinished()) {
			scrollTo(mCurrent * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			// A touch during the page animation catches the page where it is.
			mDragging = !mScroller.isFinished();
			if (mDragging) mScroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX), dy = Math.abs(ev.getY() - mDownY);
			if (!mDragging && dx > mTouchSlop && dx > dy) {
				mDragging = true;
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) return false;
		if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		int width = getWidth();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) mScroller.abortAnimation();
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				mDragging = true;
				mLastX = ev.getX();
			}
			if (mDragging) {
				int x = getScrollX() + (int) (mLastX - ev.getX());
				mLastX = ev.getX();
				scrollTo(Math.max(0, Math.min(x, (getChildCount() - 1) * width)), 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocity = mVelocityTracker.getXVelocity();
			if (velocity > mMinFling && mCurrent > 0) {
				snapToPage(mCurrent - 1);
			} else if (velocity < -mMinFling && mCurrent < getChildCount() - 1) {
				snapToPage(mCurrent + 1);
			} else {
				snapToNearest();
			}
			endDrag();
			return true;
		case MotionEvent.ACTION_CANCEL:
			snapToNearest();
			endDrag();
			return true;
		}
		return true;
	}

	private void endDrag() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void snapToNearest() {
		int width = getWidth();
		if (width > 0) snapToPage((getScrollX() + width / 2) / width);
	}

	private void snapToPage(int page) {
		if (getChildCount() == 0) return;
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int delta = page * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
		removeCallbacks(mScrollStep);
		postOnAnimation(mScrollStep);
		boolean changed = page != mCurrent;
		mCurrent = page;
		if (changed && mIndicator != null) {
			mIndicator.onSwitched(getChildAt(page), page);
		}
	}

	/** Moves the page animation on by one frame. */
	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};
}
