/*
 * Builder that looks like AlertDialog.Builder but sends title, message and buttons to an
 * iphoneDialog it creates up front, instead of to the superclass's own state. Resource ids are
 * resolved through the context when each setter is called. create() returns that prebuilt dialog,
 * so only the setters overridden here affect it; other Builder settings are not applied. Because
 * create() is overridden, the inherited show() also shows this dialog.
 */
package com.wang.phonenumb.iphoneDialog;

import android.app.AlertDialog;
import android.content.Context;

public class iphoneDialogBuilder extends AlertDialog.Builder{
	private Context context;
	private iphoneDialog md;
	
	public iphoneDialogBuilder(Context context) {
		super(context);
		// The dialog exists from construction onward, so every setter below changes this one
		// object straight away.
		md = new iphoneDialog(context);
		this.context = context;
	}

	@Override
	public iphoneDialogBuilder setMessage(int messageId) {
		md.setMessage(context.getResources().getString(messageId));
		return this;
	}

	@Override
	public iphoneDialogBuilder setMessage(CharSequence message) {
		md.setMessage(message);
		return this;
	}

	@Override
	public iphoneDialogBuilder setTitle(int titleId) {
		md.setTitle(context.getResources().getString(titleId));
		return this;
	}


	@Override
	public iphoneDialogBuilder setTitle(CharSequence title) {
		md.setTitle(title);
		return this;
	}


	@Override
	public iphoneDialogBuilder setPositiveButton(int textId,
			android.content.DialogInterface.OnClickListener listener) {
		// Positive maps to setButton, neutral to setButton2 and negative to setButton3, in both
		// the id and text forms; keep the pairs matched when editing.
		md.setButton(context.getResources().getString(textId), listener);
		return this;
	}


	@Override
	public iphoneDialogBuilder setPositiveButton(CharSequence text,
			android.content.DialogInterface.OnClickListener listener) {
		md.setButton(text, listener);
		return this;
	}


	@Override
	public iphoneDialogBuilder setNeutralButton(int textId,
			android.content.DialogInterface.OnClickListener listener) {
		md.setButton2(context.getResources().getString(textId), listener);
		return this;
	}


	@Override
	public iphoneDialogBuilder setNeutralButton(CharSequence text,
			android.content.DialogInterface.OnClickListener listener) {
		md.setButton2(text, listener);
		return this;
	}


	@Override
	public iphoneDialogBuilder setNegativeButton(int textId,
			android.content.DialogInterface.OnClickListener listener) {
		md.setButton3(context.getResources().getString(textId), listener);
		return this;
	}


	@Override
	public iphoneDialogBuilder setNegativeButton(CharSequence text,
			android.content.DialogInterface.OnClickListener listener) {
		md.setButton3(text, listener);
		return this;
	}
	

	/**
	 * Returns the same md on every call, so building twice reuses one dialog with all earlier
	 * settings.
	 */
	@Override
	public iphoneDialog create() {
		return md;
	}




}
