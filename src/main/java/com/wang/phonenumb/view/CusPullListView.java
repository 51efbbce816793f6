/*
 * Adds pull-to-refresh and tap-to-load-more to a ListView. onTouchEvent resizes mHeaderContent by
 * the finger's vertical travel. On release it either opens the header at mHeaderHeight and calls
 * onRefresh, or closes it; stopRefresh closes it again. The footer's tap calls onLoadMore, and
 * stopLoadMore restores its label. The IXListViewListener must be set before a pull or a footer
 * tap.
 */
package com.wang.phonenumb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list with a pull-down refresh header, which is list position 0, and a load-more footer that
 * setPullLoadEnable(true) adds. Pulling the header open past its height and letting go calls
 * onRefresh; the header stays open until stopRefresh.
 */
public class CusPullListView extends ListView {

	private LinearLayout mHeaderContent;
	private TextView mHeaderText;
	/**
	 * 60 dp in pixels, e.g. 180 px at density 3. It is both the open height while refreshing and
	 * the height a pull must exceed to refresh.
	 */
	private int mHeaderHeight;
	private TextView mFooterView;
	/**
	 * -1 means no gesture is being tracked.
	 */
	private float mLastY = -1;
	private boolean mEnablePullRefresh = true;
	/**
	 * Set by the first pull move and cleared on up or cancel. While set, every move resizes the
	 * header wherever the list is.
	 */
	private boolean mPulling;
	private boolean mRefreshing;
	private IXListViewListener mListener;
	private OnScrollListener mScrollListener;

	public CusPullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		// The list measures a row of height 0 as wrap_content, so the open height is set on
		// mHeaderContent inside the header row. The text row keeps its full height at the
		// bottom edge, so it shows as the header opens.
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setGravity(Gravity.BOTTOM);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setText("下拉刷新");
		mHeaderContent.addView(mHeaderText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
		LinearLayout header = new LinearLayout(context);
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		// Added as not selectable, so the header row cannot be clicked. Being a header, it shifts
		// data row positions by one in item callbacks.
		addHeaderView(header, null, false);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setMinHeight(mHeaderHeight);
		mFooterView.setText("加载更多");
		mFooterView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mFooterView.setText("正在加载...");
				mListener.onLoadMore();
			}
		});
		// Installed through super, because the override below only stores its argument. This
		// forwarder passes each callback to whatever mScrollListener holds at that moment.
		super.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (mScrollListener != null) {
					mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	/**
	 * Kept and called as the list lays out and scrolls, not at once as ListView does: screens set
	 * it before their data exists.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		if (enable) {
			addFooterView(mFooterView);
		} else {
			removeFooterView(mFooterView);
		}
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderText.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mFooterView.setText("加载更多");
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		// Negative heights clamp to 0; e.g. 20 px with a 50 px upward move gives 0.
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A move whose down went to a row's button arrives without ACTION_DOWN.
			if (mLastY == -1) {
				mLastY = ev.getY();
			}
			// Measured from the previous move, not from the down, so each step adds to the header.
			float deltaY = ev.getY() - mLastY;
			mLastY = ev.getY();
			int height = mHeaderContent.getLayoutParams().height;
			// A pull starts only with refresh enabled, no refresh running, position 0 first on
			// screen and a downward move. Once started, upward moves shrink the header.
			if (mPulling || (mEnablePullRefresh && !mRefreshing
					&& getFirstVisiblePosition() == 0 && deltaY > 0)) {
				if (!mPulling) {
					// The list is told the touch is over, so it takes the pull as no tap, press
					// or scroll of its own.
					mPulling = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				setHeaderHeight((int) (height + deltaY));
				// E.g. 150 px plus a 40 px move gives 190, past a 180 px threshold, so the release
				// label shows.
				mHeaderText.setText(height + deltaY > mHeaderHeight ? "松开刷新" : "下拉刷新");
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mPulling) {
				mPulling = false;
				// A cancel never refreshes, even past the threshold. The test is strictly greater,
				// matching the label.
				if (ev.getAction() == MotionEvent.ACTION_UP
						&& mHeaderContent.getLayoutParams().height > mHeaderHeight) {
					mRefreshing = true;
					mHeaderText.setText("正在刷新...");
					// Snaps to exactly mHeaderHeight for the duration of the refresh.
					setHeaderHeight(mHeaderHeight);
					mListener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
