/*
 * Works beside CusPullListView's own touch handling. onTouch returns false for everything except
 * an active swipe, so the list still scrolls, pulls and clicks on its own. The cases pass state
 * through the down point, mDownPosition, the row's front and back layers and the two flags. While
 * mDownPosition is INVALID_POSITION, every event up to the next down is ignored. mOpenFront and
 * mOpenBack remember the open row, and the recycler listener clears them when that row is
 * scrapped.
 */
package com.wang.phonenumb.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.nineoldandroids.view.ViewHelper;
import com.wang.phonenumb.R;
import com.wang.phonenumb.adapter.MessageAdapter;

/**
 * Set as the list's OnTouchListener. A horizontal swipe of more than touchSlop on a row that has
 * a front layer slides that layer left, by up to the width of btn_delete, to uncover the back
 * layer; let go past half that width the row stays open, otherwise it closes. The next touch on
 * the list outside the open button closes it. A touch that neither swipes nor moves calls
 * onItemClick with the list position of its row, header included. Other touches are left to the
 * list. A row that the list puts aside to bind again, as it does after a delete, shows closed and
 * is no longer the open one.
 */
public class SlideListViewTouchListener implements View.OnTouchListener {

	private CusPullListView mListView;
	private int mTouchSlop;
	private MessageAdapter.OnItemTouchListener listener;
	private float mDownX, mDownY;
	/**
	 * INVALID_POSITION whenever no gesture is being followed.
	 */
	private int mDownPosition = ListView.INVALID_POSITION;
	private View mFront, mBack;
	private int mDeleteWidth;
	/**
	 * At most one of these is set per gesture: once either is set, later moves no longer test for
	 * the other.
	 */
	private boolean mSwiping, mMoved;
	/**
	 * At most one row is open, since the next down closes it before any new swipe can begin.
	 */
	private View mOpenFront, mOpenBack;

	public SlideListViewTouchListener(CusPullListView listView, int touchSlop) {
		this.mListView = listView;
		this.mTouchSlop = touchSlop;
		listView.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
				View front = view.findViewById(R.id.front);
				if (front != null) {
					// Rows without a front layer are left alone; a row with one is put back flush
					// before it is reused.
					slide(front, view.findViewById(R.id.back), 0);
				}
				if (front == mOpenFront) {
					mOpenFront = null;
				}
			}
		});
	}

	public void setOnItemTouchListener(MessageAdapter.OnItemTouchListener listener) {
		this.listener = listener;
	}

	private void slide(View front, View back, float x) {
		ViewHelper.setTranslationX(front, x);
		back.setVisibility(x == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mOpenFront != null) {
				// This touch only closes the open row.
				slide(mOpenFront, mOpenBack, 0);
				mOpenFront = null;
				// Cleared so the later moves and the up of this closing touch are ignored and give
				// no click.
				mDownPosition = ListView.INVALID_POSITION;
				return false;
			}
			mDownX = event.getX();
			mDownY = event.getY();
			mSwiping = false;
			mMoved = false;
			mFront = null;
			mDownPosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
			if (mDownPosition != ListView.INVALID_POSITION) {
				// pointToPosition counts adapter positions while getChildAt counts visible
				// children, hence the subtraction: position 7 with 5 first visible is child 2.
				View row = mListView.getChildAt(mDownPosition - mListView.getFirstVisiblePosition());
				mFront = row.findViewById(R.id.front);
				mBack = row.findViewById(R.id.back);
				if (mFront != null) {
					// Read at each down; the swipe is clamped to it, and the snap on release
					// compares against half of it.
					mDeleteWidth = row.findViewById(R.id.btn_delete).getWidth();
				}
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mDownPosition == ListView.INVALID_POSITION) {
				return false;
			}
			float dx = event.getX() - mDownX;
			float dy = event.getY() - mDownY;
			if (!mSwiping && !mMoved) {
				// A swipe needs a front layer and mostly horizontal travel past the slop. Any
				// other travel past the slop marks the touch as moved, which later blocks the
				// click.
				if (mFront != null && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
					mSwiping = true;
					// The list is told the touch is over, so it takes the swipe as no tap or
					// pull of its own.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					mListView.onTouchEvent(cancel);
					cancel.recycle();
				} else if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
					mMoved = true;
				}
			}
			if (mSwiping) {
				// dx is measured from the down point and clamped to [-mDeleteWidth, 0]: with width
				// 120, a drag of -200 stops at -120, and a drag to the right stays at 0.
				slide(mFront, mBack, Math.max(-mDeleteWidth, Math.min(0, dx)));
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:
			if (mDownPosition == ListView.INVALID_POSITION) {
				return false;
			}
			int position = mDownPosition;
			mDownPosition = ListView.INVALID_POSITION;
			if (mSwiping) {
				// Uses the offset the last move set: with width 120, -61 opens the row fully and
				// -60 closes it.
				if (ViewHelper.getTranslationX(mFront) < -mDeleteWidth / 2f) {
					slide(mFront, mBack, -mDeleteWidth);
					mOpenFront = mFront;
					mOpenBack = mBack;
				} else {
					slide(mFront, mBack, 0);
				}
				// Returning true keeps the list from acting on the up that ends a swipe.
				return true;
			}
			// Screens that only swipe set no listener.
			if (!mMoved && listener != null) {
				listener.onItemClick(position);
			}
			// Returning false lets the list handle this up as well.
			return false;
		case MotionEvent.ACTION_CANCEL:
			if (mSwiping) {
				// A cancelled swipe always closes, whatever its offset.
				slide(mFront, mBack, 0);
			}
			mDownPosition = ListView.INVALID_POSITION;
			return false;
		}
		return false;
	}
}
