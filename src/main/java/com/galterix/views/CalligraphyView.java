/*
 * Turns touch input into a signature. Each finger move becomes a segment whose width comes from
 * the finger's speed. The segment is stored in a list and drawn at once onto an offscreen bitmap,
 * which onDraw copies to the screen. ensureBitmap is the only place the bitmap and its canvas are
 * made. It runs on layout, draw, touch and getBitmap, and whenever it makes a new bitmap it
 * replays the stored segments, so the list, not the bitmap, is the lasting record. The listener
 * fires on the first finger lift after construction or clear.
 */
package com.galterix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature pad: finger strokes are drawn on a bitmap of the view's size, thicker when the finger
 * moves slowly and thinner when it moves fast, within the range set by setStrokeRange.
 * The strokes are kept, so after recycle() the next layout draws them again on a new bitmap.
 */
public class CalligraphyView extends View {

	/** Told once the first stroke is on the pad (again after each clear). */
	public interface SignatureReady {
		void onSignatureReady();
	}

	/** Finger speed (dp per millisecond) at which the stroke is thinnest. */
	private static final float FAST_SPEED = 3.0f;
	/** Share of the previous width kept at each step, so the width changes smoothly. */
	private static final float SMOOTH = 0.7f;

	private Bitmap mBitmap;
	private Canvas mCanvas;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	private final Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	/** Drawn segments: { x0, y0, x1, y1, width }. */
	private final List<float[]> mSegments = new ArrayList<float[]>();
	private float mMinWidth;
	private float mMaxWidth;
	/**
	 * State of the stroke in progress: the last accepted point, its width and its event time.
	 * moveTo measures the next point against them.
	 */
	private float mLastX, mLastY, mLastWidth;
	private long mLastTime;
	/**
	 * True once the listener has been told; only clear() resets it, so later strokes do not call
	 * it again.
	 */
	private boolean mReady = false;
	private SignatureReady mListener;

	public CalligraphyView(Context context) {
		this(context, null);
	}

	public CalligraphyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mMinWidth = 1.5f * density;
		mMaxWidth = 6.0f * density;
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	/** Thinnest and thickest stroke width, in pixels. */
	public void setStrokeRange(float min, float max) {
		mMinWidth = Math.min(min, max);
		mMaxWidth = Math.max(min, max);
	}

	public void setOnSignatureReadyListener(SignatureReady listener) {
		mListener = listener;
	}

	/** The bitmap holding the signature drawn so far (null before the view has a size). */
	public Bitmap getBitmap() {
		ensureBitmap();
		return mBitmap;
	}

	/** Wipes the pad; the listener is told again after the next stroke. */
	public void clear() {
		mSegments.clear();
		mReady = false;
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	/** Frees the bitmap; the strokes are drawn again on the next layout. */
	public void recycle() {
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		mBitmap = null;
		mCanvas = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		ensureBitmap();
	}

	/** Makes a bitmap of the view's size when there is none (or the size changed) and replays the strokes. */
	private void ensureBitmap() {
		int w = getWidth(), h = getHeight();
		// A view not yet laid out has no size, so mBitmap and mCanvas stay null and touches are
		// refused.
		if (w <= 0 || h <= 0) return;
		if (mBitmap != null && !mBitmap.isRecycled() && mBitmap.getWidth() == w && mBitmap.getHeight() == h) return;
		if (mBitmap != null && !mBitmap.isRecycled()) mBitmap.recycle();
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		// Segments keep the width they were drawn with, so a replay matches the first drawing even
		// after setStrokeRange has changed the range.
		for (float[] s : mSegments) {
			drawSegment(s);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ensureBitmap();
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ensureBitmap();
		// Returning false on the down event before the view has a size turns down the whole
		// gesture, so no move or up events follow.
		if (mCanvas == null) return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking over the gesture while the finger writes.
			getParent().requestDisallowInterceptTouchEvent(true);
			mLastX = event.getX();
			mLastY = event.getY();
			mLastTime = event.getEventTime();
			// Each stroke starts at the middle of the range and is marked with a dot, so a tap
			// alone leaves a mark.
			mLastWidth = (mMinWidth + mMaxWidth) / 2;
			addSegment(mLastX, mLastY, mLastX, mLastY, mLastWidth);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Points batched into one move event are replayed oldest first, so speed is measured
			// between true neighbours.
			for (int i = 0; i < event.getHistorySize(); i++) {
				moveTo(event.getHistoricalX(i), event.getHistoricalY(i), event.getHistoricalEventTime(i));
			}
			moveTo(event.getX(), event.getY(), event.getEventTime());
			return true;
		case MotionEvent.ACTION_UP:
			moveTo(event.getX(), event.getY(), event.getEventTime());
			if (!mReady) {
				mReady = true;
				if (mListener != null) mListener.onSignatureReady();
			}
			return true;
		// A cancelled stroke keeps what was drawn but does not count for the listener.
		case MotionEvent.ACTION_CANCEL:
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void moveTo(float x, float y, long time) {
		float dx = x - mLastX, dy = y - mLastY;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// Moves under one pixel are skipped without updating the last point, so the distance
		// builds up until it counts.
		if (dist < 1f) return;
		// dt is at least 1 ms, so two points with the same time never divide by zero.
		long dt = Math.max(1, time - mLastTime);
		float speed = dist / dt / getResources().getDisplayMetrics().density;
		// Example with density 2 and a range of 3 to 12 px: 12 px in 4 ms is 1.5 dp/ms, half of
		// FAST_SPEED, so target = 12 - 9 × 0.5 = 7.5. At 3 dp/ms or more the target is the
		// minimum, 3.
		float target = mMaxWidth - (mMaxWidth - mMinWidth) * Math.min(1f, speed / FAST_SPEED);
		// From a start width of 7.5 and a target of 3, the next width is 0.7 × 7.5 + 0.3 × 3 =
		// 6.15, so a sudden change of speed narrows the line over several segments.
		float width = SMOOTH * mLastWidth + (1 - SMOOTH) * target;
		addSegment(mLastX, mLastY, x, y, width);
		mLastX = x;
		mLastY = y;
		mLastTime = time;
		mLastWidth = width;
	}

	private void addSegment(float x0, float y0, float x1, float y1, float width) {
		float[] s = { x0, y0, x1, y1, width };
		mSegments.add(s);
		drawSegment(s);
		invalidate();
	}

	private void drawSegment(float[] s) {
		mPaint.setStrokeWidth(s[4]);
		// A zero-length segment, such as a stroke's first point, is drawn as a filled dot whose
		// diameter is the stroke width. The style then goes back to STROKE, which every line
		// needs. Callers make sure mCanvas exists.
		if (s[0] == s[2] && s[1] == s[3]) {
			mPaint.setStyle(Paint.Style.FILL);
			mCanvas.drawCircle(s[0], s[1], s[4] / 2, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
		} else {
			mCanvas.drawLine(s[0], s[1], s[2], s[3], mPaint);
		}
	}
}
