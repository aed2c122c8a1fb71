/*
 * Draws a block arrow in a square sized by the shorter side of the bounds, turned to one of four
 * directions. onResize saves the bounds size for draw to use. draw moves the origin to the centre,
 * rotates the canvas, and rebuilds the shared path from fractions of that side on every call.
 */
package com.dalvoro.view.shape;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * 箭头形状
 */
public class ArrowShape extends Shape {

    Path path = new Path();

    float width;
    float height;
    String orientation; // 方向 有left、up、right、down

    ArrowShape(String orientation) {
        this.orientation = orientation;
    }

    /**
     * 返回一个图形
     */
    public static ShapeDrawable drawable() {
        // Builds a 100 by 100 gray arrow pointing up; the intrinsic size is what the drawable
        // reports when no other bounds are given.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new ArrowShape("up"));
        shapeDrawable.getPaint().setColor(Color.GRAY);
        shapeDrawable.setIntrinsicWidth(100);
        shapeDrawable.setIntrinsicHeight(100);
        return shapeDrawable;
    }

    @Override
    protected void onResize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.translate(width / 2, height / 2);
        // The path points right and canvas rotation is clockwise, so 90 turns it down and 270 up;
        // any other string leaves it pointing right, and null throws.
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
        // Points are fractions of len about the centre: with len 100 the tail spans x -43 to 12, 7
        // either side of the axis, and the head reaches y ±38 with its tip at (43, 0).
        path.moveTo(-0.43f * len, -0.07f * len);
        path.lineTo(-0.43f * len, 0.07f * len);
        path.lineTo(0.12f * len, 0.07f * len);
        path.lineTo(-0.17f * len, 0.38f * len);
        path.lineTo(0.06f * len, 0.38f * len);
        path.lineTo(0.43f * len, 0);
        path.lineTo(0.06f * len, -0.38f * len);
        path.lineTo(-0.17f * len, -0.38f * len);
        path.lineTo(0.12f * len, -0.07f * len);
        path.close();
        canvas.drawPath(path, paint);
    }
}
