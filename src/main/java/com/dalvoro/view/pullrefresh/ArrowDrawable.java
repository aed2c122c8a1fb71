/*
 * Builds an arrow path around the origin, then moves the canvas to the centre of the bounds, turns
 * it by angle degrees and fills the path. Its length comes from the shorter side of the bounds, so
 * the arrow fits bounds that aren't square; size only sets the intrinsic width and height.
 */
package com.dalvoro.view.pullrefresh;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Filled arrow of the given colour and size; it points right, turned clockwise by angle (90 = down).
 */
public class ArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private final int angle;

    public ArrowDrawable(int color, int size, int angle) {
        this.size = size;
        this.angle = angle;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float len = Math.min(b.width(), b.height());
        path.reset();
        // The shaft runs from -0.4 to 0.1 of len and is 0.12 of len thick; the head runs from 0.1
        // to a tip at 0.4 and spans 0.6 of len. Example: with len 100 the tip is at (40, 0) and
        // the head's corners at (10, -30) and (10, 30).
        path.moveTo(-0.4f * len, -0.06f * len);
        path.lineTo(0.1f * len, -0.06f * len);
        path.lineTo(0.1f * len, -0.3f * len);
        path.lineTo(0.4f * len, 0);
        path.lineTo(0.1f * len, 0.3f * len);
        path.lineTo(0.1f * len, 0.06f * len);
        path.lineTo(-0.4f * len, 0.06f * len);
        path.close();
        // save and restore undo the move and the turn, so the caller's canvas matrix is left as it
        // was.
        canvas.save();
        canvas.translate(b.exactCenterX(), b.exactCenterY());
        canvas.rotate(angle);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because everything outside the arrow stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
