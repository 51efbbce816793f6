/*
 * Turns a leftward drag past the right end of a child view into a refresh request. The constructor
 * builds two children: the refreshable view from the subclass, then the header. onFinishInflate
 * then moves an XML child into the refreshable view. During a gesture, onInterceptTouchEvent and
 * onTouchEvent both call checkPullStart, which sets mIsBeingDragged. From then on, onTouchEvent
 * feeds pullEvent, which scrolls this layout and moves mState between the pull and release states.
 * Release either enters the refreshing state and calls the listener, or scrolls back.
 */
package com.android.lib.pullrightlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal LinearLayout that holds the refreshable view and, past its right edge, the
 * pull_to_refresh_header_horizontal header. Dragging the refreshable view further left once it is
 * at its end scrolls this layout, which uncovers the header; letting go with the header fully
 * shown calls the OnRefreshListener, and the header stays shown until onRefreshComplete.
 * Both listeners are called without a null check, so they must be set before the user pulls.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** The layout scrolls by half the finger's travel. */
    private static final float FRICTION = 2.0f;

    /**
     * While dragging, mState goes from RESET to PULL_TO_REFRESH and RELEASE_TO_REFRESH, back and
     * forth. On release it becomes REFRESHING or RESET. Only onRefreshComplete leaves REFRESHING.
     */
    private static final int STATE_RESET = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    private T mRefreshableView;
    private View mHeaderLayout;
    private TextView mHeaderText;
    private View mHeaderProgress;

    private int mState = STATE_RESET;
    private int mTouchSlop;
    private float mLastMotionX, mLastMotionY;
    /**
     * Origin of the scroll. checkPullStart moves it to the point where the slop was crossed, so
     * the first pullEvent scrolls 0 instead of jumping by the slop.
     */
    private float mInitialMotionX;
    /**
     * Once true, onInterceptTouchEvent claims every later event of the gesture. Up or cancel
     * clears it.
     */
    private boolean mIsBeingDragged;

    private OnRefreshListener<T> mOnRefreshListener;
    private OnPullChangeListener mOnPullChangeListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Called from this constructor, so a subclass's version runs before the subclass's own
        // fields are initialized and can rely only on the context.
        mRefreshableView = createRefreshableView(context);
        addView(mRefreshableView, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The header's width is fixed in its layout; the refreshable view fills this layout's
        // width, so the header sits just past the right edge until a pull scrolls it in.
        mHeaderLayout = LayoutInflater.from(context).inflate(
                R.layout.pull_to_refresh_header_horizontal, this, false);
        mHeaderText = (TextView) mHeaderLayout.findViewById(R.id.pull_to_refresh_text);
        mHeaderProgress = mHeaderLayout.findViewById(R.id.pull_to_refresh_progress);
        // Added second, so the header is child 1 and any XML children start at index 2, as
        // onFinishInflate expects.
        addView(mHeaderLayout);
        resetHeader();
    }

    protected abstract T createRefreshableView(Context context);

    /** True when the refreshable view is scrolled to its right end. */
    protected abstract boolean isReadyForPull();

    protected final T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * The row's view is written in XML as the one child of this layout; it moves into the
     * refreshable view, which takes a single child.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children 0 and 1 are the refreshable view and the header added in the constructor.
        int count = getChildCount() - 2;
        // With no XML child, or with several, nothing moves and they stay direct children after
        // the header.
        if (count == 1) {
            View child = getChildAt(2);
            removeViewAt(2);
            addViewToRefreshableView(child);
        }
    }

    protected abstract void addViewToRefreshableView(View child);

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public void setOnPullChangeListener(OnPullChangeListener listener) {
        mOnPullChangeListener = listener;
    }

    private boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    /**
     * Hides the header and puts back the pull label.
     */
    public final void onRefreshComplete() {
        // Outside the refreshing state this does nothing, so a repeated call, or one made during a
        // drag, leaves the state alone.
        if (isRefreshing()) {
            mState = STATE_RESET;
            resetHeader();
            scrollTo(0, 0);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = mInitialMotionX = event.getX();
            mLastMotionY = event.getY();
            mIsBeingDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // If checkPullStart sets the flag, returning true takes the gesture from the child,
            // which the platform then sends ACTION_CANCEL.
            checkPullStart(event);
            break;
        }
        return mIsBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Reached only when no child takes the touch, e.g. on the header itself.
            if (!isRefreshing() && isReadyForPull()) {
                mLastMotionX = mInitialMotionX = event.getX();
                mLastMotionY = event.getY();
                return true;
            }
            return false;
        case MotionEvent.ACTION_MOVE:
            // When this layout took the down itself, moves reach onTouchEvent without passing
            // onInterceptTouchEvent, so the pull start is checked here as well.
            if (!mIsBeingDragged) {
                checkPullStart(event);
            }
            if (mIsBeingDragged) {
                mLastMotionX = event.getX();
                pullEvent();
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mIsBeingDragged) {
                mIsBeingDragged = false;
                // RELEASE_TO_REFRESH holds only when the last pullEvent scrolled past the header's
                // full width.
                if (mState == STATE_RELEASE_TO_REFRESH) {
                    mState = STATE_REFRESHING;
                    mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
                    mHeaderProgress.setVisibility(View.VISIBLE);
                    // Settles at exactly the header's width, so the whole header stays visible
                    // while refreshing.
                    scrollTo(mHeaderLayout.getWidth(), 0);
                    // Both listeners are called here without a check, and setEndPull comes before
                    // onRefresh.
                    mOnPullChangeListener.setEndPull();
                    mOnRefreshListener.onRefresh(this);
                } else {
                    mState = STATE_RESET;
                    resetHeader();
                    scrollTo(0, 0);
                    mOnPullChangeListener.setEndPull();
                }
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * A pull starts when the refreshable view is at its end and the finger has gone left by more
     * than the touch slop, more sideways than up or down. No new pull starts while refreshing.
     */
    private void checkPullStart(MotionEvent event) {
        if (isRefreshing() || !isReadyForPull()) {
            return;
        }
        final float x = event.getX(), y = event.getY();
        final float dx = x - mLastMotionX;
        final float dy = y - mLastMotionY;
        // dx runs from the down point, because moves that start no pull do not update
        // mLastMotionX. Example with a slop of 24 px: 30 px left and 10 px down starts a pull,
        // while 30 px left and 40 px down does not.
        if (-dx > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
            mLastMotionX = mInitialMotionX = x;
            mLastMotionY = y;
            mIsBeingDragged = true;
            mOnPullChangeListener.setStartPull();
        }
    }

    /**
     * Scrolls by the finger's travel since the pull started, showing the pull label while the
     * header is at most fully shown and the release label beyond.
     */
    private void pullEvent() {
        // Example with a 200 px header: 300 px of travel scrolls 150 and shows the pull label, and
        // 500 px scrolls 250 and shows the release label. Moving right of the origin gives 0, so
        // the layout never scrolls left of its start.
        final int newScroll = Math.round(Math.max(mInitialMotionX - mLastMotionX, 0) / FRICTION);
        scrollTo(newScroll, 0);
        // Exactly the header's width still counts as pulling; release needs strictly more.
        if (newScroll <= mHeaderLayout.getWidth()) {
            if (mState != STATE_PULL_TO_REFRESH) {
                mState = STATE_PULL_TO_REFRESH;
                mHeaderText.setText(R.string.pull_to_refresh_pull_label);
            }
        } else if (mState != STATE_RELEASE_TO_REFRESH) {
            mState = STATE_RELEASE_TO_REFRESH;
            mHeaderText.setText(R.string.pull_to_refresh_release_label);
        }
    }

    private void resetHeader() {
        mHeaderText.setText(R.string.pull_to_refresh_pull_label);
        mHeaderProgress.setVisibility(View.GONE);
    }

    public static interface OnRefreshListener<V extends View> {
        /**
         * refreshView is this layout, so the listener can call onRefreshComplete on it when the
         * work is done.
         */
        public void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * setStartPull when a pull starts and setEndPull when the finger lets go of it.
     */
    public static interface OnPullChangeListener {
        public void setStartPull();

        public void setEndPull();
    }
}
