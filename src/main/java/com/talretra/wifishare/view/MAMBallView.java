/*
 * Draws a loading-style animation: a row of circles with one small circle that slides left and
 * right across them. As the moving circle comes near a fixed circle, that circle swells and a
 * curved "metaball" neck joins the two. A repeating, reversing MoveAnimation writes its progress
 * into mInterpolatedTime and invalidates the view; onDraw reads that value to place circle 0 and
 * then calls metaball once for each fixed circle. The paint alternates between the two colours set
 * by setColor each time the motion reverses, and the animation starts or stops as the view's
 * visibility changes.
 */
package com.talretra.wifishare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.talretra.wifishare.util.Util;

import java.util.ArrayList;

public class MAMBallView extends View {
    private Paint paint;
    private Circle circle;
    private ArrayList<Circle> circlePaths;
    /**
     * Upper bound for the Bezier handle length, relative to the circle radii, used when shaping
     * the neck.
     */
    private float handle_len_rate = 2f;
    private float radius = 30f;
    /**
     * Replaced in init by the number of circles that fit in 60% of the screen width.
     */
    private int ITEM_COUNT = 5;
    /**
     * Horizontal gap in pixels between neighbouring circles.
     */
    private final int ITEM_DIVIDER = 60;
    private MoveAnimation moveAnimation;
    /**
     * Latest animation progress from 0 to 1, written by MoveAnimation and read by onDraw.
     */
    private float mInterpolatedTime;
    /**
     * Distance in pixels that circle 0 covers at full progress; equals the measured width.
     */
    private float maxLength;
    private int color1;
    private int color2;
    /**
     * Maximum extra growth of a fixed circle (60% when the centres meet); onDraw also passes it to
     * metaball as v.
     */
    private final float SCALE_RATE = 0.6f;

    public MAMBallView(Context context) {
        super(context);
        paint = new Paint();
        circlePaths = new ArrayList<>();
        init();
    }

    public MAMBallView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        circlePaths = new ArrayList<>();
        init();
    }

    public MAMBallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        circlePaths = new ArrayList<>();
        init();
    }

    public void setPaintMode(int mode) {
        // Mode 0 draws outlines only; any other value fills the shapes.
        paint.setStyle(mode == 0 ? Paint.Style.STROKE : Paint.Style.FILL);
        invalidate();
    }

    private void init() {
        // Radius depends on screen density; a density matching none of the cases keeps the 30f
        // default.
        switch (Util.getScreenDensity()) {
            case LDPI:
                radius = 5f;
                break;
            case MDPI:
                radius = 8f;
                break;
            case HDPI:
                radius = 12f;
                break;
            case XHDPI:
                radius = 15f;
                break;
            case XXHDPI:
                radius = 25f;
                break;
            case XXXHDPI:
                radius = 40f;
                break;
        }
        // Example: widthPixels 1080 at XXHDPI with radius 25 gives 648 / (50 + 60) = 5.89,
        // truncated to 5 circles.
        ITEM_COUNT = (int) ((int) (Util.widthPixels * 0.6) / (2 * radius + ITEM_DIVIDER));

        paint.setColor(0xff4db9ff);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        Circle circle;
        circle = new Circle();
        // Circle 0 is the moving circle, three quarters of the normal radius; its x is overwritten
        // on every draw. y = radius*1.6 centres it in the measured height.
        circle.center = new float[]{radius + ITEM_DIVIDER, radius * 1.6f};
        circle.radius = radius / 4 * 3;
        circlePaths.add(circle);
        // Circle 0 is added before this loop, so the list is never empty even when ITEM_COUNT is
        // below 2.
        for (int i = 1; i < ITEM_COUNT; i++) {
            circle = new Circle();
            // With radius 25, the fixed circles sit at x = 110, 220, 330 and 440.
            circle.center = new float[]{i * (2 * radius + ITEM_DIVIDER), radius * 1.6f};
            circle.radius = radius;
            circlePaths.add(circle);
        }
        // For the example above: 110 * 5 = 550 pixels.
        maxLength = (2 * radius + ITEM_DIVIDER) * ITEM_COUNT;
    }

    public void setColor(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
        // Applied right away so that onAnimationRepeat, which compares the current paint colour
        // with color1, alternates between the two colours.
        paint.setColor(color1);
    }

    private float[] getVector(float rad, float length) {
        // Converts a polar angle in radians and a length into an x/y offset.
        return new float[]{(float) (length * Math.cos(rad)), (float) (length * Math.sin(rad))};
    }

    /**
     * With onDraw passing (i, 0), big2 is fixed circle i and big1 is moving circle 0. Only big2 is
     * drawn here.
     */
    private void metaball(Canvas canvas, int big2Index, int big1Index, float v, float handle_len_rate, float maxDistance) {
        Circle big1Circle = circlePaths.get(big1Index);
        Circle big2Circle = circlePaths.get(big2Index);

        RectF big1 = new RectF();
        big1.left = big1Circle.center[0] - big1Circle.radius;
        big1.top = big1Circle.center[1] - big1Circle.radius;
        big1.right = big1.left + big1Circle.radius * 2;
        big1.bottom = big1.top + big1Circle.radius * 2;
        RectF big2 = new RectF();
        big2.left = big2Circle.center[0] - big2Circle.radius;
        big2.top = big2Circle.center[1] - big2Circle.radius;
        big2.right = big2.left + big2Circle.radius * 2;
        big2.bottom = big2.top + big2Circle.radius * 2;
        float[] big1_center = new float[]{big1.centerX(), big1.centerY()};
        float[] big2_center = new float[]{big2.centerX(), big2.centerY()};
        // d is the centre distance; with maxDistance = radius*4 (100 for radius 25), only nearby
        // fixed circles react.
        float d = getDistance(big1_center, big2_center);
        float big1_radius = big1.width() / 2;
        float big2_radius = big2.width() / 2;
        float big2_scale = 1;
        // Far away, the fixed circle keeps its radius. Near it grows: d = 50 and maxDistance = 100
        // give scale (1 - 0.5) * 0.6 = 0.3, so a radius of 25 becomes 32.5.
        if (d > maxDistance) {
            canvas.drawCircle(big2.centerX(), big2.centerY(), big2Circle.radius, paint);
        } else {
            float scale = (1 - d / maxDistance) * SCALE_RATE;
            big2_scale += scale;
            big2_radius = big2_radius * big2_scale;
            canvas.drawCircle(big2.centerX(), big2.centerY(), big2_radius, paint);
        }
        float u1 = 0;
        float u2 = 0;
        // A zero radius would divide by zero in the acos terms below.
        if (big1_radius == 0 || big2_radius == 0) {
            return;
        }
        // The circle has already been drawn; no neck is drawn when the two circles are too far
        // apart.
        if (d > maxDistance) {
            return;
        }
        // When one circle lies inside the other there is no outer tangent, and acos((r1 - r2) / d)
        // would be out of range.
        if (d <= Math.abs(big1_radius - big2_radius)) {
            return;
        }
        // Only overlapping circles get non-zero u1 and u2: the half-angles of the shared chord,
        // from the law of cosines. Otherwise both stay 0.
        if (d < big1_radius + big2_radius) {
            u1 = (float) Math.acos((big1_radius * big1_radius + d * d - big2_radius * big2_radius) / (2 * big1_radius * d));
            u2 = (float) Math.acos((big2_radius * big2_radius + d * d - big1_radius * big1_radius) / (2 * big2_radius * d));
        }

        float[] pc = new float[]{big2_center[0] - big1_center[0], big2_center[1] - big1_center[1]};
        // a is the direction from the moving circle to the fixed one; b is the outer-tangent angle
        // measured from that direction.
        float a = (float) Math.atan2(pc[1], pc[0]);
        float b = (float) Math.acos((big1_radius - big2_radius) / d);
        // v blends each attachment angle between the overlap point (v = 0) and the tangent point
        // (v = 1); onDraw uses 0.6.
        float u1_big1 = a + u1 + (b - u1) * v;
        float u2_big1 = a - u1 - (b - u1) * v;
        float u1_big2 = (float) (a + Math.PI - u2 - (Math.PI - u2 - b) * v);
        float u2_big2 = (float) (a - Math.PI + u2 + (Math.PI - u2 - b) * v);
        // p1、p2 是 big1 圆上的连接点，p3、p4 是 big2 圆上的连接点
        float[] p1 = getVector(u1_big1, big1_radius);
        float[] p2 = getVector(u2_big1, big1_radius);
        float[] p3 = getVector(u1_big2, big2_radius);
        float[] p4 = getVector(u2_big2, big2_radius);

        float[] p1A = new float[]{big1_center[0] + p1[0], big1_center[1] + p1[1]}; // 第一组点 第一个点
        float[] p2A = new float[]{big1_center[0] + p2[0], big1_center[1] + p2[1]}; // 第一组点 第二个点
        float[] p1B = new float[]{big2_center[0] + p3[0], big2_center[1] + p3[1]}; // 第二组点 第一个点
        float[] p2B = new float[]{big2_center[0] + p4[0], big2_center[1] + p4[1]}; // 第二组点 第二个点


        float total_radius = big1_radius + big2_radius;
        // Handle length as a fraction of the radius: at most handle_len_rate*v (1.2 here), and no
        // longer than the gap between the attachment points relative to the summed radii.
        float max_spread = Math.min(handle_len_rate * v, getLength(new float[]{p1A[0] - p1B[0], p1A[1] - p1B[1]}) / total_radius);
        // Handles shrink further only when d is under one eighth of the summed radii, so nearly
        // concentric circles do not bulge.
        float maxSpreadScale = Math.min(1, 8 * d / total_radius);
        max_spread *= maxSpreadScale;
        float big1_spread = max_spread * big1_radius;
        float big2_spread = max_spread * big2_radius;

        // Each handle is perpendicular to its radius at the attachment point, so the curves leave
        // both circles smoothly.
        float[] spc1 = getVector(u1_big1 - (float) Math.PI / 2, big1_spread);
        float[] spc2 = getVector(u1_big2 + (float) Math.PI / 2, big2_spread);
        float[] spc3 = getVector(u2_big2 - (float) Math.PI / 2, big2_spread);
        float[] spc4 = getVector(u2_big1 + (float) Math.PI / 2, big1_spread);
        // Outline: curve from p1A to p1B, straight edge to p2B, curve back to p2A, then close;
        // filled, it forms the neck.
        Path path = new Path();
        path.moveTo(p1A[0], p1A[1]);
        path.cubicTo(p1A[0] + spc1[0], p1A[1] + spc1[1], p1B[0] + spc2[0], p1B[1] + spc2[1], p1B[0], p1B[1]);
        path.lineTo(p2B[0], p2B[1]);
        path.cubicTo(p2B[0] + spc3[0], p2B[1] + spc3[1], p2A[0] + spc4[0], p2A[1] + spc4[1], p2A[0], p2A[1]);
        path.lineTo(p1A[0], p1A[1]);
        path.close();
        canvas.drawPath(path, paint);
    }

    private float getLength(float[] vector) {
        return (float) Math.sqrt(vector[0] * vector[0] + vector[1] * vector[1]);
    }

    private float getDistance(float[] pos1, float[] pos2) {
        return (float) Math.sqrt((pos1[0] - pos2[0]) * (pos1[0] - pos2[0]) + (pos1[1] - pos2[1]) * (pos1[1] - pos2[1]));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = circlePaths.size();
        circle = circlePaths.get(0);
        // Only x moves: progress 0 to 1 slides circle 0 from 0 to maxLength, and the reverse
        // repeat brings it back.
        circle.center[0] = maxLength * mInterpolatedTime;
        RectF b0 = new RectF();
        b0.left = circle.center[0] - circle.radius;
        b0.top = circle.center[1] - circle.radius;
        b0.right = b0.left + circle.radius * 2;
        b0.bottom = b0.top + circle.radius * 2;
        // The moving circle is always drawn at its base radius; only the fixed circles are scaled
        // inside metaball.
        canvas.drawCircle(b0.centerX(), b0.centerY(), circle.radius, paint);
        for (int i = 1; i < size; i++) {
            metaball(canvas, i, 0, SCALE_RATE, handle_len_rate, radius * 4);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Desired size matches the layout in init: for radius 25, 5 circles give 550 by 80.
        // resolveSizeAndState then applies the parent's constraints.
        int width = (int) (ITEM_COUNT * (2 * radius + ITEM_DIVIDER));
        int height = (int) (2 * radius * 1.6f);
        setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, 0), resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    private void stopAnimation() {
        // Removing the animation stops further progress updates; postInvalidate redraws using the
        // last stored progress.
        clearAnimation();
        postInvalidate();
    }

    private void startAnimation() {
        // Clears any earlier animation first so that only one MoveAnimation drives
        // mInterpolatedTime.
        if (moveAnimation != null) {
            stopAnimation();
        }
        moveAnimation = new MoveAnimation();
        moveAnimation.setDuration(2500);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // -1 repeats forever, and REVERSE makes every other pass run from 1 back to 0, so the ball
        // goes back and forth over 2.5 seconds each way.
        moveAnimation.setRepeatCount(-1);
        moveAnimation.setRepeatMode(Animation.REVERSE);
        moveAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Called at each reversal, so the colour changes every time the ball turns around.
                if (paint.getColor() == color1) {
                    paint.setColor(color2);
                } else {
                    paint.setColor(color1);
                }
            }
        });
        startAnimation(moveAnimation);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hidden states stop the animation; any other visibility restarts it from a new
        // MoveAnimation.
        if (visibility == GONE || visibility == INVISIBLE) {
            stopAnimation();
        } else {
            startAnimation();
        }
    }

    /**
     * A mutable centre as {x, y} and a radius; onDraw changes circle 0's centre in place.
     */
    private class Circle {
        float[] center;
        float radius;
    }

    /**
     * Applies no transformation to the view; it only records progress and requests a redraw so
     * onDraw can move circle 0.
     */
    private class MoveAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            mInterpolatedTime = interpolatedTime;
            invalidate();
        }
    }
}
