/*
 * Sets the texts, loading drawable and typeface of a pull-to-refresh loading view for its pull,
 * release and refreshing states and its last-updated label.
 */
package com.android.lib.pullrightlib;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {
    
    public void setLastUpdatedLabel(CharSequence label);
    
    public void setLoadingDrawable(Drawable drawable);

    public void setPullLabel(CharSequence pullLabel);
    
    public void setRefreshingLabel(CharSequence refreshingLabel);

    public void setReleaseLabel(CharSequence releaseLabel);
    
    public void setTextTypeface(Typeface tf);
    
}
