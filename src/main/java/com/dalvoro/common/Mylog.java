package com.dalvoro.common;

import android.util.Log;

/** Log helper over android.util.Log; never throws, accepts nulls, never formats. */
public final class Mylog {

    private static final String TAG = "Mylog";

    private Mylog() {
    }

    /** With several arguments the first one is the tag; the rest are joined with spaces. */
    public static void info(Object... args) {
        try {
            if (args == null || args.length == 0) return;
            int start = args.length > 1 ? 1 : 0;
            StringBuilder msg = new StringBuilder();
            for (int i = start; i < args.length; i++) {
                if (i > start) msg.append(' ');
                msg.append(args[i]);
            }
            Log.i(start == 1 ? String.valueOf(args[0]) : TAG, msg.toString());
        } catch (Throwable ignored) {
        }
    }

    public static void d(String tag, String msg) {
        try {
            Log.d(String.valueOf(tag), String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void e(String tag, String msg) {
        try {
            Log.e(String.valueOf(tag), String.valueOf(msg));
        } catch (Throwable ignored) {
        }
    }

    public static void printStackTrace(Throwable t) {
        try {
            Log.e(TAG, String.valueOf(t), t);
        } catch (Throwable ignored) {
        }
    }
}
