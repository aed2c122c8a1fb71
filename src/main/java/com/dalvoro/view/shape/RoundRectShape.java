/*
 * Fills a rounded rectangle covering the whole bounds, with the same radius on both axes of each
 * corner.
 */
package com.dalvoro.view.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

/**
 * 圆角矩形
 */
public class RoundRectShape extends Shape {

    Path path = new Path();
    float width;
    float height;
    RectF rectf;
    int corners; // 角的大小

    public RoundRectShape(int corners) {
        this.corners = corners;
    }

    @Override
    protected void onResize(float width, float height) {
        this.width = width;
        this.height = height;
        // The rectangle starts at the origin because draw does not translate; it stays null until
        // onResize runs.
        rectf = new RectF(0, 0, width, height);
    }


    @Override
    public void draw(Canvas canvas, Paint paint) {
        path.reset();
        canvas.drawRoundRect(rectf, corners, corners, paint);
        path.close();
        canvas.drawPath(path, paint);
    }
}
