/*
 * Keeps an amount text field in step with a button pad. Each key press reads the amount after the
 * currency sign, applies that key's rule and writes the sign plus the amount back with the cursor
 * at the end. The amount string, held in the field itself, is the only state, and getCashInCents
 * parses it into whole cents.
 */
package com.norlemex.android.wc;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * On-screen amount pad: the text is the currency sign followed by the amount in yuan; digits
 * append, fn is the decimal point (two decimals at most), del removes the last character. It
 * shares its buttons with PasswordInputMethod: whichever was init()ed last owns them.
 */
public class CashInputMethod implements View.OnClickListener {
	public static final String SIGN = "￥";
	/** at most 999999.99 yuan */
	private static final int MAX_YUAN_DIGITS = 6;
	private static final int MAX_DECIMALS = 2;

	/**
	 * Button i types the digit i, so the order of the array decides each key's digit.
	 */
	private final Button[] btns;
	private final Button fnButton;
	private final View delButton;
	private final EditText txtInput;
	private boolean enabled = true;

	public CashInputMethod(Button[] btns, Button fnButton, View delButton, EditText txtInput) {
		this.btns = btns;
		this.fnButton = fnButton;
		this.delButton = delButton;
		this.txtInput = txtInput;
		// the pad is the only input: no system keyboard
		txtInput.setInputType(InputType.TYPE_NULL);
	}

	/** Takes over the pad's buttons and enables input; an amount already typed is kept. */
	public void init() {
		for (int i = 0; i < btns.length; i++) {
			btns[i].setOnClickListener(this);
			btns[i].setEnabled(true);
		}
		fnButton.setOnClickListener(this);
		fnButton.setEnabled(true);
		fnButton.setText(".");
		delButton.setOnClickListener(this);
		delButton.setEnabled(true);
		String text = txtInput.getText().toString();
		// Text without the sign is dropped, so after init the field always starts with the sign.
		show(text.startsWith(SIGN) ? text.substring(SIGN.length()) : "");
		setEnabled(true);
	}

	/** While disabled, the pad's keys leave the amount alone. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		txtInput.setEnabled(enabled);
	}

	/** @return the amount typed, in cents (0 when none) */
	public long getCashInCents() {
		String amount = getAmount();
		int dot = amount.indexOf('.');
		String yuan = dot < 0 ? amount : amount.substring(0, dot);
		String fen = dot < 0 ? "" : amount.substring(dot + 1);
		while (fen.length() < MAX_DECIMALS)
			fen += "0";
		// Example: "12.5" gives yuan "12" and fen padded to "50", so 1200 + 50 = 1250. "12." pads
		// fen to "00" for 1200, and an empty amount gives 0.
		long cents = yuan.length() == 0 ? 0 : Long.parseLong(yuan) * 100;
		return cents + Long.parseLong(fen);
	}

	@Override
	public void onClick(View v) {
		if (!enabled)
			return;
		String amount = getAmount();
		int dot = amount.indexOf('.');
		if (v == fnButton) {
			// fn does nothing once a dot is there; on an empty amount it gives "0." rather than a
			// bare dot.
			if (dot < 0)
				amount = (amount.length() == 0 ? "0" : amount) + ".";
		} else if (v == delButton) {
			// Deleting can remove the dot, so the decimals become yuan digits again.
			if (amount.length() > 0)
				amount = amount.substring(0, amount.length() - 1);
		} else {
			// Example: "0" followed by 5 reads "5", while a second 0 keeps "0". Without a dot, up
			// to six yuan digits are allowed.
			for (int i = 0; i < btns.length; i++) {
				if (v == btns[i]) {
					if (dot >= 0) {
						// Digits after the dot are capped: "12.3" takes one more, "12.34" takes
						// none.
						if (amount.length() - dot - 1 < MAX_DECIMALS)
							amount += i;
					} else if (amount.equals("0")) {
						// no leading zeros
						amount = String.valueOf(i);
					} else if (amount.length() < MAX_YUAN_DIGITS) {
						amount += i;
					}
					break;
				}
			}
		}
		show(amount);
	}

	/** the text after the currency sign */
	private String getAmount() {
		String text = txtInput.getText().toString();
		return text.startsWith(SIGN) ? text.substring(SIGN.length()) : text;
	}

	private void show(String amount) {
		String text = SIGN + amount;
		txtInput.setText(text);
		txtInput.setSelection(text.length());
	}
}
