/*
 * Reads facts about this app's own package from PackageManager: its version name and code as
 * strings, and the SHA-1 of its first signing certificate. It also returns the primary external
 * storage directory. packageInfo is the shared lookup; it returns null when the package is not
 * found, and each getter then falls back to "".
 */
package com.dalvoro.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;

/**
 * App version and signature of this package, and the external storage folder.
 */
public class UtilEnvironment {

    private final Context context;

    public UtilEnvironment(Context context) {
        this.context = context;
    }

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    private PackageInfo packageInfo(int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getCurrentVersionName() {
        PackageInfo info = packageInfo(0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public String getCurrentVersionCode() {
        PackageInfo info = packageInfo(0);
        // The int versionCode is returned as decimal text, e.g. 12 becomes "12".
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    /* 签名证书的 SHA1 (大写十六进制), 无签名时返回 "" */
    public String getAPKSignatureSHA1() {
        PackageInfo info = packageInfo(PackageManager.GET_SIGNATURES);
        Signature[] signatures = info == null ? null : info.signatures;
        if (signatures == null || signatures.length == 0) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            // Only the first signature is hashed; each digest byte becomes two uppercase hex
            // digits, e.g. 0x0A gives "0A", so the result is 40 characters long.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure here also yields "", the same result as an unsigned package.
            return "";
        }
    }
}
