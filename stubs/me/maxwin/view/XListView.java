/*
 * Stand-in, not the real pull-to-refresh list library: written from the calls in
 * TransactionsQueryActivity. A ListView with a refresh header (pull the top of the list down and
 * let go, or call startRefresh) and a "load more" footer (tap it) that call the listener.
 */
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final String HINT_PULL = "下拉刷新";
	private static final String HINT_RELEASE = "松开刷新数据";
	private static final String HINT_LOADING = "正在加载...";
	private static final String FOOTER_NORMAL = "查看更多";
	/** The header follows the finger at this fraction of the distance pulled. */
	private static final float PULL_RATIO = 0.5f;

	private IXListViewListener mListener;

	private LinearLayout mHeaderContent;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private boolean mRefreshing = false;
	private boolean mPulling = false;
	private float mLastY = -1;

	private TextView mFooter;
	private boolean mLoadingMore = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);

		// Header: a holder whose content is 0 high until pulled or refreshing.
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.HORIZONTAL);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderContent.setPadding(pad, pad, pad, pad);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderContent.addView(mHeaderProgress);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		texts.setPadding(pad, 0, 0, 0);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText(HINT_PULL);
		texts.addView(mHeaderHint);
		mHeaderTime = new TextView(context);
		texts.addView(mHeaderTime);
		mHeaderContent.addView(texts);
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header, null, false);

		// Footer: tapped, it asks the listener for more.
		LinearLayout footer = new LinearLayout(context);
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setPadding(pad, pad, pad, pad);
		mFooter.setText(FOOTER_NORMAL);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footer.addView(mFooter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/** Shows or hides the "load more" footer. */
	public void setPullLoadEnable(boolean enable) {
		mFooter.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (!enable) mLoadingMore = false;
	}

	/** The time shown under the refresh hint. */
	public void setRefreshTime(String time) {
		// This stub puts its own label before the time it is given, while the library's
		// setRefreshTime shows the string exactly as passed.
		mHeaderTime.setText("最近更新：" + time);
	}

	/** Opens the header in its loading state and asks the listener to refresh. */
	public void startRefresh() {
		if (mRefreshing) return;
		mRefreshing = true;
		mHeaderHint.setText(HINT_LOADING);
		mHeaderProgress.setVisibility(View.VISIBLE);
		setHeaderHeight(getHeaderContentHeight());
		setSelection(0);
		if (mListener != null) mListener.onRefresh();
	}

	/** Ends a refresh: the header closes. */
	public void stopRefresh() {
		mRefreshing = false;
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderHint.setText(HINT_PULL);
		setHeaderHeight(0);
	}

	/** Ends a load-more: the footer can be tapped again. */
	public void stopLoadMore() {
		mLoadingMore = false;
		mFooter.setText(FOOTER_NORMAL);
	}

	/**
	 * Here only a tap on the footer starts a load. The library's XListView also starts one when
	 * the footer is pulled up past a set distance.
	 */
	private void startLoadMore() {
		if (mLoadingMore || mFooter.getVisibility() != View.VISIBLE) return;
		mLoadingMore = true;
		mFooter.setText(HINT_LOADING);
		if (mListener != null) mListener.onLoadMore();
	}

	private int getHeaderContentHeight() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		mHeaderContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return mHeaderContent.getMeasuredHeight();
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY < 0) mLastY = ev.getRawY();
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || dy > 0)) {
				// Pulling the top of the list down opens the header instead of scrolling.
				mPulling = true;
				setHeaderHeight(getHeaderHeight() + (int) (dy * PULL_RATIO));
				mHeaderHint.setText(getHeaderHeight() >= getHeaderContentHeight() ? HINT_RELEASE : HINT_PULL);
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mPulling) {
				mPulling = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && getHeaderHeight() >= getHeaderContentHeight()) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
				// The list sees a cancel, so letting go after a pull is no item click.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
