/*
 * Shows a drawable with pinch zoom, stepped double-tap zoom and dragging, and turns a single tap
 * into a click. The on-screen matrix is base followed by zoom: base fits the drawable into the
 * view, and zoom holds the user's scale and translation. Each gesture changes zoom and then calls
 * apply, which also shifts zoom so the image stays centred or covers the view. A new image or a
 * new view size calls resetZoom, which clears both matrices and refits.
 */
package com.talretra.wifishare.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch and double-tap zoom and panning; a single tap performs the click.
 */
public class PhotoView extends ImageView {
    /**
     * Fit-center mapping from the drawable's intrinsic size to the view; only resetZoom rebuilds
     * it.
     */
    private final Matrix base = new Matrix();
    /**
     * Applied after base; after a reset it is identity, so a zoom level of 1 means the fitted
     * image.
     */
    private final Matrix zoom = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean zoomable = true;
    /**
     * Levels are relative to the fitted image, and zoomTo clamps every target into
     * minScale..maxScale.
     */
    private float minScale = 1f, mediumScale = 1.75f, maxScale = 3f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ImageView draws through setImageMatrix only in MATRIX mode; any other scale type would
        // ignore the matrix built in apply.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since the previous event, so it is multiplied by
                // the current level to get an absolute target.
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // Steps through the levels: below medium goes to medium, below max goes to max,
                // otherwise back to min; with the defaults, 1 → 1.75 → 3 → 1.
                zoomTo(scale < mediumScale ? mediumScale : scale < maxScale ? maxScale : minScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances are the old position minus the new one, so they are negated to
                // make the image follow the finger.
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
        // The call made from ImageView's constructor returned early because zoom was still null,
        // so the fit is done here.
        resetZoom();
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    public void setMinimumScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    public void setMaximumScale(float maxScale) {
        this.maxScale = maxScale;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Width is 0 until the first layout, so this is where the fit first takes effect; a resize
        // also drops any zoom the user had.
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without zooming or an image, the plain ImageView handling, such as clicks, applies.
        if (!zoomable || getDrawable() == null) return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // Taps and drags are not detected while a pinch is running, so two-finger movement is not
        // also treated as a pan.
        if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
        return true;
    }

    private float getScale() {
        float[] values = new float[9];
        zoom.getValues(values);
        // Zoom only ever gets uniform postScale calls and translations, so its X scale is the zoom
        // level.
        return values[Matrix.MSCALE_X];
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // Divides by the current level because postScale multiplies: at 1.5, asking for 4 clamps
        // to 3 and scales by 2.
        float factor = Math.max(minScale, Math.min(maxScale, scale)) / getScale();
        zoom.postScale(factor, factor, focusX, focusY);
        apply();
    }

    /** Fits the drawable into the view (fit-center) at zoom 1. */
    private void resetZoom() {
        // setImageDrawable runs from ImageView's constructor, before the fields are set.
        if (zoom == null) return;
        Drawable d = getDrawable();
        base.reset();
        zoom.reset();
        // With no intrinsic size or before layout, base stays identity and the drawable is shown
        // at its own pixel size.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0) {
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /** Keeps the image centred when smaller than the view and edge to edge when larger, then shows it. */
    private void apply() {
        Matrix matrix = new Matrix(base);
        // postConcat puts zoom after base, so zoom's scale focus and translation are in view
        // coordinates.
        matrix.postConcat(zoom);
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
            float dx = offset(rect.left, rect.right, getWidth());
            float dy = offset(rect.top, rect.bottom, getHeight());
            // The correction is added to zoom as well, so the next gesture starts from the
            // corrected position.
            zoom.postTranslate(dx, dy);
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
    }

    private static float offset(float start, float end, int size) {
        // Shift along one axis, for a view size of 100: an image from 10 to 60 is centred with
        // (100 - 50) / 2 - 10 = 15; one from 20 to 220 moves by -20 to close the gap at the start;
        // one from -150 to 50 moves by 50 to reach the far edge.
        if (end - start <= size) return (size - (end - start)) / 2f - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
