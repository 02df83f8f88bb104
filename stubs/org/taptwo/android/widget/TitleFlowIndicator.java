/*
 * Stand-in, not the real paged-view library: written from the calls in TransactionsQueryActivity.
 * A strip with the title of every page of a ViewFlow; the page shown is marked, and tapping a
 * title moves the flow to that page.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class TitleFlowIndicator extends View implements FlowIndicator {
	private static final int COLOR_SELECTED = 0xFF1E88E5;
	private static final int COLOR_NORMAL = Color.GRAY;

	private TitleProvider mTitleProvider;
	private ViewFlow mViewFlow;
	private int mCurrent = 0;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBarPaint = new Paint();
	private final float mPadding;
	private final float mBarHeight;

	public TitleFlowIndicator(Context context) {
		this(context, null);
	}

	public TitleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mPadding = 10 * density;
		mBarHeight = 3 * density;
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				context.getResources().getDisplayMetrics()));
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mBarPaint.setColor(COLOR_SELECTED);
	}

	public void setTitleProvider(TitleProvider provider) {
		mTitleProvider = provider;
		invalidate();
	}

	@Override
	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		mCurrent = view.getSelectedItemPosition();
		invalidate();
	}

	@Override
	public void onSwitched(View view, int position) {
		mCurrent = position;
		invalidate();
	}

	private int getCount() {
		if (mViewFlow == null || mViewFlow.getAdapter() == null) return 0;
		return mViewFlow.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		int height = (int) Math.ceil(fm.descent - fm.ascent + 2 * mPadding + mBarHeight);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0 || mTitleProvider == null) return;
		// Each title sits in a fixed, equal cell, and the marker jumps on a switch. The library's
		// indicator instead slides the titles with the flow's scroll.
		float cell = (float) getWidth() / count;
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float baseline = (getHeight() - mBarHeight - (fm.descent - fm.ascent)) / 2 - fm.ascent;
		for (int i = 0; i < count; i++) {
			boolean selected = i == mCurrent;
			mTextPaint.setColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
			mTextPaint.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			String title = mTitleProvider.getTitle(i);
			canvas.drawText(title == null ? "" : title, cell * i + cell / 2, baseline, mTextPaint);
		}
		canvas.drawRect(cell * mCurrent, getHeight() - mBarHeight, cell * (mCurrent + 1), getHeight(), mBarPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = getCount();
		if (count == 0) return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			int page = (int) (event.getX() / ((float) getWidth() / count));
			if (page >= 0 && page < count) {
				performClick();
				if (page != mCurrent) mViewFlow.setSelection(page);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
