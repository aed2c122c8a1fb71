/*
 * Gives AbsPullView the list checks that decide when a pull may start. The first item must be
 * showing with its top not above the top padding, or the last item must be showing with its bottom
 * not below the bottom padding. A list with no adapter or an empty one counts as being at both
 * ends, so pulling works on it.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Pull view around a ListView or GridView.
 */
public abstract class AbsPullListView<T extends AbsListView> extends AbsPullView<T> {

    public AbsPullListView(Context context) {
        super(context);
    }

    public AbsPullListView(Context context, int mode) {
        super(context, mode);
    }

    public AbsPullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    boolean isFirstItemVisible() {
        T list = getAbsPullView();
        if (list.getAdapter() == null || list.getAdapter().isEmpty()) {
            return true;
        }
        View first = list.getChildAt(0);
        return list.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= list.getPaddingTop();
    }

    @Override
    boolean isLastItemVisible() {
        T list = getAbsPullView();
        if (list.getAdapter() == null || list.getAdapter().isEmpty()) {
            return true;
        }
        int last = list.getCount() - 1;
        // Child indices count from the first visible position, so the last item's child is at last
        // minus that position.
        View lastChild = list.getChildAt(last - list.getFirstVisiblePosition());
        return list.getLastVisiblePosition() == last && lastChild != null
                && lastChild.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }

    /* 第一次调用时设置适配器, 之后只通知刷新 */
    @Override
    void notifyDataSetChanged(PullRefreshAdapter adapter) {
        T list = getAbsPullView();
        // Compared by reference: a different adapter is installed, the same one is only notified.
        // The else branch needs baseAdapter to be a BaseAdapter.
        if (list.getAdapter() != adapter.baseAdapter) {
            list.setAdapter((ListAdapter) adapter.baseAdapter);
        } else {
            ((BaseAdapter) adapter.baseAdapter).notifyDataSetChanged();
        }
    }
}
