package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Header/footer of a pull view, told about each pull state.
 */
public abstract class AbsViewPullLoading extends FrameLayout {

    public AbsViewPullLoading(Context context) {
        super(context);
    }

    public abstract void reset();

    public abstract void releaseToRefresh();

    public abstract void pullToRefresh();

    public abstract void refreshing();
}
