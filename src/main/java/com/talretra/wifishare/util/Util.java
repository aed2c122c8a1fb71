/*
 * Static helpers: dp and px conversion based on a density cached by the caller, Android density
 * buckets, file classification by extension and the matching icon, in-app broadcasts, app label
 * lookup, IPv4 formatting and removal of empty files from the receive folder. Every file type
 * check goes through getExtension, which takes the text after the last slash, then the part after
 * its last dot, lower-cased.
 */
package com.talretra.wifishare.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dalvoro.util.UtilEnvironment;
import com.talretra.wifishare.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers: screen metrics, file types and icons, broadcasts, IP formatting.
 */
public class Util {

    /**
     * Ordered from lowest to highest density; getScreenDensity picks the first bucket whose upper
     * bound is not exceeded.
     */
    public enum ScreenDensity {LDPI, MDPI, HDPI, XHDPI, XXHDPI, XXXHDPI}

    /**
     * Entries are lower case because getExtension lower-cases, so "PHOTO.JPG" counts as an image.
     */
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "webm", "m4v");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "aac", "m4a", "ogg", "flac", "amr", "wma", "mid");
    private static final List<String> WEB = Arrays.asList("html", "htm", "xhtml", "txt", "xml", "log");

    /** Screen width in px and density; set by BaseActivity.onCreate. */
    public static int widthPixels;
    /**
     * Starts at 1, so dpToPx returns dp unchanged until a real density has been stored.
     */
    public static float density = 1f;

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 48 dp at density 2.75 is 132 px.
        return Math.round(dp * density);
    }

    public static float pxToDp(Context context, int px) {
        // Reads the density from the context instead of the cached field, so it works before the
        // field is set.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static ScreenDensity getScreenDensity() {
        // Example: 1.3 gives HDPI, 2.625 gives XXHDPI, and anything above 3 gives XXXHDPI.
        if (density <= 0.75f) return ScreenDensity.LDPI;
        if (density <= 1f) return ScreenDensity.MDPI;
        if (density <= 1.5f) return ScreenDensity.HDPI;
        if (density <= 2f) return ScreenDensity.XHDPI;
        if (density <= 3f) return ScreenDensity.XXHDPI;
        return ScreenDensity.XXXHDPI;
    }

    public static boolean isEmptyOrNull(String s) {
        // A string of spaces is not empty here.
        return s == null || s.isEmpty();
    }

    /** Sends the broadcast to this app's own receivers (implicit broadcasts miss manifest receivers on API 26+). */
    public static void sendBroadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static boolean isImage(File file) {
        return isImage(file.getName());
    }

    public static boolean isImage(String path) {
        return IMAGE.contains(getExtension(path));
    }

    public static boolean isVideo(File file) {
        return isVideo(file.getName());
    }

    public static boolean isVideo(String path) {
        return VIDEO.contains(getExtension(path));
    }

    public static boolean isAudio(File file) {
        return AUDIO.contains(getExtension(file.getName()));
    }

    public static boolean isWebContent(File file) {
        return WEB.contains(getExtension(file.getName()));
    }

    public static boolean isAPK(File file) {
        return "apk".equals(getExtension(file.getName()));
    }

    /** Lower-case extension without the dot, "" when there is none. */
    public static String getExtension(String name) {
        String fileName = getFileName(name);
        // Only the last dot counts: "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "name."
        // gives "".
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static String getFileName(String path) {
        // Without a slash the whole string is returned; a path ending in a slash gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static int getFileExtensionImage(String path) {
        return getFileExtensionImage(new File(path));
    }

    public static int getFileExtensionImage(File file) {
        // Order matters: a directory gets the folder icon whatever its name, and a path that does
        // not exist falls through to the extension checks.
        if (file.isDirectory()) return R.drawable.folder;
        if (isAPK(file)) return R.drawable.file_ic_session_apk;
        if (isImage(file)) return R.drawable.file_ic_session_image;
        if (isVideo(file)) return R.drawable.file_ic_session_video;
        if (isAudio(file)) return R.drawable.file_ic_session_audio;
        if (isWebContent(file)) return R.drawable.file_ic_session_web;
        return R.drawable.file_ic_session_unknown;
    }

    public static String getAppNameByPackageName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An app that is not installed shows its package name instead of a label.
            return packageName;
        }
    }

    /** Like android.text.format.Formatter.formatIpAddress: the int holds the address low byte first. */
    public static String formatIpAddress(int ip) {
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >>> 24);
    }

    /**
     * Receiving writes straight to the final name, so nothing marks a partial file; this removes the
     * empty files left in the receive folder by transfers that never got their data.
     */
    public static void cleanDownloadFile() {
        File[] files = new File(UtilEnvironment.getExternalStorageDirectory(), "com.talretra.wirelessShare").listFiles();
        // listFiles returns null when the folder is missing or not a directory.
        if (files == null) return;
        for (File file : files) {
            // Only zero-length regular files are removed; subfolders and files with data are left
            // alone.
            if (file.isFile() && file.length() == 0) {
                file.delete();
            }
        }
    }
}
