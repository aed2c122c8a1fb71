/*
 * Holds the data behind a paged pull-to-refresh list and drives its load cycle. Each load entry
 * point sets refreshType and isLoadingData, then calls loadingPageData. The result returns through
 * onLoadingComplete, which clears the flag, derives hasMoreData from the page size, replaces or
 * appends to listData, and tells the view which state to show. Edits go through appendItem, remove
 * and replace, each ending in notifyDataSetChanged, which subclasses route to their concrete
 * adapter.
 */
package com.dalvoro.view.pullrefresh;

import android.accounts.NetworkErrorException;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.dalvoro.util.UtilNotNull;

import java.util.List;

/**
 * 内容刷新时实现类
 */

public abstract class PullRefreshAdapter<T, Adapter> {
    /**
     * Static, so a single lock is shared by every adapter instance.
     */
    private static final Object LOCK = new Object();

    public Adapter baseAdapter;
    public List<T> listData;

    /**
     * 是否有更多的数据
     */
    public boolean hasMoreData;
    public AbsPullRefreshListView pullRefreshView;//对外接口

    public boolean isLoadingData;//是否正在加载数据
    public int currentPage = 1;//默认第一页
    public int pageSize = 10;//默认请求10条数据

    public boolean autoLoadNextPage;//当前是否需要自动加载下一页
    /**
     * Types 0 and 1 replace listData when the page arrives; type 2 appends to it.
     */
    public int refreshType;//0全部刷新，1刷新，2加载更多


    public View headerView;
    public View footerView;
    /**
     * 是否显示没有更多的数据视图
     */
    public boolean showNoMoreView;
    public NotMoreDataView notMoreView;
    public boolean showLoadingMoreView;
    public LoadingMoreDataView loadingMoreView;

    private int pullRefreshMode;


    /**
     * Registers itself with the view. In mode 1 it turns on automatic next-page loading and,
     * unless the list is a GridView, creates the no-more and loading-more rows.
     */
    public PullRefreshAdapter(AbsPullRefreshListView pullRefreshView, List<T> dataSource) {
        this.pullRefreshView = pullRefreshView;
        this.listData = dataSource;
        this.pullRefreshMode = pullRefreshView.pullListView.getMode();
        this.pullRefreshView.setPullAdapter(this);
        if (pullRefreshMode == 1) {
            this.autoLoadNextPage = true;//启用自动加载下一页
            if (!GridView.class.isInstance(pullRefreshView.pullListView)) {
                //设置加载下一页视图 GridView不启用该功能
                this.showNoMoreView = true;
                this.notMoreView = new NotMoreDataView(pullRefreshView.getContext());
                this.showLoadingMoreView = true;
                this.loadingMoreView = new LoadingMoreDataView(pullRefreshView.getContext());
            }
        }
    }


    /**
     * 初始化加载数据
     */
    public void initializingData() {
        // Every load entry point returns while a load is in flight, so repeated triggers such as
        // fast scrolling start only one request.
        if (isLoadingData) {
            return;
        }
        this.refreshType = 0;
        this.currentPage = 1;
        this.isLoadingData = true;
        this.pullRefreshView.showLoadingContent();//显示加载视图
        this.pullRefreshView.initializingData();//通知业务加载回调
        loadingPageData(currentPage, pageSize);
    }


    public void loadingNextPageData() {
        if (isLoadingData) {
            return;
        }
        // When nothing is left, it only ends a visible refresh gesture and shows a short toast.
        if (!hasMoreData) {
            if (pullRefreshView.pullListView.isRefreshing()) {//正在刷新或加载
                pullRefreshView.pullListView.onRefreshComplete();
                Toast.makeText(pullRefreshView.getContext(), "数据已加载完毕", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        this.refreshType = 2;
        this.isLoadingData = true;
        // Requests the page after currentPage; currentPage itself advances only in
        // onLoadingSuccess.
        loadingPageData(currentPage + 1, pageSize);
    }

    public void loadingFirstPageData() {
        if (isLoadingData) {
            return;
        }
        this.refreshType = 1;
        this.isLoadingData = true;
        this.currentPage = 1;
        loadingPageData(1, pageSize);
    }

    public void reLoadingPageData() {
        if (isLoadingData) {
            return;
        }
        this.refreshType = 0;
        this.isLoadingData = true;
        loadingPageData(currentPage, pageSize);
    }

    /**
     * Whatever fetch runs here must end in onLoadingComplete. isLoadingData stays true until
     * onLoadingSuccess or onLoadingFail clears it, and every entry point above returns early while
     * it is set.
     */
    public void loadingPageData(int page, int pageSize) {
        //处理加载网络数据
    }

    /**
     * A null error counts as success, even when dataSource is null or empty.
     */
    public void onLoadingComplete(List<T> dataSource, Exception error) {
        if (error == null) {
            onLoadingSuccess(dataSource);
        } else {
            onLoadingFail(error);
        }
    }

    public void onLoadingSuccess(List<T> dataSource) {
        this.isLoadingData = false;
        if (pullRefreshView.pullListView.isRefreshing()) {//正在刷新或加载
            pullRefreshView.pullListView.onRefreshComplete();
        }
        if (UtilNotNull.check(dataSource)) {
            // A full page means more may follow: with pageSize 10, a 10-item page sets hasMoreData
            // and a 7-item page clears it.
            this.hasMoreData = dataSource.size() >= pageSize;
        } else {
            this.hasMoreData = false;
        }
        switch (refreshType) {
            case 0:
            case 1://替换全部
                replace(dataSource);
                break;
            case 2://追加
                // Example: page 2 returns 4 of 10 items. They are appended, currentPage stays 1,
                // and hasMoreData is now false, so loadingNextPageData will not request again.
                if (hasMoreData) {
                    currentPage = currentPage + 1;
                }
                appendItem(dataSource);
                break;
        }
        // Chooses between the data view and the empty view from the whole list after merging, not
        // from the page just received.
        if (UtilNotNull.check(listData)) {
            this.pullRefreshView.showDataView();
        } else {
            this.pullRefreshView.showEmptyView();
        }
    }

    public void onLoadingFail(Exception error) {
        this.isLoadingData = false;
        if (pullRefreshView.pullListView.isRefreshing()) {//正在刷新或加载
            pullRefreshView.pullListView.onRefreshComplete();
        }
        // With rows already showing, a failure is only toasted so the list stays visible; with no
        // rows, the error view replaces the content.
        if (UtilNotNull.check(listData)) {
            if (error instanceof NetworkErrorException) {
                pullRefreshView.toastNoNetwork();
            } else {
                Toast.makeText(pullRefreshView.getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            //显示错误
            pullRefreshView.showErrorView(error.getMessage());
        }
    }

    /**
     * 提供给适配器使用 根据位置索引获取绑定的数据
     *
     * @param position 位置索引
     * @return
     */
    public T getItemData(int position) {
        if (position < 0) {
            return null;
        }
        if (position < listData.size()) {
            return listData.get(position);
        }
        return null;
    }

    public List<T> getListData() {
        return listData;
    }

    public boolean isLoadingData() {
        return this.isLoadingData;
    }

    /**
     * Notifies because the concrete adapters' row counts depend on hasMoreData.
     */
    public void hasMoreData(boolean hasMore) {
        this.hasMoreData = hasMore;
        notifyDataSetChanged();
    }

    public int getDataCount() {
        return listData.size();
    }

    public abstract void notifyDataSetChanged();

    //---------------------------------------------------------------------------------------
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }


    /**
     * 设置 默认为10条
     *
     * @param pageSize
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    //---------------------------------------------------------------------------------------

    /**
     * 指定位置插入一项数据
     *
     * @param position 小于0将添加到第一项 大于最后一项将添加到最后一项
     * @param item     数据项
     */
    public void appendItem(int position, T item) {
        if (item == null) {
            return;
        }
        // Positions are clamped: -3 inserts at 0, and 9 on a five-item list inserts at 5, the end.
        if (position < 0) {
            position = 0;
        }
        synchronized (LOCK) {
            int i = position > listData.size() ? listData.size() : position;
            listData.add(i, item);
            notifyDataSetChanged();
        }
    }

    /**
     * 添加一项数据至末尾
     *
     * @param item 数据项
     */
    public void appendItem(T item) {
        if (item == null) {
            return;
        }
        synchronized (LOCK) {
            listData.add(item);
            notifyDataSetChanged();
        }
    }


    /**
     * 添加多项数据至末尾
     *
     * @param items 数据项
     */
    public void appendItem(List<T> items) {
        if (!UtilNotNull.check(items)) {
            return;
        }
        synchronized (LOCK) {
            listData.addAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * 移除数据项
     *
     * @param item 数据项
     */
    public void remove(T item) {
        if (item == null) {
            return;
        }
        synchronized (LOCK) {
            // Removes only the first element equal to item, per List.remove(Object).
            listData.remove(item);
            notifyDataSetChanged();
        }
    }

    /**
     * 移除数据项
     *
     * @param position 也可理解为数组索引
     */
    public void remove(int position) {
        if (position < 0) {
            return;
        }
        if (position >= listData.size()) {
            return;
        }
        synchronized (LOCK) {
            listData.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * 移除数据项
     *
     * @param items 数据项
     */
    public void remove(List<T> items) {
        if (!UtilNotNull.check(items)) {
            return;
        }
        synchronized (LOCK) {
            listData.removeAll(items);
            notifyDataSetChanged();
        }
    }

    /**
     * 替换
     *
     * @param items 数据项
     */
    public void replace(List<T> items) {
        // Clears and refills the same list object; null or empty items still notify, so the view
        // shows an empty list.
        if (!listData.isEmpty()) {
            listData.clear();
        }
        synchronized (LOCK) {
            if (UtilNotNull.check(items)) {
                listData.addAll(items);
            }
            notifyDataSetChanged();
        }
    }
}
