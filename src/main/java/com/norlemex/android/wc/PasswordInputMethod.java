/*
 * Keeps up to MAX_LENGTH digits in a StringBuilder while active, and after each click redraws the
 * masked field and the fn label through show(). The listener gets onSubmit with the digits or
 * onPasswordCancel. init() must run before any click counts, because active starts false.
 */
package com.norlemex.android.wc;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * On-screen PIN pad: the digit buttons append to the PIN (shown masked), del removes the last
 * digit, fn submits the PIN, or cancels the entry while the PIN is empty. It shares its buttons
 * with CashInputMethod: whichever was init()ed last owns them.
 */
public class PasswordInputMethod implements View.OnClickListener {

	public interface PasswordInputMethodListener {
		void onSubmit(String password);

		void onPasswordCancel();
	}

	/** HttpManager.getPIN takes 4 to 8 digits. */
	private static final int MAX_LENGTH = 8;
	private static final char MASK = '*';

	private final Button[] btns;
	private final Button fnButton;
	private final View delButton;
	private final EditText txtPassword;
	private final PasswordInputMethodListener listener;
	private final StringBuilder password = new StringBuilder();
	/**
	 * Set by init() and cleared only by cancelPassword(); onSubmit leaves it set, so the pad stays
	 * live until the next init() or cancel.
	 */
	private boolean active = false;

	public PasswordInputMethod(Button[] btns, Button fnButton, View delButton, EditText txtPassword,
			PasswordInputMethodListener listener) {
		this.btns = btns;
		this.fnButton = fnButton;
		this.delButton = delButton;
		this.txtPassword = txtPassword;
		this.listener = listener;
		// the pad is the only input: no system keyboard
		txtPassword.setInputType(InputType.TYPE_NULL);
	}

	/** Starts a new, empty PIN entry and takes over the pad's buttons. */
	public void init() {
		for (int i = 0; i < btns.length; i++) {
			btns[i].setOnClickListener(this);
			btns[i].setEnabled(true);
		}
		fnButton.setOnClickListener(this);
		fnButton.setEnabled(true);
		delButton.setOnClickListener(this);
		delButton.setEnabled(true);
		// Clears digits left from an earlier entry before the field is redrawn.
		password.setLength(0);
		active = true;
		show();
		txtPassword.requestFocus();
	}

	/** Ends the PIN entry, forgets the PIN and tells the listener; does nothing when not entering. */
	public void cancelPassword() {
		if (!active)
			return;
		active = false;
		password.setLength(0);
		show();
		listener.onPasswordCancel();
	}

	@Override
	public void onClick(View v) {
		// While inactive, for example after cancelPassword, every button press is ignored.
		if (!active)
			return;
		if (v == fnButton) {
			// With no digits the fn key cancels; otherwise it submits without clearing the digits.
			if (password.length() == 0)
				cancelPassword();
			else
				listener.onSubmit(password.toString());
			return;
		}
		if (v == delButton) {
			if (password.length() > 0)
				password.setLength(password.length() - 1);
		} else {
			for (int i = 0; i < btns.length; i++) {
				if (v == btns[i]) {
					// A digit's value is its index in btns, so btns must be ordered 0 to 9;
					// btns[3] appends '3'. A ninth digit is ignored.
					if (password.length() < MAX_LENGTH)
						password.append((char) ('0' + i));
					break;
				}
			}
		}
		show();
	}

	/**
	 * Shows one '*' per digit with the cursor at the end, and labels fn as cancel when empty or
	 * confirm otherwise; for "135" the field shows "***".
	 */
	private void show() {
		StringBuilder masked = new StringBuilder();
		for (int i = 0; i < password.length(); i++)
			masked.append(MASK);
		txtPassword.setText(masked);
		txtPassword.setSelection(masked.length());
		fnButton.setText(password.length() == 0 ? "取消" : "确定");
	}
}
