/*
 * Wraps one AlertDialog.Builder so its setters can be chained: each method hands its argument
 * straight to the builder and returns this wrapper, and create or show ends the chain by returning
 * the platform dialog.
 */
package com.galterix.android.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Chainable wrapper of AlertDialog.Builder: every setter returns this wrapper.
 */
public class AlertDialogBuilderWrapper {
	/**
	 * The single builder that every call writes to. Settings build up across calls, so a later
	 * call for the same role replaces the earlier value.
	 */
	private final AlertDialog.Builder builder;

	public AlertDialogBuilderWrapper(Context context) {
		builder = new AlertDialog.Builder(context);
	}

	public AlertDialogBuilderWrapper setTitle(CharSequence title) {
		builder.setTitle(title);
		return this;
	}

	public AlertDialogBuilderWrapper setIcon(int iconId) {
		builder.setIcon(iconId);
		return this;
	}

	public AlertDialogBuilderWrapper setMessage(CharSequence message) {
		builder.setMessage(message);
		return this;
	}

	public AlertDialogBuilderWrapper setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(textId, listener);
		return this;
	}

	public AlertDialogBuilderWrapper setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		builder.setPositiveButton(text, listener);
		return this;
	}

	public AlertDialogBuilderWrapper setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(textId, listener);
		return this;
	}

	public AlertDialogBuilderWrapper setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		builder.setNegativeButton(text, listener);
		return this;
	}

	public AlertDialogBuilderWrapper setCancelable(boolean cancelable) {
		builder.setCancelable(cancelable);
		return this;
	}

	public AlertDialogBuilderWrapper setOnCancelListener(DialogInterface.OnCancelListener listener) {
		builder.setOnCancelListener(listener);
		return this;
	}

	/**
	 * Returns the dialog without showing it. The caller must call show on it, or use show below,
	 * which builds and displays the dialog in one step.
	 */
	public AlertDialog create() {
		return builder.create();
	}

	public AlertDialog show() {
		return builder.show();
	}
}
