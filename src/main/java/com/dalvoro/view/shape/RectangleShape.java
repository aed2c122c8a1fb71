package com.dalvoro.view.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

/**
 * 矩形图形
 */
public class RectangleShape extends Shape {

    Path path = new Path();

    float width;
    float height;

    @Override
    protected void onResize(float width, float height) {
        // Kept for draw. Until onResize runs, both stay 0 and the rectangle is empty.
        this.width = width;
        this.height = height;
    }


    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.translate(width / 2, height / 2);
        path.reset();
        // Centred on the origin moved by the translate above, so it fills the bounds.
        path.addRect(-width / 2, -height / 2, width / 2, height / 2, Path.Direction.CW);
        path.close();
        canvas.drawPath(path, paint);
    }
}
