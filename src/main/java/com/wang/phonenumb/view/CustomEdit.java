/*
 * An EditText subclass that only passes its XML constructor through, so layouts can name it as a
 * view class.
 */
package com.wang.phonenumb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The EditText of the phone number fields; it adds nothing to EditText.
 */
public class CustomEdit extends EditText {

	public CustomEdit(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
