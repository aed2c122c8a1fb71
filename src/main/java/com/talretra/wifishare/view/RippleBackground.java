/*
 * Draws expanding, fading circles behind its children. startRippleAnimation records a start time;
 * onDraw derives each ring's radius and alpha from the time elapsed since then and requests the
 * next frame, until stopRippleAnimation clears the time.
 */
package com.talretra.wifishare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that draws circles expanding from its centre behind its children while the ripple runs.
 */
public class RippleBackground extends RelativeLayout {
    private static final int COUNT = 3;
    private static final long DURATION = 3000;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means stopped; any other value is the uptime at which the ripple started.
     */
    private long startTime = -1;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default; without this, no rings would be drawn.
        setWillNotDraw(false);
        paint.setColor(0xff0099cc);
    }

    public void setRippleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void startRippleAnimation() {
        // A second start keeps the original time, so the rings do not jump back.
        if (startTime < 0) {
            startTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public void stopRippleAnimation() {
        startTime = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (startTime < 0) return;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // Position in the 3-second cycle, from 0 up to just below 1.
        float phase = (SystemClock.uptimeMillis() - startTime) % DURATION / (float) DURATION;
        for (int i = 0; i < COUNT; i++) {
            // Rings are a third of a cycle apart: at 1000 ms they sit at 1/3, 2/3 and 0 of the
            // maximum radius.
            float f = (phase + (float) i / COUNT) % 1f;
            // Fades to transparent as a ring reaches the edge; this replaces any alpha in the
            // colour from setRippleColor.
            paint.setAlpha((int) (255 * (1 - f)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * f, paint);
        }
        postInvalidateOnAnimation();
    }
}
