/*
 * Adds nothing to AlertDialog: the constructor only passes the context on, so it behaves as a
 * plain AlertDialog.
 */
package com.wang.phonenumb.iphoneDialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The dialog that iphoneDialogBuilder builds. Its title, message and buttons are AlertDialog's
 * own (setTitle, setMessage, setButton, setButton2, setButton3).
 */
public class iphoneDialog extends AlertDialog {

	public iphoneDialog(Context context) {
		super(context);
	}
}
