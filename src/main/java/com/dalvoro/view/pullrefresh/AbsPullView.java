/*
 * Stacks an optional header, the content view and an optional footer, then hides header and footer
 * with negative padding. A move past the touch slop is intercepted when the content sits at an end
 * that mode allows. The whole container then scrolls by half the finger distance, and crossing the
 * header or footer height switches between pull and release states, which the loading view is told
 * about. Releasing in release state enters refreshing and calls the listener; otherwise the
 * container scrolls back. onRefreshComplete resets both loading views and scrolls back to 0.
 */
package com.dalvoro.view.pullrefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.dalvoro.util.UtilLayoutAttribute;

/**
 * Vertical container of header, scrolling view T and footer. Pulling down at the top (mode 1) or up
 * at the bottom (mode 2; 3 = both) past the header height and releasing starts a refresh.
 */
public abstract class AbsPullView<T extends View> extends LinearLayout {

    /**
     * The finger distance is divided by this, so a 100 px drag scrolls the container 50 px.
     */
    private static final float FRICTION = 2.0f;
    /**
     * Pull: idle or pulled no more than the loading view's height; release: pulled past it;
     * refreshing: lasts until onRefreshComplete and blocks pulls by touch.
     */
    private static final int STATE_PULL = 0;
    private static final int STATE_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    /**
     * Bit 1 enables the header and pulling down, bit 2 the footer and pulling up.
     */
    private int mode;
    private int state = STATE_PULL;
    /* 1 下拉(头部) 2 上拉(底部) */
    private int refreshType = 1;
    private T refreshableView;
    private AbsViewPullLoading header;
    private AbsViewPullLoading footer;
    private int headerHeight;
    private int footerHeight;
    private boolean disableScrollingWhileRefreshing = true;
    private boolean beingDragged;
    private float initialY;
    private float lastY;
    private int touchSlop;
    private OnRefreshListener onRefreshListener;

    public AbsPullView(Context context) {
        this(context, 1);
    }

    public AbsPullView(Context context, int mode) {
        super(context);
        init(context, null, mode);
    }

    public AbsPullView(Context context, AttributeSet attrs) {
        // attrs 只用于读取属性, 不交给 LinearLayout (否则内部视图会继承外部的 id 和背景)
        super(context);
        UtilLayoutAttribute attribute = new UtilLayoutAttribute(context, attrs);
        init(context, attrs, attribute.getIntegerAttribute(attribute.getNSDalvoRo(), "pullMode", 1));
    }

    private void init(Context context, AttributeSet attrs, int mode) {
        this.mode = mode;
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        if ((mode & 1) != 0) {
            header = new LoadingLayoutHeader(context, attrs);
            addView(header);
            // Measured once here with no limits; this height is both the padding that hides the
            // header and the pull needed to reach release.
            headerHeight = measureHeight(header);
        }
        refreshableView = createRefreshableView(context, attrs);
        // A height of 0 with weight 1 gives the content all the space left after header and
        // footer.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        if ((mode & 2) != 0) {
            footer = new LoadingLayoutHeader(context, attrs);
            addView(footer);
            footerHeight = measureHeight(footer);
        }
        // 头部和底部移到可见区域之外
        setPadding(0, -headerHeight, 0, -footerHeight);
    }

    private static int measureHeight(View view) {
        // UNSPECIFIED lets the view report its natural height.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        return view.getMeasuredHeight();
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    abstract boolean isFirstItemVisible();

    abstract boolean isLastItemVisible();

    abstract void notifyDataSetChanged(PullRefreshAdapter adapter);

    public T getAbsPullView() {
        return refreshableView;
    }

    public int getMode() {
        return mode;
    }

    public int getRefreshType() {
        return refreshType;
    }

    public boolean isRefreshing() {
        return state == STATE_REFRESHING;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    public void setDisableScrollingWhileRefreshing(boolean disable) {
        this.disableScrollingWhileRefreshing = disable;
    }

    /* 进入刷新状态, 不回调 onRefresh */
    public void setRefreshing(boolean doScroll) {
        // Calling it again while refreshing does nothing.
        if (!isRefreshing()) {
            setRefreshingInternal(doScroll);
        }
    }

    public void onRefreshComplete() {
        // An idle view is neither reset nor scrolled. In release state a drag still in progress
        // ends here, because beingDragged is cleared.
        if (state == STATE_PULL) {
            return;
        }
        state = STATE_PULL;
        beingDragged = false;
        if (header != null) {
            header.reset();
        }
        if (footer != null) {
            footer.reset();
        }
        smoothScrollTo(0);
    }

    private void setRefreshingInternal(boolean doScroll) {
        state = STATE_REFRESHING;
        // Uses the end of the last drag, or the header before any drag; loading is null when mode
        // leaves that end out.
        AbsViewPullLoading loading = refreshType == 2 ? footer : header;
        if (loading != null) {
            loading.refreshing();
        }
        if (doScroll) {
            // -headerHeight brings the header into view above the content; footerHeight brings the
            // footer in below it.
            smoothScrollTo(refreshType == 2 ? footerHeight : -headerHeight);
        }
    }

    private void smoothScrollTo(int y) {
        // Animates over 200 ms from the current scroll to y, applying each value with scrollTo.
        ValueAnimator animator = ValueAnimator.ofInt(getScrollY(), y).setDuration(200);
        animator.addUpdateListener(a -> scrollTo(0, (Integer) a.getAnimatedValue()));
        animator.start();
    }

    private boolean canPullDown() {
        return (mode & 1) != 0 && isFirstItemVisible();
    }

    private boolean canPullUp() {
        return (mode & 2) != 0 && isLastItemVisible();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, true takes every touch from the content and false lets touches
        // through; onTouchEvent below returns the same.
        if (isRefreshing()) {
            return disableScrollingWhileRefreshing;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            beingDragged = false;
        } else if (action == MotionEvent.ACTION_DOWN) {
            // Down only records the start; interception waits for a move.
            initialY = lastY = event.getY();
            beingDragged = false;
        } else if (action == MotionEvent.ACTION_MOVE && !beingDragged) {
            // lastY is not updated until a drag starts, so dy is measured from the down point and
            // a slow drag still adds up past the slop.
            float dy = event.getY() - lastY;
            if (Math.abs(dy) > touchSlop) {
                // Moving down needs a reachable top, moving up a reachable bottom. Otherwise
                // beingDragged stays false and later moves test again.
                if (dy > 0 && canPullDown()) {
                    refreshType = 1;
                    beingDragged = true;
                } else if (dy < 0 && canPullUp()) {
                    refreshType = 2;
                    beingDragged = true;
                }
                if (beingDragged) {
                    // Starting again from the current finger keeps the slop out of the pull, so
                    // the container doesn't jump by touchSlop / 2.
                    initialY = lastY = event.getY();
                }
            }
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isRefreshing()) {
            return disableScrollingWhileRefreshing;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = lastY = event.getY();
                // Records the start; true asks for the rest of this gesture.
                return canPullDown() || canPullUp();
            case MotionEvent.ACTION_MOVE:
                if (beingDragged) {
                    lastY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    // A release past the threshold with no listener set scrolls back instead of
                    // refreshing.
                    if (state == STATE_RELEASE && onRefreshListener != null) {
                        setRefreshingInternal(true);
                        onRefreshListener.onRefresh();
                    } else {
                        state = STATE_PULL;
                        smoothScrollTo(0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void pullEvent() {
        AbsViewPullLoading loading = refreshType == 2 ? footer : header;
        int height = refreshType == 2 ? footerHeight : headerHeight;
        float distance = initialY - lastY;
        // initialY - lastY is negative when the finger moves down, so a pull-down keeps only
        // negative values and a pull-up only positive ones. Example: a finger 180 px below its
        // start gives -180, and a scroll of -90 shows 90 px of header.
        int scroll = Math.round(refreshType == 2 ? Math.max(distance, 0) / FRICTION : Math.min(distance, 0) / FRICTION);
        scrollTo(0, scroll);
        // Example: with a header 60 px high, a scroll of -90 has size 90 > 60 and switches to
        // release; dragging back to -50 returns to pull. The loading view hears only of a change
        // of state.
        if (state == STATE_PULL && Math.abs(scroll) > height) {
            state = STATE_RELEASE;
            loading.releaseToRefresh();
        } else if (state == STATE_RELEASE && Math.abs(scroll) <= height) {
            state = STATE_PULL;
            loading.pullToRefresh();
        }
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
