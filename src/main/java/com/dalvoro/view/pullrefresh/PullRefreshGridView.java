package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dalvoro.util.UtilLayoutAttribute;

/**
 * Pull-refresh container around a GridView. It copies the android: grid attributes from its own
 * XML onto the inner grid.
 */
public class PullRefreshGridView extends AbsPullRefreshListView {


    public PullRefreshGridView(Context context) {
        super(context);
    }

    public PullRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullRefreshGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initializingView(Context context, AttributeSet attrs) {
        // The layout editor gets a plain GridView placeholder.
        if (isInEditMode()) {
            GridView gridView = new GridView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gridView.setLayoutParams(params);
            this.addView(gridView);
        } else {
            super.initializingView(context, attrs);
            UtilLayoutAttribute attributeSet = new UtilLayoutAttribute(context, attrs);
            // The cast relies on createRefreshableView below, which only returns
            // GridViewPullRefresh.
            PullRefreshGridView.GridViewPullRefresh gridView = (PullRefreshGridView.GridViewPullRefresh) pullListView;
            //listSelector
            int prependDrawableId = attributeSet.getAttributeResourceValue(attributeSet.getNSAndroid(), "listSelector", -1);
            if (prependDrawableId > -1) {
                gridView.gridView.setSelector(prependDrawableId);
            }
            //numColumns
            int numColumns = attributeSet.getIntegerAttribute(attributeSet.getNSAndroid(), "numColumns", 0);
            if (numColumns != 0) {
                gridView.gridView.setNumColumns(numColumns);
            }
            //columnWidth
            float columnWidth = attributeSet.getDimension(attributeSet.getNSAndroid(), "columnWidth", -1);
            if (columnWidth > 0) {
                gridView.gridView.setColumnWidth((int) columnWidth);
            }
            //stretchMode
            int stretchMode = attributeSet.getIntegerAttribute(attributeSet.getNSAndroid(), "stretchMode", -1);
            if (stretchMode > -1) {
                gridView.gridView.setStretchMode(stretchMode);
            }
            //verticalSpacing
            float verticalSpacing = attributeSet.getDimension(attributeSet.getNSAndroid(), "verticalSpacing", -1);
            if (verticalSpacing > 0) {
                gridView.gridView.setVerticalSpacing((int) verticalSpacing);
            }
            //horizontalSpacing
            float horizontalSpacing = attributeSet.getDimension(attributeSet.getNSAndroid(), "horizontalSpacing", -1);
            if (horizontalSpacing > 0) {
                gridView.gridView.setHorizontalSpacing((int) horizontalSpacing);
            }
            //gravity
            int gravity = attributeSet.getIntegerAttribute(attributeSet.getNSAndroid(), "gravity", -1);
            if (gravity > 0) {
                gridView.gridView.setGravity(gravity);
            }
        }
    }

    @Override
    protected AbsPullListView createRefreshableView(Context context, AttributeSet attrs) {
        PullRefreshGridView.GridViewPullRefresh gridView = new PullRefreshGridView.GridViewPullRefresh(context, attrs);
        return gridView;
    }

    /**
     * An inner class, so it holds a reference to the enclosing view.
     */
    public class GridViewPullRefresh extends AbsPullListView<GridView> {
        public GridView gridView;

        public GridViewPullRefresh(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected GridView createRefreshableView(Context context, AttributeSet attrs) {
            // Kept in a field so the outer view can configure it after creation.
            gridView = new GridView(context);
            gridView.setId(View.generateViewId());
            return gridView;
        }
    }

}
