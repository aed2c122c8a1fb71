package com.dalvoro.util;

import android.graphics.Color;

/**
 * Colour string parsing ("#RRGGBB" / "#AARRGGBB").
 */
public class UtilColor {

    public static int parse(String color) {
        return Color.parseColor(color);
    }
}
