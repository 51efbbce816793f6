/*
 * Plugs a HorizontalScrollView into PullToRefreshBase; the XML child becomes its content through
 * addViewToRefreshableView.
 */
package com.android.lib.pullrightlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Pull-to-refresh around a HorizontalScrollView: a pull starts once the scroll view shows the
 * right end of its content.
 */
public class PullToRefreshHorizontalScrollView extends PullToRefreshBase<HorizontalScrollView> {

    public PullToRefreshHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected HorizontalScrollView createRefreshableView(Context context) {
        return new HorizontalScrollView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        // canScrollHorizontally(1) is false once the content cannot move further right. That also
        // holds for content narrower than the view, so such content is always ready for a pull.
        return !getRefreshableView().canScrollHorizontally(1);
    }

    @Override
    protected void addViewToRefreshableView(View child) {
        getRefreshableView().addView(child);
    }
}
