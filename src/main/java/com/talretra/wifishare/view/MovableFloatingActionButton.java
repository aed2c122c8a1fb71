/*
 * Makes a RelativeLayout that the user can drag around inside its parent while it still acts as a
 * clickable button. The view handles its own touches: a down event records where the finger is,
 * move events reposition the view within the parent's bounds, and an up event decides between
 * click and drag by how far the finger travelled from the down point. Only a short movement counts
 * as a click and triggers performClick, so any OnClickListener still fires.
 */
package com.talretra.wifishare.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class MovableFloatingActionButton extends RelativeLayout implements View.OnTouchListener {
    /**
     * Offset from the finger's raw screen position to the view's x/y at touch-down, so the view
     * keeps its grip point while dragged.
     */
    private float dX, dY;
    private float downRawX, downRawY;
    /**
     * In pixels on each axis; travel below this on both axes counts as a click.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10;

    public MovableFloatingActionButton(Context context) {
        super(context);
        init();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // Example: view at x 200, finger at raw x 260 gives dX = -60; moving the finger to
                // 300 puts the view at 240.
                dX = v.getX() - downRawX;
                dY = v.getY() - downRawY;
                return true; // Consumed

            case MotionEvent.ACTION_MOVE:
                int viewWidth = v.getWidth();
                int viewHeight = v.getHeight();

                // Bounds come from the parent view, and its size is read again on every move.
                View viewParent = (View) v.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = viewParent.getHeight();

                float newX = event.getRawX() + dX;
                newX = Math.max(0, newX); // Don't allow the FAB past the left hand side of the screen
                newX = Math.min(parentWidth - viewWidth, newX); // Don't allow the FAB past the right hand side of the screen

                float newY = event.getRawY() + dY;
                newY = Math.max(0, newY); // Don't allow the FAB past the top of the screen
                newY = Math.min(parentHeight - viewHeight, newY); // Don't allow the FAB past the bottom of the screen

                // A zero-duration animation moves the view immediately to the clamped position.
                v.animate()
                        .x(newX)
                        .y(newY)
                        .setDuration(0)
                        .start();
                return true; // Consumed

            case MotionEvent.ACTION_UP:

                float upRawX = event.getRawX();
                float upRawY = event.getRawY();

                float upDX = upRawX - downRawX;
                float upDY = upRawY - downRawY;

                // Movement of 4 and 7 pixels is a click; 12 and 0 is a drag, because both axes
                // must stay under 10.
                if (Math.abs(upDX) < CLICK_DRAG_TOLERANCE && Math.abs(upDY) < CLICK_DRAG_TOLERANCE) { // A click
                    return performClick();
                } else { // A drag
                    return true; // Consumed
                }

            default:
                // Other actions, such as ACTION_CANCEL, fall through to the view's normal touch
                // handling.
                return super.onTouchEvent(event);
        }
    }
}
