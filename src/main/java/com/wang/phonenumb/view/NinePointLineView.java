/*
 * Draws the pad from an ordered list of joined indices, and the touch handler adds to that list as
 * the finger enters each point's circle. Drawing and hit-testing share the same centre and radius
 * helpers, so both follow the view's measured size. mDrawing decides whether the line to the
 * finger is drawn. It is set on down and cleared on up or in finishDraw.
 */
package com.wang.phonenumb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.wang.phonenumb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3×3 gesture pad. Points are numbered 0 to 8 row by row, each centred in its third of the
 * view's width and height. A drag joins every point it passes, each at most once, with a line
 * following the finger; on release the listener gets the indices in order. The drawing stays
 * until finishDraw, and a new touch starts over.
 */
public class NinePointLineView extends View {

	private Paint mPaint;
	/**
	 * Joined indices in the order joined; the contains checks keep each index at most once.
	 */
	private List<Integer> mPoints = new ArrayList<Integer>();
	private float mTouchX, mTouchY;
	private boolean mDrawing;
	private OnNinePointLineListener listener;

	public NinePointLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	public void setOnNinePointLineListener(OnNinePointLineListener listener) {
		this.listener = listener;
	}

	public void finishDraw() {
		mPoints.clear();
		mDrawing = false;
		invalidate();
	}

	private float centerX(int point) {
		// The column is point % 3: on a 300-wide pad, point 5 is column 2, centred at 2.5 * 100 =
		// 250.
		return (point % 3 + 0.5f) * getMeasuredWidth() / 3;
	}

	private float centerY(int point) {
		// The row is point / 3 by integer division; point 5 is row 1, centred at 1.5 * height / 3.
		return (point / 3 + 0.5f) * getMeasuredHeight() / 3;
	}

	private float radius() {
		// A ninth of the shorter side: a 300 by 450 pad gives a radius of 33.3, so the hit circles
		// of neighbouring points, whose centres are 100 apart, never overlap.
		return Math.min(getMeasuredWidth(), getMeasuredHeight()) / 9f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setColor(getResources().getColor(R.color.blue));
		// Segments are drawn first, so the circles painted afterwards sit on top of the lines.
		for (int i = 1; i < mPoints.size(); i++) {
			canvas.drawLine(centerX(mPoints.get(i - 1)), centerY(mPoints.get(i - 1)),
					centerX(mPoints.get(i)), centerY(mPoints.get(i)), mPaint);
		}
		if (mDrawing && mPoints.size() > 0) {
			int last = mPoints.get(mPoints.size() - 1);
			canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mPaint);
		}
		// Each circle's colour depends only on whether its index has been joined.
		for (int i = 0; i < 9; i++) {
			mPaint.setColor(getResources().getColor(
					mPoints.contains(i) ? R.color.blue : R.color.gray));
			canvas.drawCircle(centerX(i), centerY(i), radius(), mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPoints.clear();
			mDrawing = true;
			// falls through: the point under the finger is taken as on a move
		case MotionEvent.ACTION_MOVE:
			mTouchX = event.getX();
			mTouchY = event.getY();
			float r = radius();
			// Every point is tested on each event, so a fast move that enters two circles in one
			// event adds them in index order, not path order.
			for (int i = 0; i < 9; i++) {
				float dx = mTouchX - centerX(i);
				float dy = mTouchY - centerY(i);
				if (dx * dx + dy * dy <= r * r && !mPoints.contains(i)) {
					mPoints.add(i);
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			mDrawing = false;
			invalidate();
			// A touch that joined no point reports nothing.
			if (mPoints.size() > 0) {
				StringBuilder numb = new StringBuilder();
				for (int point : mPoints) {
					numb.append(point);
				}
				listener.onNinePointFinish(numb.toString());
			}
			break;
		}
		return true;
	}
}
