/*
 * Builds a platform Dialog from a layout and style given as resource ids, and animates the picture
 * in it. show opens the dialog and starts the animation only when the dialog is not already
 * showing. stopAnimation runs from the dismiss listener whenever the dialog goes away. The note
 * text and the cancel listener pass straight through to the dialog.
 */
package com.galterix.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.wc.ItronBaseInterface;

/**
 * The "swipe your card" dialog shown while the reader waits for a card: an animated picture and
 * a note that follows the reader's state.
 */
public class SwipeDialogController {
	private final Dialog dialog;
	private final ImageView anim;
	private final TextView note;

	/**
	 * @param res { layout, style, id of the ImageView to animate, id of the note TextView }
	 * @param device the reader the dialog prompts for; the callers stop its command in their
	 *            cancel listener
	 */
	public SwipeDialogController(Activity activity, int[] res, ItronBaseInterface device) {
		// res[1] is the style and res[0] the layout. The two findViewById calls only find their
		// views once the content view is set, so this order is required.
		dialog = new Dialog(activity, res[1]);
		dialog.setContentView(res[0]);
		anim = (ImageView) dialog.findViewById(res[2]);
		note = (TextView) dialog.findViewById(res[3]);
		// Cancel also dismisses, so the animation stops either way.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				stopAnimation();
			}
		});
	}

	public void setText(CharSequence text) {
		note.setText(text);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setOnCancelListener(listener);
	}

	public void show() {
		// Skips a second show while the dialog is visible, so repeated calls neither show it twice
		// nor restart the animation.
		if (!dialog.isShowing()) {
			dialog.show();
			startAnimation();
		}
	}

	public void dismiss() {
		dialog.dismiss();
	}

	/** A frame animation runs as it is; a still picture slides to and fro like a swiped card. */
	private void startAnimation() {
		Drawable d = anim.getDrawable();
		if (d instanceof AnimationDrawable) {
			((AnimationDrawable) d).start();
		} else {
			// Moves from -0.3 to +0.3 of the image's own width with no vertical change. REVERSE
			// with INFINITE makes it swing back and forth, 1200 ms each way.
			TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.3f,
					Animation.RELATIVE_TO_SELF, 0.3f, Animation.RELATIVE_TO_SELF, 0f,
					Animation.RELATIVE_TO_SELF, 0f);
			slide.setDuration(1200);
			slide.setRepeatCount(Animation.INFINITE);
			slide.setRepeatMode(Animation.REVERSE);
			anim.startAnimation(slide);
		}
	}

	private void stopAnimation() {
		Drawable d = anim.getDrawable();
		if (d instanceof AnimationDrawable) {
			((AnimationDrawable) d).stop();
		}
		// Ends the slide started in startAnimation. For a frame animation there is usually nothing
		// to clear here.
		anim.clearAnimation();
	}
}
