/*
 * Adapts PullRefreshAdapter to RecyclerView through an inner RecyclerView.Adapter that forwards
 * count, view type, holder creation and binding to this class. Row order matches the list version:
 * an optional header, the data rows, an optional footer, then a loading-more or no-more row. Fixed
 * rows get plain holders around the stored views. Data rows get holders from getItemViewHolder and
 * their content from the two-argument onBindViewHolder.
 */
package com.dalvoro.view.pullrefresh;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class PullRefreshAdapterRecycleView<T, VH extends RecyclerView.ViewHolder>
        extends PullRefreshAdapter<T, RecyclerView.Adapter<RecyclerView.ViewHolder>> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_NOTMORE = 3;
    public static final int TYPE_LOADING_MORE = 4;


    private int pullRefreshMode;

    @SuppressWarnings("unchecked")
    public PullRefreshAdapterRecycleView(AbsPullRefreshListView<AbsPullRecycleView> pullRefreshView, List<T> dataSource) {
        super(pullRefreshView, dataSource);
        this.pullRefreshMode = pullRefreshView.pullListView.getMode();
        this.baseAdapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return PullRefreshAdapterRecycleView.this.getItemCount();
            }

            @Override
            public int getItemViewType(int position) {
                return PullRefreshAdapterRecycleView.this.getItemViewType(position);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
                return PullRefreshAdapterRecycleView.this.onCreateViewHolder(viewGroup, type);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                PullRefreshAdapterRecycleView.this.onBindViewHolder(viewHolder, position);
            }
        };
    }

    @Override
    public void notifyDataSetChanged() {
        this.baseAdapter.notifyDataSetChanged();
    }

    public abstract VH getItemViewHolder(ViewGroup parent, int type);

    /**
     * Empty by default. It receives a data row's holder with its item already shifted past the
     * header, and gets null when the index is out of range.
     */
    public void onBindViewHolder(VH holder, T item) {

    }

    /**
     * RecyclerView.ViewHolder is abstract, so each fixed view is wrapped in an anonymous subclass.
     * Any other type, including -1 from getItemViewType, returns null.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        switch (type) {
            case TYPE_HEADER:
                return new RecyclerView.ViewHolder(headerView) {
                };
            case TYPE_FOOTER:
                return new RecyclerView.ViewHolder(footerView) {
                };
            case TYPE_DATA:
                return getItemViewHolder(parent, type);
            case TYPE_NOTMORE:
                return new RecyclerView.ViewHolder(notMoreView) {
                };
            case TYPE_LOADING_MORE:
                return new RecyclerView.ViewHolder(loadingMoreView) {
                };
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Same preload rule as the list version: with 10 items, binding position 8 or later calls
        // loadingNextPageData.
        if (autoLoadNextPage && position > getDataCount() - 3) {
            loadingNextPageData();//处理预加载下一页数据
        }
        if (getItemViewType(position) == TYPE_DATA) {
            T data;
            if (headerView != null) {
                // Shifts past the header, so position 1 binds listData index 0.
                data = getItemData(position - 1);
            } else {
                data = getItemData(position);
            }
            // The cast relies on getItemViewHolder having produced a VH for TYPE_DATA rows.
            onBindViewHolder((VH) holder, data);
        }
    }

    public int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return TYPE_HEADER;
        }

        int footerPosition;
        if (headerView == null) {
            footerPosition = listData.size();
        } else {
            footerPosition = listData.size() + 1;
        }

        if (position < footerPosition) {
            return TYPE_DATA;
        } else if (footerView != null && position == footerPosition) {
            return TYPE_FOOTER;
        } else if (hasMoreData && pullRefreshMode == 1) {
            return TYPE_LOADING_MORE;
        } else if (showNoMoreView) {
            return TYPE_NOTMORE;
        }

        return -1;
    }


    /**
     * Example: no header, a footer, 5 items, hasMoreData false but showNoMoreView true give 5 + 1
     * + 1 = 7 rows.
     */
    public int getItemCount() {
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
}
