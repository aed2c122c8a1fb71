/*
 * Adapts the pull-to-refresh base view to a RecyclerView. Each constructor takes the view that
 * AbsPullView builds and keeps it as refreshableView. The edge tests read that view's layout
 * manager to tell the base class whether the list sits at its first or last item. onScroll fires
 * the last-item listener once per distinct first-visible position, and onScrollStateChanged
 * forwards to an optional scroll listener. notifyDataSetChanged attaches the adapter's baseAdapter
 * on the first call and afterwards only notifies it.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * T is the concrete RecyclerView type; because T is erased, the constructor casts are checked only
 * against RecyclerView at run time.
 */
public abstract class AbsPullRecycleView<T extends RecyclerView> extends AbsPullView {

    /**
     * Set once in each constructor from super.getAbsPullView(), and read by every method here
     * without a null check.
     */
    public T refreshableView;

    /* 上次触发到底回调时的第一个可见条目位置 */
    private int lastSavedFirstVisibleItem = -1;
    /* 滚动到最后一个元素时执行 */
    private OnLastItemVisibleListener onLastItemVisibleListener;
    /* 滚动状态改变时执行 */
    private RecyclerView.OnScrollListener onScrollListener;


    public AbsPullRecycleView(Context context) {
        super(context);
        /* 初始化 RecyclerView */
        this.refreshableView = (T) super.getAbsPullView();
    }


    public AbsPullRecycleView(Context context, int mode) {
        super(context, mode);
        /* 初始化 RecyclerView */
        this.refreshableView = (T) super.getAbsPullView();
    }


    public AbsPullRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        /* 初始化 RecyclerView */
        this.refreshableView = (T) super.getAbsPullView();
    }

    /**
     * 判断第一个条目是否显示
     */
    @Override
    boolean isFirstItemVisible() {

        // A layout manager must already be set on refreshableView, because it is dereferenced here
        // without a check.
        final RecyclerView.LayoutManager layoutManager = refreshableView.getLayoutManager();

        int itemCount = layoutManager.getItemCount();

        // An empty list counts as being at the top, so pull-down still works with no items.
        if (itemCount == 0) {
            return true;
        }

        /* 线性布局管理器 */
        if (LinearLayoutManager.class.isInstance(layoutManager)) {

            /* 第一个可见条目位置 */
            int firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

            // This holds only when adapter position 0 is the first visible item, so child 0 is
            // that item. True then needs its top to be no higher than refreshableView's top, so a
            // first row partly scrolled off gives false.
            if (firstVisibleItemPosition == 0) {
                final View firstVisibleChild = refreshableView.getChildAt(0);
                if (firstVisibleChild != null) {
                    return firstVisibleChild.getTop() >= refreshableView.getTop();
                }
            }

        }
        /* 网格布局管理器 */
        else if (GridLayoutManager.class.isInstance(layoutManager)) {

            /* 第一个可见条目位置 */
            int firstVisibleItemPosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();

            if (firstVisibleItemPosition == 0) {
                final View firstVisibleChild = refreshableView.getChildAt(0);
                if (firstVisibleChild != null) {
                    return firstVisibleChild.getTop() >= refreshableView.getTop();
                }
            }

        }

        // Reached when the first item is off screen, when it has no child view, or when the layout
        // manager is not a LinearLayoutManager.
        return false;
    }


    /**
     * 判断是否滚动到最后一个条目
     */
    @Override
    boolean isLastItemVisible() {

        final RecyclerView.LayoutManager layoutManager = refreshableView.getLayoutManager();

        int itemCount = layoutManager.getItemCount();

        if (itemCount == 0) {
            return true;
        }

        if (LinearLayoutManager.class.isInstance(layoutManager)) {
            /* 最后一个可见条目位置 */
            int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

            if (lastVisibleItemPosition == itemCount - 1) {
                int firstVisibleItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                // Adapter positions map to child indexes relative to the first visible one. With
                // first 5 and last 9 in 10 items, this reads child 4.
                final View lastVisibleChild = refreshableView.getChildAt(lastVisibleItemPosition - firstVisibleItemPosition);
                if (lastVisibleChild != null) {
                    return lastVisibleChild.getBottom() <= refreshableView.getBottom();
                }
            }
        } else if (GridLayoutManager.class.isInstance(layoutManager)) {

            int lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();

            if (lastVisibleItemPosition == itemCount - 1) {
                int firstVisibleItemPosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                final View lastVisibleChild = refreshableView.getChildAt(lastVisibleItemPosition - firstVisibleItemPosition);
                if (lastVisibleChild != null) {
                    return lastVisibleChild.getBottom() <= refreshableView.getBottom();
                }
            }
        }

        return false;
    }


    @Override
    public void setLongClickable(boolean longClickable) {
        // Forwards to the inner RecyclerView instead of setting the flag on this container.
        refreshableView.setLongClickable(longClickable);
    }


    public final void onScroll(final RecyclerView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

        // Nothing happens without a listener or with no visible items. For example, first 15 plus
        // 5 visible equals a total of 20, so the listener runs and 15 is saved; later calls with
        // first 15 do not run it again until the first visible position changes.
        if (onLastItemVisibleListener != null && visibleItemCount > 0) {

            /* 滚动到最后一个条目 */
            if (visibleItemCount + firstVisibleItem == totalItemCount && firstVisibleItem != lastSavedFirstVisibleItem) {
                lastSavedFirstVisibleItem = firstVisibleItem;
                onLastItemVisibleListener.onLastItemVisible();
            }

        }

    }


    public final void onScrollStateChanged(final RecyclerView view, final int newState) {

        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, newState);
        }

    }


    /**
     * 设置滚动到最后一个条目监听器
     */
    public final void setOnLastItemVisibleListener(final OnLastItemVisibleListener listener) {
        onLastItemVisibleListener = listener;
    }


    /**
     * 设置滚动状态监听器
     */
    public final void setOnScrollListener(final RecyclerView.OnScrollListener listener) {
        onScrollListener = listener;
    }


    @Override
    void notifyDataSetChanged(PullRefreshAdapter adapter) {

        // The cast requires the wrapped baseAdapter to be a RecyclerView.Adapter.
        RecyclerView.Adapter baseAdapter = (RecyclerView.Adapter) adapter.baseAdapter;

        /* 初始化适配器 */
        if (this.refreshableView.getAdapter() == null) {
            // The first call attaches the adapter, and later calls only ask it to rebind all
            // items.
            this.refreshableView.setAdapter(baseAdapter);
        } else {
            baseAdapter.notifyDataSetChanged();
        }
    }

}
