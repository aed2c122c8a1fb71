/*
 * Draws a right-pointing triangle centred in the bounds, sized by the shorter side saved in
 * onResize; draw has no rotation step.
 */
package com.dalvoro.view.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

/**
 * 警告标志
 */
public class WarningSighShape extends Shape {

    Path path = new Path();

    float width;
    float height;
    String orientation; // 方向

    WarningSighShape(String orientation) {
        this.orientation = orientation;
    }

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
        // Same corners as the triangle shape: with len 100 they are (-50, -50), (50, 0) and (-50,
        // 50) about the centre.
        path.moveTo(-len / 2, -len / 2);
        path.lineTo(len / 2, 0);
        path.lineTo(-len / 2, len / 2);
        path.lineTo(-len / 2, -len / 2);
        path.close();
        canvas.drawPath(path, paint);
    }


}
