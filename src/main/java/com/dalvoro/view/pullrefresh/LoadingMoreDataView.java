/*
 * Builds a centred row of a 20 dp spinner and a grey label, at least 40 dp high. The spinner's bar
 * width is one eighth of its size and its radius half of it; at density 2 the size is 40 px, the
 * bar 5 px and the radius 20 px. loadingText is public so callers can change the label.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvoro.view.progress.ProgressWheel;

/**
 * List status row shown while the next page loads: a small spinner and loadingText.
 */
public class LoadingMoreDataView extends LinearLayout {

    public TextView loadingText;

    public LoadingMoreDataView(Context context) {
        super(context);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        setGravity(Gravity.CENTER);
        setMinimumHeight(2 * size);
        ProgressWheel wheel = new ProgressWheel(context);
        wheel.setBarColor(Color.parseColor("#C2C2C2"));
        wheel.setBarWidth(size / 8);
        wheel.setCircleRadius(size / 2);
        // Spinning starts now, so the wheel animates from its first draw.
        wheel.spin();
        addView(wheel, new LayoutParams(size, size));
        loadingText = new TextView(context);
        loadingText.setTextColor(Color.parseColor("#999999"));
        loadingText.setText("加载中...");
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Leaves half the spinner's size between spinner and text.
        params.leftMargin = size / 2;
        addView(loadingText, params);
    }
}
