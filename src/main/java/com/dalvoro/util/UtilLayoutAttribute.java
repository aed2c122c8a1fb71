/*
 * Reads raw attribute strings from a view's layout AttributeSet, in the android namespace or the
 * app's own, and turns them into booleans, ints, resource ids, pixel dimensions and drawables.
 * value first checks for a null AttributeSet and for the attribute's presence. Each typed getter
 * then reads again under the namespace that ns resolves, so both reads agree on where the
 * attribute lives. getDimension and getDrawableAttribute prefer a resource reference and fall back
 * to parsing a literal.
 */
package com.dalvoro.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads raw XML attributes by namespace and name; every getter gives its default when the
 * attribute (or the whole AttributeSet) is absent.
 */
public class UtilLayoutAttribute {

    private static final String NS_ANDROID = "http://schemas.android.com/apk/res/android";
    private static final String NS_AUTO = "http://schemas.android.com/apk/res-auto";
    /**
     * A number with an optional unit: "12dp" gives group 1 "12" and group 2 "dp", while "1.5"
     * leaves group 2 null.
     */
    private static final Pattern DIMENSION = Pattern.compile("(-?[0-9.]+)\\s*(px|dip|dp|sp|pt|in|mm)?");

    private final Context context;
    private final AttributeSet attrs;

    public UtilLayoutAttribute(Context context, AttributeSet attrs) {
        this.context = context;
        this.attrs = attrs;
    }

    public String getNSDalvoRo() {
        return NS_AUTO;
    }

    public String getNSAndroid() {
        return NS_ANDROID;
    }

    /* 自定义命名空间在编译后的布局里可能是 apk/res/<包名> 形式 */
    private String ns(String namespace, String name) {
        // The package-form namespace is tried only after the res-auto lookup finds nothing; if the
        // attribute is missing there too, value still returns null and callers use their default.
        if (NS_AUTO.equals(namespace) && attrs.getAttributeValue(namespace, name) == null) {
            return "http://schemas.android.com/apk/res/" + context.getPackageName();
        }
        return namespace;
    }

    private String value(String namespace, String name) {
        return attrs == null ? null : attrs.getAttributeValue(ns(namespace, name), name);
    }

    public boolean getBooleanAttribute(String namespace, String name, boolean def) {
        // A null attrs also gives null from value, so the default is returned without touching
        // attrs.
        return value(namespace, name) == null ? def : attrs.getAttributeBooleanValue(ns(namespace, name), name, def);
    }

    public int getIntegerAttribute(String namespace, String name, int def) {
        return value(namespace, name) == null ? def : attrs.getAttributeIntValue(ns(namespace, name), name, def);
    }

    public int getAttributeResourceValue(String namespace, String name, int def) {
        return value(namespace, name) == null ? def : attrs.getAttributeResourceValue(ns(namespace, name), name, def);
    }

    public float getDimension(String namespace, String name, float def) {
        String value = value(namespace, name);
        if (value == null) {
            return def;
        }
        // A reference such as @dimen/gap has a non-zero id, and Resources.getDimension already
        // returns pixels.
        int res = getAttributeResourceValue(namespace, name, 0);
        if (res != 0) {
            return context.getResources().getDimension(res);
        }
        Matcher m = DIMENSION.matcher(value.trim());
        if (!m.matches()) {
            return def;
        }
        // Text without a suffix counts as px. Examples: "10" gives 10f, and "8dp" at density 2.0
        // gives 16f.
        int unit = TypedValue.COMPLEX_UNIT_PX;
        String suffix = m.group(2) == null ? "px" : m.group(2);
        switch (suffix) {
            case "dip":
            case "dp":
                unit = TypedValue.COMPLEX_UNIT_DIP;
                break;
            case "sp":
                unit = TypedValue.COMPLEX_UNIT_SP;
                break;
            case "pt":
                unit = TypedValue.COMPLEX_UNIT_PT;
                break;
            case "in":
                unit = TypedValue.COMPLEX_UNIT_IN;
                break;
            case "mm":
                unit = TypedValue.COMPLEX_UNIT_MM;
                break;
        }
        return TypedValue.applyDimension(unit, Float.parseFloat(m.group(1)), context.getResources().getDisplayMetrics());
    }

    public Drawable getDrawableAttribute(String namespace, String name, Drawable def) {
        String value = value(namespace, name);
        if (value == null) {
            return def;
        }
        int res = getAttributeResourceValue(namespace, name, 0);
        if (res != 0) {
            // Context.getDrawable needs API level 21 or later.
            return context.getDrawable(res);
        }
        // A literal colour such as "#FF0000" becomes a ColorDrawable; any other literal text gives
        // the default.
        if (value.startsWith("#")) {
            return new ColorDrawable(Color.parseColor(value));
        }
        return def;
    }
}
