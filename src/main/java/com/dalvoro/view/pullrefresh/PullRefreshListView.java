/*
 * Puts a plain ListView inside the pull-to-refresh container. createRefreshableView supplies a
 * ViewListViewPullRefresh, and that class's own factory creates the ListView and keeps it in its
 * listView field. initializingView then copies the android listSelector, divider and dividerHeight
 * layout attributes onto that ListView. Header and footer views are stored in fields and pushed to
 * whichever adapter is current, so they can be set before or after setPullAdapter. In
 * layout-editor preview a bare ListView is added and the rest of the setup is skipped.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalvoro.util.UtilLayoutAttribute;

public class PullRefreshListView extends AbsPullRefreshListView {

    private View headerView;

    private View footerView;

    public PullRefreshListView(Context context) {
        super(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initializingView(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            ListView v = new ListView(context);
            v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(v);
            return;
        }

        super.initializingView(context, attrs);
        UtilLayoutAttribute attribute = new UtilLayoutAttribute(context, attrs);
        // The cast relies on pullListView holding the ViewListViewPullRefresh that
        // createRefreshableView returns, because only that type exposes listView.
        ViewListViewPullRefresh pullListView = (ViewListViewPullRefresh) this.pullListView;

        // A default of -1 marks the attribute as absent, so the selector is replaced only when the
        // layout names a resource.
        int listSelector = attribute.getAttributeResourceValue(attribute.getNSAndroid(), "listSelector", -1);
        if (listSelector > -1) {
            pullListView.listView.setSelector(listSelector);
        }

        Drawable divider = attribute.getDrawableAttribute(attribute.getNSAndroid(), "divider", null);
        if (divider != null) {
            pullListView.listView.setDivider(divider);
        }

        // The height is applied even without the attribute, so a layout without dividerHeight gets
        // a height of 0.
        int dividerHeight = (int) attribute.getDimension(attribute.getNSAndroid(), "dividerHeight", 0);
        pullListView.listView.setDividerHeight(dividerHeight);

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
     * Stored header and footer are applied to the new adapter here. If setHeaderView ran first,
     * this is the call that delivers the view.
     */
    @Override
    public void setPullAdapter(PullRefreshAdapter listAdapter) {
        super.setPullAdapter(listAdapter);
        if (listAdapter != null) {
            listAdapter.setHeaderView(headerView);
            listAdapter.setFooterView(footerView);
        }
    }

    @Override
    protected AbsPullListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ViewListViewPullRefresh(context, attrs);
    }

    public class ViewListViewPullRefresh extends AbsPullListView<ListView> {

        public ListView listView;

        public ViewListViewPullRefresh(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected ListView createRefreshableView(Context context, AttributeSet attrs) {
            listView = new ListView(context);
            listView.setId(View.generateViewId());
            return listView;
        }
    }
}
