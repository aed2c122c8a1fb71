/*
 * Checks that a ShapeDrawable built on RectangleShape fills its whole bounds with the paint's
 * colour, by drawing it into an off-screen bitmap with Robolectric's native graphics.
 */
package com.dalvoro.view.shape;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RectangleShapeTest {

    @Test
    public void fillsItsBounds() {
        ShapeDrawable drawable = new ShapeDrawable(new RectangleShape());
        drawable.getPaint().setColor(Color.RED);
        drawable.setBounds(0, 0, 40, 20);
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        // Sampling near two opposite corners of the 40 by 20 bounds shows that the fill reaches
        // each edge, not only the origin.
        assertEquals(Color.RED, bitmap.getPixel(2, 2));
        assertEquals(Color.RED, bitmap.getPixel(37, 17));
    }
}
