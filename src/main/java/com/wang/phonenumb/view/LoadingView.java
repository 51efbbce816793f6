/*
 * Builds a vertical, centred pair in code rather than from XML: a ProgressBar above a TextView
 * that starts with a fixed loading caption. Setters let a screen hide the spinner and replace the
 * caption.
 */
package com.wang.phonenumb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner over a line of text, shown while a list loads; screens hide the spinner and change
 * the text when there is nothing to show.
 */
public class LoadingView extends LinearLayout {

	private ProgressBar mProgress;
	private TextView mText;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mProgress = new ProgressBar(context);
		mText = new TextView(context);
		mText.setText("正在加载");
		addView(mProgress);
		addView(mText);
	}

	/**
	 * Takes a View visibility constant such as View.GONE and passes it to the spinner.
	 */
	public void setProgressVisiable(int visibility) {
		mProgress.setVisibility(visibility);
	}

	public void setText(String text) {
		mText.setText(text);
	}
}
