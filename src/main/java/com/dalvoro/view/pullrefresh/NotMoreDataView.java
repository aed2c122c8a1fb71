/*
 * Centres one line of grey text in a frame at least 40 dp high, the same minimum height as
 * LoadingMoreDataView; textView is public so callers can change it.
 */
package com.dalvoro.view.pullrefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * List status row shown when there is no more data.
 */
public class NotMoreDataView extends FrameLayout {

    public TextView textView;

    public NotMoreDataView(Context context) {
        super(context);
        setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics()));
        textView = new TextView(context);
        textView.setTextColor(Color.parseColor("#999999"));
        textView.setText("没有更多数据了");
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
