/*
 * A swipe-to-open list row that handles its own touch stream. On every event onTouchEvent reads
 * the front layer's current offset and the delete button's width. The down, move and up cases
 * share the down point, the start offset and the swiping flag. setOnViewClickListener must be
 * called first, because until then every event goes straight to RelativeLayout. slide is the only
 * method that moves the front layer, and it keeps the back layer's visibility in step with it.
 */
package com.wang.phonenumb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;
import com.wang.phonenumb.R;

/**
 * Root view of a call row (missedcall_item). Once an OnViewClickListener is set the row takes its
 * own touches: a tap calls the listener, and a sideways swipe slides the front layer left, by up to
 * the width of btn_delete, to uncover the back layer; let go past half that width the row stays
 * open, otherwise it closes. A tap on an open row closes it. Without a listener (MesageActivity,
 * whose list swipes its rows) the row takes no touches.
 */
public class ListViewItem extends RelativeLayout {

	private OnViewClickListener listener;
	/**
	 * Distance in pixels a finger must travel before a move can count as a swipe, scaled to the
	 * screen by ViewConfiguration.
	 */
	private int mTouchSlop;
	/**
	 * Down point of the current gesture and the front layer's offset at that moment, so a swipe
	 * that starts on an open row continues from -width rather than from 0.
	 */
	private float mDownX, mDownY, mStartX;
	private boolean mSwiping;

	public ListViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Set each time the row is bound, so a row bound again shows closed.
	 */
	public void setOnViewClickListener(OnViewClickListener listener) {
		this.listener = listener;
		// Clears any offset left over from the row's previous binding.
		slide(0);
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ListViewItem.this.listener.onItemClick();
			}
		});
	}

	private void slide(float x) {
		ViewHelper.setTranslationX(findViewById(R.id.front), x);
		// The back layer is hidden whenever the front sits flush, so it shows only while the row
		// is partly or fully open.
		findViewById(R.id.back).setVisibility(x == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener == null) {
			return super.onTouchEvent(event);
		}
		float x = ViewHelper.getTranslationX(findViewById(R.id.front));
		int width = findViewById(R.id.btn_delete).getWidth();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mStartX = x;
			mSwiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mDownX;
			// A move becomes a swipe once horizontal travel passes the slop and beats vertical
			// travel: with slop 16, dx 30 and dy 10 swipes, but dx 30 and dy 40 does not.
			if (!mSwiping && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
				mSwiping = true;
				// The list may not take the swipe for a scroll, and the row takes it as no tap.
				getParent().requestDisallowInterceptTouchEvent(true);
				cancel(event);
			}
			if (mSwiping) {
				// Clamped to [-width, 0]: with width 120 and a start of -120, a drag of +50 gives
				// -70, and a drag of +200 stops at 0.
				slide(Math.max(-width, Math.min(0, mStartX + dx)));
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mSwiping) {
				// x is the offset before this event, the last one a move set; with width 120, -70
				// is past -60, so the row snaps open to -120.
				slide(x < -width / 2f ? -width : 0);
				return true;
			}
			// A plain tap on an open row cancels the pending click, so the listener is not called,
			// and closes the row.
			if (x != 0) {
				cancel(event);
				slide(0);
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void cancel(MotionEvent event) {
		// A copy of the current event with its action changed, so the View's press and click
		// tracking ends without a click; the copy is recycled after use.
		MotionEvent cancel = MotionEvent.obtain(event);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	public interface OnViewClickListener {
		void onItemClick();
	}
}
