/*
 * Adapts PullRefreshAdapter to ListView and GridView through an inner BaseAdapter whose methods
 * all forward to this class. Rows run in order: an optional header, the data rows, an optional
 * footer, then one status row. That row is the loading-more view while more pages can auto-load,
 * otherwise the no-more view. Drawing a row near the end also triggers loading of the next page.
 */
package com.dalvoro.view.pullrefresh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class PullRefreshAdapterAbsListView<T> extends PullRefreshAdapter<T, BaseAdapter> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_NOTMORE = 3;
    public static final int TYPE_LOADING_MORE = 4;


    /**
     * The wrapped list's mode, read again here because the superclass field is private; mode 1
     * enables the loading-more row.
     */
    private int pullRefreshMode;

    public PullRefreshAdapterAbsListView(AbsPullRefreshListView<AbsPullListView> pullRefreshView, List<T> dataSource) {
        super(pullRefreshView, dataSource);
        this.pullRefreshMode = pullRefreshView.pullListView.getMode();

        this.baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return PullRefreshAdapterAbsListView.this.getCount();
            }

            @Override
            public int getItemViewType(int position) {
                return PullRefreshAdapterAbsListView.this.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                return PullRefreshAdapterAbsListView.this.getViewTypeCount();
            }

            @Override
            public Object getItem(int position) {
                return PullRefreshAdapterAbsListView.this.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return PullRefreshAdapterAbsListView.this.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return PullRefreshAdapterAbsListView.this.getView(position, convertView, parent);
            }
        };
    }

    @Override
    public void notifyDataSetChanged() {
        baseAdapter.notifyDataSetChanged();
    }

    public int getViewTypeCount() {
        return 5;
    }


    /**
     * Example: a header, no footer, 10 items and hasMoreData in mode 1 give 10 + 1 + 1 = 12 rows.
     */
    public int getCount() {
        int count = 0;
        if (headerView != null) {
            count = count + 1;
        }
        if (footerView != null) {
            count = count + 1;
        }
        // mode 1: 上拉加载下一页
        if ((hasMoreData && pullRefreshMode == 1) || showNoMoreView) {
            count = count + 1;
        }
        return listData.size() + count;
    }

    /**
     * Skips the header: with one set, position 3 maps to listData index 2, and header or trailing
     * rows give null.
     */
    public T getItem(int position) {
        if (headerView != null && position == 0) {
            return null;
        } else if (headerView != null) {
            position = position - 1;
        }
        if (position < listData.size()) {
            return listData.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    public View getView(int position, View convertView, ViewGroup parent) {
        // With 10 items, drawing position 8 or later calls loadingNextPageData, which itself
        // ignores the call while a load runs or when no data is left.
        if (autoLoadNextPage && position > getDataCount() - 3) {
            loadingNextPageData();//处理预加载下一页数据
        }
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                return headerView;
            case TYPE_FOOTER:
                return footerView;
            case TYPE_DATA:
                // The position is passed unchanged, so it counts the header row when one is set.
                return getItemView(position, convertView, parent);
            case TYPE_NOTMORE:
                return notMoreView;
            case TYPE_LOADING_MORE:
                return loadingMoreView;
            default:
                return null;
        }
    }


    public int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return TYPE_HEADER;
        }
        // With a header, data occupies rows 1 to size, so the first later row is size + 1.
        // Example: header and 10 items put the header at 0, data at 1 to 10, and the footer or
        // status row at 11.
        int footerPosition = listData.size();
        if (headerView != null) {
            footerPosition = listData.size() + 1;
        }
        if (position < footerPosition) {
            return TYPE_DATA;
        }
        if (footerView != null && position == footerPosition) {
            return TYPE_FOOTER;
        } else if (hasMoreData && pullRefreshMode == 1) {
            return TYPE_LOADING_MORE;
        } else if (showNoMoreView) {
            return TYPE_NOTMORE;
        }
        return -1;
    }


}
