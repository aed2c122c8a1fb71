/*
 * Wraps a GridView in the pull-to-refresh container. createRefreshableView supplies a
 * GridViewPullRefresh, which keeps its GridView in a field. initializingView then copies the
 * standard android grid attributes from the layout XML onto that GridView. In the layout editor
 * only a bare full-width GridView is added.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dalvoro.util.UtilLayoutAttribute;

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
        // The layout preview gets a plain GridView and skips the pull-refresh setup.
        if (isInEditMode()) {
            GridView gridView = new GridView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            gridView.setLayoutParams(params);
            this.addView(gridView);
        } else {
            super.initializingView(context, attrs);
            UtilLayoutAttribute attribute = new UtilLayoutAttribute(context, attrs);
            // The cast expects pullListView to be the GridViewPullRefresh returned by
            // createRefreshableView.
            GridViewPullRefresh pullGridView = (GridViewPullRefresh) pullListView;
            //listSelector
            int listSelector = attribute.getAttributeResourceValue(attribute.getNSAndroid(), "listSelector", -1);
            if (listSelector > -1) {
                pullGridView.gridView.setSelector(listSelector);
            }
            //numColumns
            int numColumns = attribute.getIntegerAttribute(attribute.getNSAndroid(), "numColumns", 0);
            if (numColumns != 0) {
                pullGridView.gridView.setNumColumns(numColumns);
            }
            //columnWidth
            float columnWidth = attribute.getDimension(attribute.getNSAndroid(), "columnWidth", -1);
            if (columnWidth > 0) {
                pullGridView.gridView.setColumnWidth((int) columnWidth);
            }
            //stretchMode
            int stretchMode = attribute.getIntegerAttribute(attribute.getNSAndroid(), "stretchMode", -1);
            if (stretchMode > -1) {
                pullGridView.gridView.setStretchMode(stretchMode);
            }
            //verticalSpacing
            float verticalSpacing = attribute.getDimension(attribute.getNSAndroid(), "verticalSpacing", -1);
            if (verticalSpacing > 0) {
                pullGridView.gridView.setVerticalSpacing((int) verticalSpacing);
            }
            //horizontalSpacing
            float horizontalSpacing = attribute.getDimension(attribute.getNSAndroid(), "horizontalSpacing", -1);
            if (horizontalSpacing > 0) {
                pullGridView.gridView.setHorizontalSpacing((int) horizontalSpacing);
            }
            //gravity
            int gravity = attribute.getIntegerAttribute(attribute.getNSAndroid(), "gravity", -1);
            // Requires a value above 0, so a gravity of 0 is never applied.
            if (gravity > 0) {
                pullGridView.gridView.setGravity(gravity);
            }
        }
    }

    @Override
    protected AbsPullListView createRefreshableView(Context context, AttributeSet attrs) {
        return new GridViewPullRefresh(context, attrs);
    }

    /**
     * An inner class, so each instance belongs to its container. gridView is filled when
     * createRefreshableView runs and stays null before that.
     */
    public class GridViewPullRefresh extends AbsPullListView<GridView> {
        public GridView gridView;

        public GridViewPullRefresh(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected GridView createRefreshableView(Context context, AttributeSet attrs) {
            gridView = new GridView(context);
            // A generated id keeps this grid distinct from other views in the hierarchy.
            gridView.setId(View.generateViewId());
            return gridView;
        }
    }

}
