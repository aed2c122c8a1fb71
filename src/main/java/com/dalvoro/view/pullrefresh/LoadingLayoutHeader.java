/*
 * Builds the header shown above a pull-to-refresh list and changes its look as the pull moves
 * through its states. The headerMode attribute picks one of two layouts at construction. MODE_TEXT
 * shows a status label over the last refresh time. MODE_IMAGE shows an arrow that flips and is
 * then swapped for a spinning ProgressWheel. The state callbacks branch on the same mode, so each
 * touches only the views that mode created, while the other mode's views stay null.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvoro.util.UtilLayoutAttribute;
import com.dalvoro.view.progress.ProgressWheel;

import java.util.Date;
import java.util.Locale;

public class LoadingLayoutHeader extends AbsViewPullLoading {
    /**
     * 显示模式 文字
     */
    public static final int MODE_TEXT = 1;
    /**
     * 显示模式 图片、圆形进度条
     */
    public static final int MODE_IMAGE = 2;
    /**
     * 刷新中文字
     */
    public String refreshingLabel = "加载中...";
    /**
     * 释放刷新文字
     */
    public String releaseLabel = "释放加载";
    /**
     * 下拉刷新文字
     */
    public String pullLabel = "下拉重新加载";
    /**
     * Every conversion reads the single Date argument (%1$, then %<), giving year, month and day
     * joined by dashes, then the 24-hour hour and minute.
     */
    public String refreshedDatePattern = "%1$TY-%<Tm-%<Td %<TH:%<TM";

    public TextView headerText;
    public TextView headerDate;
    public ImageView headerImage;

    public ProgressWheel headerProgress;

    private Animation resetRotateAnimation;
    private Animation rotateAnimation;

    /**
     * Read once in initView. Any value other than MODE_TEXT or MODE_IMAGE builds an empty layout
     * and leaves every state callback doing nothing.
     */
    private int mode = MODE_TEXT;
    /**
     * Starts at construction time and is changed only by refreshing(), so the date printed on
     * reset is the start of the latest refresh.
     */
    private long currentRefreshDate = System.currentTimeMillis();

    public LoadingLayoutHeader(Context context, AttributeSet attrs) {
        super(context);
        initView(context, attrs);
    }

    /**
     * Labels are read from the public fields at this point, so a pullLabel changed later only
     * appears after the next reset or pullToRefresh.
     */
    protected void initView(Context context, AttributeSet attrs) {
        UtilLayoutAttribute attribute = new UtilLayoutAttribute(context, attrs);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        mode = attribute.getIntegerAttribute(attribute.getNSDalvoRo(), "headerMode", MODE_TEXT);
        // 10 dp converted to pixels, for example 30 px at density 3. It is the default padding and
        // the base unit for the image and wheel sizes below.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        int headerPadding = (int) attribute.getDimension(attribute.getNSDalvoRo(), "headerPadding", padding);
        int showColor = Color.parseColor("#C2C2C2");

        RelativeLayout headerMainLayout = new RelativeLayout(context);
        if (mode == MODE_TEXT) {
            headerText = new TextView(context);
            headerText.setId(View.generateViewId());
            headerText.setTextColor(showColor);
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            headerText.setText(pullLabel);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            headerMainLayout.addView(headerText, params);

            headerDate = new TextView(context);
            headerDate.setId(View.generateViewId());
            headerDate.setTextColor(showColor);
            headerDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            headerDate.setText(formatDateString());
            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Anchors the date under the label by the id generated above; without that id the
            // BELOW rule has nothing to refer to.
            params.addRule(RelativeLayout.BELOW, headerText.getId());
            headerMainLayout.addView(headerDate, params);
        } else if (mode == MODE_IMAGE) {
            // 图片
            float size = padding * 2.5F;
            // Defaults to 2.5 times the padding unit, so 25 px when the padding is 10 px, unless
            // headerImageSize is set.
            int imageSize = (int) attribute.getDimension(attribute.getNSDalvoRo(), "headerImageSize", size);
            headerImage = new ImageView(context);
            headerImage.setId(View.generateViewId());
            ArrowDrawable drawable = new ArrowDrawable(showColor, imageSize, 90);
            headerImage.setImageDrawable(drawable);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            headerMainLayout.addView(headerImage, params);

            // progressBar
            headerProgress = new ProgressWheel(context);
            headerProgress.setId(View.generateViewId());
            headerProgress.setBarColor(showColor);
            // Stroke sizes scale with the padding unit: with 10 px padding the bar is 2 px wide,
            // the rim 4 px and the radius 25 px.
            headerProgress.setBarWidth((int) (padding * 0.2d));
            headerProgress.setRimWidth((int) (padding * 0.4d));
            headerProgress.setCircleRadius((int) (padding * 2.5d));
            headerProgress.setSpinSpeed(0.9f);
            headerProgress.setBarSpinCycleTime(460);
            // The wheel starts spinning now but stays hidden, so refreshing() only has to make it
            // visible.
            headerProgress.spin();
            headerProgress.setVisibility(View.INVISIBLE);
            // The wheel takes 90% of the image box plus a 5% top margin, so it sits where the
            // arrow was: a 25 px image gives a 22 px wheel with a 1 px margin after int
            // truncation.
            int progressBarSize = (int) (imageSize * 0.9d);
            params = new RelativeLayout.LayoutParams(progressBarSize, progressBarSize);
            params.setMargins(0, (int) (imageSize * 0.05d), 0, 0);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            headerMainLayout.addView(headerProgress, params);

            // 动画
            Interpolator interpolator = new LinearInterpolator();
            // Both rotations pivot on the view centre and keep their end state, so the arrow stays
            // at -180 degrees after release until the mirrored reset animation turns it back to 0.
            rotateAnimation = new RotateAnimation(0, -180,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(interpolator);
            rotateAnimation.setDuration(250);
            rotateAnimation.setFillAfter(true);

            resetRotateAnimation = new RotateAnimation(-180, 0,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            resetRotateAnimation.setInterpolator(interpolator);
            resetRotateAnimation.setDuration(250);
            resetRotateAnimation.setFillAfter(true);
        }
        headerMainLayout.setPadding(headerPadding, headerPadding, headerPadding, headerPadding);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(headerMainLayout, params);
        // Full parent width and content height, so the header's height comes from the padding and
        // the mode's views.
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * In image mode this only swaps visibility back to the arrow and does not touch its rotation.
     */
    @Override
    public void reset() {
        if (mode == MODE_TEXT) {
            headerText.setText(pullLabel);
            headerDate.setText(formatDateString());
        } else if (mode == MODE_IMAGE) {
            headerImage.setVisibility(View.VISIBLE);
            headerProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void releaseToRefresh() {
        if (mode == MODE_TEXT) {
            headerText.setText(releaseLabel);
        } else if (mode == MODE_IMAGE) {
            // Clearing first drops any rotation still running, so the flip always plays from its
            // own start angle.
            headerImage.clearAnimation();
            headerImage.startAnimation(rotateAnimation);
        }
    }

    /**
     * Plays the reverse turn from -180 back to 0, undoing releaseToRefresh.
     */
    @Override
    public void pullToRefresh() {
        if (mode == MODE_TEXT) {
            headerText.setText(pullLabel);
        } else if (mode == MODE_IMAGE) {
            headerImage.clearAnimation();
            headerImage.startAnimation(resetRotateAnimation);
        }
    }

    /**
     * Records the time for the next reset. In image mode it also removes the arrow's animation and
     * hides the arrow in favour of the wheel.
     */
    @Override
    public void refreshing() {
        currentRefreshDate = System.currentTimeMillis();
        if (mode == MODE_TEXT) {
            headerText.setText(refreshingLabel);
        } else if (mode == MODE_IMAGE) {
            headerImage.clearAnimation();
            headerImage.setVisibility(View.INVISIBLE);
            headerProgress.setVisibility(View.VISIBLE);
        }
    }


    private String formatDateString() {
        // Locale.CHINA fixes the number formatting whatever the device locale is.
        return String.format(Locale.CHINA, refreshedDatePattern, new Date(currentRefreshDate));
    }
}
