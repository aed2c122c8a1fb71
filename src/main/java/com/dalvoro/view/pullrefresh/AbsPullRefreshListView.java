/*
 * Stacks three layers in a FrameLayout: the pull-to-refresh list from createRefreshableView, an
 * optional no-network bar pinned to the top, and an optional full-size loading view. They are
 * added in that order, so later layers draw over earlier ones. Refresh gestures reach onRefresh,
 * which chooses a page load by the list's refresh type and calls the delegate before the
 * PullRefreshAdapter. The show methods switch the loading view between the loading, empty and
 * error states, or hide it and push the adapter to the list. toastNoNetwork stops the refresh and,
 * when no network is connected, slides the bar in, holds it, then slides it out.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoro.util.UtilAnimation;
import com.dalvoro.util.UtilLayoutAttribute;
import com.dalvoro.util.UtilNotNull;

/**
 * Acts both as the list's refresh listener and as the loading view's delegate, so list gestures
 * and reload taps on the loading view both come back here.
 */
public abstract class AbsPullRefreshListView<T extends AbsPullView> extends FrameLayout implements AbsPullView.OnRefreshListener, ViewFrameLayoutLoading.ViewFrameLayoutLoadingDelegate {

    public Context context;

    /* 无网络提示视图 */
    public RelativeLayout viewNoNetwork;
    /**
     * A single animation helper drives both the slide-in and the slide-out of the no-network bar.
     */
    private UtilAnimation mUtilAnimation = new UtilAnimation();
    /* 下拉刷新视图控件 */
    public T pullListView;
    /* 提供数据的适配器 */
    public PullRefreshAdapter pullAdapter;
    /* 加载视图 */
    public ViewFrameLayoutLoading loadingView;
    /* 代理对象 */
    private PullRefreshListViewDelegate delegate;


    /*** ************************************
     * 构造方法
     * ***********************************/

    public AbsPullRefreshListView(Context context) {
        // Each constructor stores the context and builds all child views at once, so every layer
        // exists as soon as construction returns.
        super(context);
        this.context = context;
        initializingView(this.context, null);
    }


    public AbsPullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initializingView(this.context, attrs);
    }


    public AbsPullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initializingView(this.context, attrs);
    }


    /*** ************************************
     * 初始化视图
     * ***********************************/

    protected void initializingView(Context context, AttributeSet attrs) {

        // 10dp in pixels; at density 2.0 it is 20px, so the bar below is 40dp, 80px.
        float base = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext().getResources().getDisplayMetrics());

        // Reads the custom attributes showNotNet and showLoadingView, which both default to true.
        // When one is false its matching field stays null, and the methods below check for that.
        UtilLayoutAttribute attribute = new UtilLayoutAttribute(context, attrs);

        /* 下拉视图 */
        pullListView = createRefreshableView(context, attrs);
        /* 刷新时允许滚动视图 */
        pullListView.setDisableScrollingWhileRefreshing(false);
        /* 刷新监听器 */
        pullListView.setOnRefreshListener(this);
        /* 添加控件到布局 */
        addView(pullListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        /* 是否显示 没有网络提示 */
        if (attribute.getBooleanAttribute(attribute.getNSDalvoRo(), "showNotNet", true)) {
            /* 无网络提示层 */
            viewNoNetwork = new RelativeLayout(context);
            viewNoNetwork.setId(View.generateViewId());
            viewNoNetwork.setBackgroundColor(Color.parseColor("#66000000"));
            // The bar stays hidden until pushErrorConnection shows it.
            viewNoNetwork.setVisibility(GONE);
            /* 元素 */
            TextView errorHint = new TextView(context);
            errorHint.setText("网络已断开 检查设置");
            errorHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            errorHint.setTextColor(Color.parseColor("#FFFFFF"));
            /* 参数 */
            RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hintParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            /* 添加到布局 */
            viewNoNetwork.addView(errorHint, hintParams);
            /* 添加布局到列表 */
            LayoutParams barParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (4 * base));
            barParams.gravity = Gravity.TOP;
            addView(viewNoNetwork, barParams);
        }


        /* 是否显示 加载提示页 */
        if (attribute.getBooleanAttribute(attribute.getNSDalvoRo(), "showLoadingView", true)) {
            /* 加载页面 */
            loadingView = new ViewFrameLayoutLoading(context, attrs);
            // Starts in the loading state with a transparent background and covers the whole list
            // until showDataView hides it.
            loadingView.setType(ViewFrameLayoutLoading.TYPE_LOADING);
            loadingView.setDelegate(this);
            loadingView.setBackgroundColor(Color.TRANSPARENT);
            addView(loadingView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }


    /*************************************
     * 刷新视图
     *************************************/


    /* 显示加载视图 */
    public void showLoadingContent() {
        // Does nothing when the loading view was turned off by showLoadingView=false;
        // showEmptyView and showErrorView follow the same rule.
        if (loadingView == null) {
            return;
        }
        loadingView.setType(ViewFrameLayoutLoading.TYPE_LOADING);
    }


    /* 显示视图 */
    public void showDataView() {
        // Hides the loading layer if there is one, then passes pullAdapter to the list without a
        // null check, so setPullAdapter should be called first.
        if (loadingView != null) {
            loadingView.hide();
        }
        pullListView.notifyDataSetChanged(pullAdapter);
    }


    /* 显示无数据页面 */
    public void showEmptyView() {
        if (loadingView == null) {
            return;
        }
        loadingView.setType(ViewFrameLayoutLoading.TYPE_EMPTY);
    }


    /* 显示在无数据页时错误视图 */
    public void showErrorView(String text) {
        if (loadingView == null) {
            return;
        }
        // Shows the given text when UtilNotNull.check accepts it, otherwise a default failure
        // message, before switching to the error state.
        if (UtilNotNull.check(text)) {
            loadingView.errorHint.setText(text);
        } else {
            loadingView.errorHint.setText("网络加载失败 点击重新加载");
        }
        loadingView.setType(ViewFrameLayoutLoading.TYPE_ERROR);
    }


    /*************************************
     * 其他处理
     *************************************/

    public void toastNoNetwork() {
        /* 停止刷新 */
        pullListView.onRefreshComplete();
        /* 展示无网络提示层 */
        if (viewNoNetwork != null && viewNoNetwork.getVisibility() != View.VISIBLE && !netWorkIsConnected(context)) {
            // The refresh is stopped in every case, but the bar appears only when it exists, is
            // not already VISIBLE, and no network is connected. The bar stays VISIBLE from the
            // start of the slide-in until the slide-out ends, so repeated calls during one cycle
            // do not restart it.
            pushErrorConnection();
        }
    }


    /**
     * Clears any leftover animation before making the bar visible and sliding it down.
     */
    private void pushErrorConnection() {
        viewNoNetwork.clearAnimation();
        viewNoNetwork.setVisibility(View.VISIBLE);
        mUtilAnimation.startPushDownShow(viewNoNetwork, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }


            @Override
            public void onAnimationEnd(Animation animation) {
                // After the slide-in ends, this waits 2500 ms and slides the bar up, and only then
                // sets it GONE and clears the animation. The bar is therefore on screen for both
                // animation durations plus 2.5 s.
                viewNoNetwork.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mUtilAnimation.startPushUpHide(viewNoNetwork, new UtilAnimation.SimpleAnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                viewNoNetwork.setVisibility(View.GONE);
                                viewNoNetwork.clearAnimation();
                            }
                        });
                    }
                }, 2500);
            }


            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /*
     * 点击的是加载视图
     * */
    @Override
    public void onClickLoadingLayoutReload() {
        // A reload tap notifies the delegate first and then asks the adapter to reload, and either
        // one may be absent.
        if (delegate != null) {
            delegate.onRefreshClickReload();
        }
        if (pullAdapter != null) {
            pullAdapter.reLoadingPageData();
        }
    }


    /* 设置适配器 */
    public void setPullAdapter(PullRefreshAdapter pullAdapter) {
        // Only stores the adapter; the list receives it on the next showDataView.
        this.pullAdapter = pullAdapter;
    }


    /* 设置代理对象 */
    public void setDelegate(PullRefreshListViewDelegate delegate) {
        this.delegate = delegate;
    }


    /*************************************
     * 内部类
     *************************************/

    public interface PullRefreshListViewDelegate {
        /* 要求加载下一页数据 */
        public void onRefreshPullUp();

        /* 要求加载上一页数据 */
        public void onRefreshPullDown();

        /*显示第一页数据 */
        public void onRefreshClickReload();
    }


    /*************************************
     * 辅助功能
     *************************************/

    public boolean netWorkIsConnected(Context ctx) {
        // True only when an active network exists and its state is CONNECTED; with no active
        // network the result is false.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Called from initializingView while this class's constructor runs, so a subclass's field
     * initializers have not run yet when it executes.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);


    /*************************************
     * 监听器
     *************************************/

    @Override
    public void onRefresh() {

        // Type 1 (pull down) calls onRefreshPullDown and loads the first page, type 2 (pull up)
        // calls onRefreshPullUp and loads the next page, and any other value reloads.
        int refreshType = pullListView.getRefreshType();
        // In every branch the delegate callback runs before the adapter's load, and each call is
        // skipped when its target is unset.
        switch (refreshType) {
            case 2:
                if (delegate != null) {
                    delegate.onRefreshPullUp();
                }
                if (pullAdapter != null) {
                    pullAdapter.loadingNextPageData();
                }
                break;
            case 1:
                if (delegate != null) {
                    delegate.onRefreshPullDown();
                }
                if (pullAdapter != null) {
                    pullAdapter.loadingFirstPageData();
                }
                break;
            default:
                if (delegate != null) {
                    delegate.onRefreshClickReload();
                }
                if (pullAdapter != null) {
                    pullAdapter.reLoadingPageData();
                }
                break;
        }

    }

    /*
     * 加载首次数据
     * */
    public void initializingData() {
        // While a refresh is already running, this returns without the delegate call or
        // setRefreshing. Otherwise it sends the reload callback to the delegate before handing off
        // to setRefreshing(false).
        if (pullListView.isRefreshing()) {
            return;
        }
        if (delegate != null) {
            delegate.onRefreshClickReload();
        }
        pullListView.setRefreshing(false);
    }

}
