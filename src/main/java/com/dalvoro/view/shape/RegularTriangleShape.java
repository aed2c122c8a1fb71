/*
 * Draws a triangle centred in the bounds with one apex pointing left, right, up or down. onResize
 * saves the bounds size. draw moves the origin to the centre, rotates the canvas and rebuilds the
 * shared path.
 */
package com.dalvoro.view.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

/**
 * 正三角形
 */
public class RegularTriangleShape extends Shape {

    Path path = new Path();

    float width;
    float height;
    String orientation; // 方向 有left,right,up,down

    RegularTriangleShape(String orientation) {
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
        // The path points right; the clockwise rotations turn it down, left or up, and an
        // unmatched string draws it pointing right.
        switch (orientation) {
            case "down":
                canvas.rotate(90);
                break;
            case "left":
                canvas.rotate(180);
                break;
            case "up":
                canvas.rotate(270);
                break;
            case "right":
                break;
        }
        path.reset();
        float len = width < height ? width : height;
        // With len 100 the corners are (-50, -50), (50, 0) and (-50, 50) about the centre.
        path.moveTo(-len / 2, -len / 2);
        path.lineTo(len / 2, 0);
        path.lineTo(-len / 2, len / 2);
        path.lineTo(-len / 2, -len / 2);
        path.close();
        canvas.drawPath(path, paint);
    }


}
