/*
 * Full-size white overlay with three panels stacked in one frame, all built in code: a spinning
 * progress wheel with a hint, an empty-data panel and an error panel. The public type field
 * records which panel is showing. setType switches visibility among the three, and hide sets the
 * overlay GONE and resets type to -1 so the next setType is not skipped. Tapping the empty or
 * error panel returns to the loading panel and asks the delegate to reload. The delegate comes
 * from the Context when it implements the interface, or from setDelegate.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoro.view.progress.ProgressWheel;
import com.dalvoro.view.shape.RoundRectShape;

public class ViewFrameLayoutLoading extends FrameLayout implements View.OnClickListener {

    /**
     * setType's switch matches only these three values. Any other value still records the type and
     * shows the overlay, but leaves the panels as they were.
     */
    public static final int TYPE_LOADING = 1;
    public static final int TYPE_EMPTY = 2;
    public static final int TYPE_ERROR = 3;
    /**
     * Starts at TYPE_LOADING to match the panels as built, where only viewLoading is visible, so
     * an early setType(TYPE_LOADING) returns at once. hide sets it to -1.
     */
    public int type = TYPE_LOADING;
    public ProgressWheel loadingProgress;
    public TextView loadingHint;

    public ViewGroup viewLoading;

    public TextView emptyHint;
    public TextView emptyBtn;
    public ImageView emptyImageView;
    public ViewGroup viewEmpty;

    public TextView errorHint;
    public TextView errorBtn;
    public ImageView errorImageView;
    public ViewGroup viewError;
    private ViewFrameLayoutLoadingDelegate delegate;

    public ViewFrameLayoutLoading(Context context) {
        super(context);
        initializingView(context, null);
    }

    public ViewFrameLayoutLoading(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initializingView(context, attrs);
    }

    /**
     * The two- and three-argument constructors chain into the four-argument one, so
     * initializingView runs exactly once per construction.
     */
    public ViewFrameLayoutLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewFrameLayoutLoading(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    /**
     * In edit mode nothing is built and every panel field stays null.
     */
    protected void initializingView(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        if (context instanceof ViewFrameLayoutLoadingDelegate) {
            this.delegate = (ViewFrameLayoutLoadingDelegate) context;
        }

        // Ten dp converted to pixels, the unit for every size below. At density 3.0 the margin is
        // 30 px, giving a 120×120 wheel box, bar width 10, rim 12, radius 75, and button padding
        // of 120 by 30.
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());

        int colorGray = Color.parseColor("#C2C2C2");
        viewLoading = new RelativeLayout(context);
        viewLoading.setId(View.generateViewId());
        this.addView(viewLoading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The hint is added first and centred so the wheel can be placed ABOVE its id. Each id
        // must be set before a rule refers to it.
        loadingHint = new TextView(context);
        loadingHint.setId(View.generateViewId());
        loadingHint.setTextColor(colorGray);
        loadingHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        loadingHint.setText("加载数据...");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        viewLoading.addView(loadingHint, params);

        loadingProgress = new ProgressWheel(context);
        loadingProgress.setId(View.generateViewId());
        loadingProgress.setBarColor(colorGray);
        loadingProgress.setBarWidth((int) (margin * 0.35));
        loadingProgress.setRimWidth((int) (margin * 0.4));
        loadingProgress.setCircleRadius((int) (margin * 2.5));
        loadingProgress.setSpinSpeed(0.9f);
        loadingProgress.setBarSpinCycleTime(460);
        // The wheel starts spinning at construction, before the overlay is shown.
        loadingProgress.spin();
        params = new RelativeLayout.LayoutParams(margin * 4, margin * 4);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ABOVE, loadingHint.getId());
        params.setMargins(0, 0, 0, margin);
        viewLoading.addView(loadingProgress, params);

        // The empty panel starts INVISIBLE and uses this view as its click listener. onClick
        // identifies it by reference.
        this.viewEmpty = new RelativeLayout(context);
        viewEmpty.setId(View.generateViewId());
        viewEmpty.setVisibility(INVISIBLE);
        viewEmpty.setOnClickListener(this);
        this.addView(this.viewEmpty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.emptyHint = new TextView(context);
        emptyHint.setId(View.generateViewId());
        emptyHint.setTextColor(Color.parseColor("#999999"));
        emptyHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyHint.setText("没有数据 点击屏幕刷新");
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        viewEmpty.addView(emptyHint, params);

        // The button has no listener of its own. A plain TextView is not clickable, so taps on it
        // reach viewEmpty's listener and count as a panel tap.
        emptyBtn = new TextView(context);
        emptyBtn.setId(View.generateViewId());
        emptyBtn.setTextColor(Color.parseColor("#000000"));
        emptyBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        ShapeDrawable emptyBg = new ShapeDrawable(new RoundRectShape(15));
        emptyBg.getPaint().setColor(colorGray);
        emptyBtn.setBackground(emptyBg);
        emptyBtn.setText("重新加载");
        emptyBtn.setPadding(margin * 4, margin, margin * 4, margin);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, this.emptyHint.getId());
        params.setMargins(0, margin * 2, 0, 0);
        viewEmpty.addView(emptyBtn, params);

        // The image sits above the hint and stays blank until a caller sets a drawable on the
        // public field.
        emptyImageView = new ImageView(context);
        emptyImageView.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ABOVE, this.emptyHint.getId());
        params.setMargins(0, 0, 0, margin * 2);
        viewEmpty.addView(emptyImageView, params);

        this.viewError = new RelativeLayout(context);
        viewError.setId(View.generateViewId());
        viewError.setVisibility(INVISIBLE);
        viewError.setOnClickListener(this);
        this.addView(this.viewError, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.errorHint = new TextView(context);
        errorHint.setId(View.generateViewId());
        errorHint.setTextColor(Color.parseColor("#999999"));
        errorHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorHint.setText("网络加载失败 点击重新加载");
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        viewError.addView(errorHint, params);

        errorBtn = new TextView(context);
        errorBtn.setId(View.generateViewId());
        errorBtn.setTextColor(Color.parseColor("#000000"));
        errorBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        errorBtn.setText("重新加载");
        errorBtn.setPadding(margin * 4, margin, margin * 4, margin);
        ShapeDrawable errorBg = new ShapeDrawable(new RoundRectShape(15));
        errorBg.getPaint().setColor(colorGray);
        errorBtn.setBackground(errorBg);
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.BELOW, this.errorHint.getId());
        params.setMargins(0, margin * 2, 0, 0);
        viewError.addView(errorBtn, params);

        errorImageView = new ImageView(context);
        errorImageView.setId(View.generateViewId());
        params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ABOVE, this.errorHint.getId());
        params.setMargins(0, 0, 0, margin * 2);
        viewError.addView(errorImageView, params);

        // Taps on the overlay itself, including anywhere on the loading panel, reach onClick with
        // this view. That matches neither branch, so the tap is consumed and does nothing.
        this.setOnClickListener(this);
        this.setBackgroundColor(Color.WHITE);
        this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Returns early when the type is unchanged, so repeat calls are cheap. Otherwise it makes the
     * overlay visible again and shows exactly one panel. For example, after hide has set type to
     * -1, setType(TYPE_EMPTY) passes the check and shows the empty panel.
     */
    public void setType(int type) {
        if (this.type == type) {
            return;
        }
        this.type = type;

        if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(View.VISIBLE);
        }
        switch (type) {
            case TYPE_LOADING:
                viewLoading.setVisibility(VISIBLE);
                viewEmpty.setVisibility(INVISIBLE);
                viewError.setVisibility(INVISIBLE);
                break;
            case TYPE_EMPTY:
                viewLoading.setVisibility(INVISIBLE);
                viewEmpty.setVisibility(VISIBLE);
                viewError.setVisibility(INVISIBLE);
                break;
            case TYPE_ERROR:
                viewLoading.setVisibility(INVISIBLE);
                viewEmpty.setVisibility(INVISIBLE);
                viewError.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Acts only when the overlay is VISIBLE. If it was made INVISIBLE elsewhere, type is not reset
     * and a later setType with the same value returns early.
     */
    public void hide() {
        if (this.getVisibility() != View.VISIBLE) {
            return;
        }
        this.setVisibility(View.GONE);
        this.type = -1;
    }

    public void setDelegate(ViewFrameLayoutLoadingDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Both panels behave the same. The loading panel is shown before the delegate is called, so it
     * is already up when reloading begins. With no delegate, only the panel changes.
     */
    @Override
    public void onClick(View v) {
        if (v == viewEmpty) {
            setType(TYPE_LOADING);
            if (this.delegate != null) {
                this.delegate.onClickLoadingLayoutReload();
            }
        } else if (v == viewError) {
            setType(TYPE_LOADING);
            if (this.delegate != null) {
                this.delegate.onClickLoadingLayoutReload();
            }
        }
    }

    public interface ViewFrameLayoutLoadingDelegate {
        void onClickLoadingLayoutReload();
    }
}
