/*
 * Draws a filled circle centred in the bounds, with the shorter side saved by onResize as its
 * diameter.
 */
package com.dalvoro.view.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

/**
 * 圆形图形
 */
public class CircleShape extends Shape {

    Path path = new Path();

    float width;
    float height;

    @Override
    protected void onResize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.translate(width / 2, height / 2);
        path.reset();
        float len = width < height ? width : height;
        // For 200 by 100 bounds, len is 100, giving radius 50 at the centre (100, 50).
        path.addCircle(0, 0, len / 2, Path.Direction.CW);
        path.close();
        canvas.drawPath(path, paint);
    }
}
