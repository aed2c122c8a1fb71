package com.dalvoro.util;

import android.os.SystemClock;

/**
 * Guard against rapid repeat clicks, shared by the whole process.
 */
public class UtilDateTime {

    private static final long CLICK_WINDOW = 600;
    private static long lastClickTime;

    /* 距上次有效点击不足 600ms 时返回 true */
    public static synchronized boolean isClickFast() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < CLICK_WINDOW) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
