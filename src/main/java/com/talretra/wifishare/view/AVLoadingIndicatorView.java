/*
 * Draws three dots that grow and shrink in a staggered wave, computing each frame from the uptime
 * clock and requesting the next frame from onDraw.
 */
package com.talretra.wifishare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Loading indicator: three pulsing dots.
 */
public class AVLoadingIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff4db9ff);
    }

    /** Fades the indicator in. */
    public void smoothToShow() {
        startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
        // The fade starts before the view is made visible, so it runs from the first frame shown.
        setVisibility(VISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Three diameters fill the width and one fills the height, whichever is tighter.
        float r = Math.min(getWidth() / 6f, getHeight() / 2f);
        double t = SystemClock.uptimeMillis() / 600.0;
        for (int i = 0; i < 3; i++) {
            // |sin| repeats every 600 ms, so each dot swings between 0.3 and 0.9 of r, and each
            // dot lags the one before it by 150 ms.
            float scale = 0.3f + 0.6f * (float) Math.abs(Math.sin((t - i * 0.25) * Math.PI));
            canvas.drawCircle(getWidth() / 2f + (i - 1) * 2 * r, getHeight() / 2f, r * scale, paint);
        }
        // Keeps redrawing every frame for as long as the view is drawn.
        postInvalidateOnAnimation();
    }
}
