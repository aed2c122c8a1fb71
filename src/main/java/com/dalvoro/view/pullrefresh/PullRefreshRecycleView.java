/*
 * Pull-to-refresh wrapper built around a vertical RecyclerView. createRefreshableView returns a
 * ViewRecycleViewPullRefresh, whose factory builds the RecyclerView with a LinearLayoutManager.
 * Header and footer views are kept in fields and handed to whichever adapter is current, so they
 * may be set before or after setPullAdapter. setItemDecoration adds a divider with the given
 * height and colour. In layout-editor preview only a bare RecyclerView is added.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PullRefreshRecycleView extends AbsPullRefreshListView {

    private View headerView;

    private View footerView;

    public PullRefreshRecycleView(Context context) {
        super(context);
    }

    public PullRefreshRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullRefreshRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected AbsPullView createRefreshableView(Context context, AttributeSet attrs) {
        return new ViewRecycleViewPullRefresh(context, attrs);
    }

    @Override
    protected void initializingView(Context context, AttributeSet attrs) {

        if (isInEditMode()) {
            RecyclerView v = new RecyclerView(context);
            v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(v);
            return;
        }

        super.initializingView(context, attrs);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        if (pullAdapter != null) {
            pullAdapter.setHeaderView(headerView);
        }
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        if (pullAdapter != null) {
            pullAdapter.setFooterView(footerView);
        }
    }

    /**
     * height goes to size and color to color. Each call appends another decoration through
     * addItemDecoration without removing earlier ones, so two calls leave two dividers. The
     * visibility lambda returns false for every position.
     */
    public void setItemDecoration(int height, int color) {
        RecyclerView rView = (RecyclerView) pullListView.getAbsPullView();
        HorizontalDividerItemDecoration divider = new HorizontalDividerItemDecoration.Builder(context)
                .color(color)
                .size(height)
                .visibilityProvider((position, parent) -> false)
                .build();
        rView.addItemDecoration(divider);
    }

    /**
     * Reapplies the stored header and footer to the new adapter, so call order relative to
     * setHeaderView and setFooterView does not matter.
     */
    @Override
    public void setPullAdapter(PullRefreshAdapter adapter) {
        super.setPullAdapter(adapter);
        if (adapter != null) {
            adapter.setHeaderView(headerView);
            adapter.setFooterView(footerView);
        }
    }

    private class ViewRecycleViewPullRefresh extends AbsPullRecycleView<RecyclerView> {
        public ViewRecycleViewPullRefresh(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setId(View.generateViewId());
            // Vertical and not reversed, so items run top to bottom. A RecyclerView lays out
            // nothing until it has a layout manager.
            recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            return recyclerView;
        }
    }

}
