/*
 * Lays out a progress dialog in code, with no layout resource: a vertical column holding a title
 * view that starts hidden, above a horizontal row with the ProgressBar and then the message. The
 * Handler is created on the thread that runs the constructor, so that thread must have a Looper.
 * setMessage then compares the calling thread with that looper to decide whether to set the text
 * at once or post it. setTitle and setIndeterminate touch their views directly.
 */
package com.galterix.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog: an optional title above a spinning ProgressBar and a message.
 * setMessage may be called from any thread; the text is applied on the dialog's thread.
 */
public class CustomProgressDialog extends Dialog {
	/**
	 * Bound to the looper of the constructing thread. setMessage uses it both to tell whether it
	 * runs on that thread and to post there when it does not.
	 */
	private final Handler mHandler = new Handler();
	private final TextView mTitleView;
	private final TextView mMessageView;
	private final ProgressBar mProgress;

	public CustomProgressDialog(Context context) {
		super(context);
		// Must come before setContentView. Dropping the window title lets mTitleView take its
		// place.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		float density = context.getResources().getDisplayMetrics().density;
		// 16 dp in pixels. For example, density 2.0 gives 32; the title's bottom gap uses half of
		// that.
		int pad = (int) (16 * density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		mTitleView = new TextView(context);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mTitleView.setPadding(0, 0, 0, pad / 2);
		// Hidden until setTitle gets a non-empty title, so a dialog without a title shows no blank
		// row.
		mTitleView.setVisibility(TextView.GONE);
		root.addView(mTitleView);

		LinearLayout body = new LinearLayout(context);
		body.setOrientation(LinearLayout.HORIZONTAL);
		body.setGravity(Gravity.CENTER_VERTICAL);
		mProgress = new ProgressBar(context);
		mProgress.setIndeterminate(true);
		body.addView(mProgress);
		mMessageView = new TextView(context);
		mMessageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mMessageView.setPadding(pad, 0, 0, 0);
		body.addView(mMessageView);
		root.addView(body);

		setContentView(root);
	}

	/** Shows the title above the progress; an empty title hides it. */
	@Override
	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
		mTitleView.setVisibility(title == null || title.length() == 0 ? TextView.GONE : TextView.VISIBLE);
	}

	public void setMessage(final CharSequence message) {
		// Already on the dialog's thread: set the text now instead of waiting behind the message
		// queue.
		if (Looper.myLooper() == mHandler.getLooper()) {
			mMessageView.setText(message);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mMessageView.setText(message);
				}
			});
		}
	}

	public void setIndeterminate(boolean indeterminate) {
		mProgress.setIndeterminate(indeterminate);
	}
}
