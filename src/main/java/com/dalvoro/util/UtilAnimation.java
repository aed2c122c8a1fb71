/*
 * Slides a view vertically by its own height over 300 ms, either down into place from above or up
 * out of its place, and reports the animation events to the given listener.
 * SimpleAnimationListener gives empty callbacks, so callers override only the ones they need.
 */
package com.dalvoro.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide-in / slide-out animations of a view along its own height.
 */
public class UtilAnimation {

    /* 从上方滑入 */
    public void startPushDownShow(View view, Animation.AnimationListener listener) {
        start(view, -1f, 0f, listener);
    }

    /* 向上滑出 */
    public void startPushUpHide(View view, Animation.AnimationListener listener) {
        start(view, 0f, -1f, listener);
    }

    private void start(View view, float fromY, float toY, Animation.AnimationListener listener) {
        // Offsets are fractions of the view's own height: -1f is one full height above its
        // laid-out position, and 0f is the laid-out position itself; X stays fixed.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        // Fill-after is not set, so after startPushUpHide the view is drawn back in place unless
        // the listener hides it in onAnimationEnd.
        animation.setDuration(300);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    public static class SimpleAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
