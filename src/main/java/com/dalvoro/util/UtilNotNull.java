/*
 * Answers whether text has any character left after trim strips the ends, and whether a collection
 * holds an element; null fails both checks.
 */
package com.dalvoro.util;

import java.util.Collection;

/**
 * Null-or-empty checks.
 */
public class UtilNotNull {

    /* 非空且去掉空白后不为空 */
    public static boolean check(CharSequence text) {
        return text != null && text.toString().trim().length() > 0;
    }

    public static boolean check(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
