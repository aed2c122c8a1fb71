/*
 * Draws one arc with round caps in a square centred in the padded area. While spinning, each frame
 * moves the start angle by elapsed time times spinSpeed and schedules the next frame. The arc's
 * length follows a cosine between 16 and 270 degrees over 2 * barSpinCycleTime ms of uptime, so it
 * also changes on any redraw when not spinning. The diameter is the smaller of the padded area and
 * 2 * circleRadius, minus the wider of bar and rim, so the stroke stays inside.
 */
package com.dalvoro.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate spinner: an arc that turns at spinSpeed turns per second while its length grows and
 * shrinks every barSpinCycleTime ms. The circle always fits inside the view.
 */
public class ProgressWheel extends View {

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int barWidth;
    private int rimWidth;
    private int circleRadius;
    /**
     * Turns per second; the default is about 0.639 turns, that is 230 degrees each second.
     */
    private float spinSpeed = 230f / 360f;
    /**
     * Half period of the length cosine in ms, so one grow-and-shrink takes 920 ms at the default.
     */
    private int barSpinCycleTime = 460;
    private boolean spinning;
    private float angle;
    /**
     * Uptime of the previous frame; 0 means there is none, so that frame only records the time.
     */
    private long lastTime;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        barWidth = (int) (4 * density);
        circleRadius = (int) (28 * density);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xAA000000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the diameter plus padding; resolveSize lets an exact or at-most size from the
        // parent win.
        int size = 2 * circleRadius;
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // 直径不超过视图, 描边宽度也算在内
        float d = Math.min(Math.min(w, h), 2 * circleRadius) - Math.max(barWidth, rimWidth);
        // Returning here also skips postInvalidateOnAnimation, so a spinning wheel too small to
        // draw stops scheduling frames until something else invalidates it.
        if (d <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f, cy = getPaddingTop() + h / 2f;
        bounds.set(cx - d / 2, cy - d / 2, cx + d / 2, cy + d / 2);
        barPaint.setStrokeWidth(barWidth);
        long now = SystemClock.uptimeMillis();
        if (spinning && lastTime > 0) {
            // Example: 16 ms at 230/360 turns per second adds 16 * 360 * 0.639 / 1000, about 3.68
            // degrees; the modulo keeps angle in [0, 360).
            angle = (angle + (now - lastTime) * 360f * spinSpeed / 1000f) % 360f;
        }
        lastTime = now;
        // phase runs from 0 to 2π over 2 * barSpinCycleTime ms. At the default, now % 920 = 460
        // gives phase π, cos -1, and a sweep of 16 + 254 = 270; at 0 the sweep is 16.
        double phase = (now % (2L * barSpinCycleTime)) / (double) barSpinCycleTime * Math.PI;
        float sweep = 16f + 254f * (float) (0.5 - 0.5 * Math.cos(phase));
        // Subtracting 90 puts angle 0 at twelve o'clock; the sweep runs clockwise from there.
        canvas.drawArc(bounds, angle - 90, sweep, false, barPaint);
        if (spinning) {
            postInvalidateOnAnimation();
        }
    }

    public void spin() {
        spinning = true;
        // Clearing the time keeps the idle gap since the last frame from being added to the angle.
        lastTime = 0;
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        invalidate();
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
        invalidate();
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
        // The radius changes the measured size, so a new layout is needed, not just a redraw.
        requestLayout();
    }

    /**
     * Read on the next frame, so no invalidate is needed while spinning.
     */
    public void setSpinSpeed(float turnsPerSecond) {
        this.spinSpeed = turnsPerSecond;
    }

    public void setBarSpinCycleTime(int millis) {
        this.barSpinCycleTime = millis;
    }
}
