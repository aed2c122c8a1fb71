// Stand-in for SwiFTP (be.ppareit.swiftp, GPL, not served by any registry): FTP server settings kept in SharedPreferences.
package be.ppareit.swiftp;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public final class FsSettings {
    private FsSettings() {
    }

    /** The app calls these statics without a Context, and its settings dialog may read them before FsService or the receiver ran. */
    static Context appContext() {
        return AppGlobals.getInitialApplication();
    }

    private static SharedPreferences prefs() {
        return appContext().getSharedPreferences("swiftp", Context.MODE_PRIVATE);
    }

    public static int getPortNumber() {
        return prefs().getInt("port", 2121);
    }

    public static void setPortNumber(String port) {
        prefs().edit().putInt("port", Integer.parseInt(port)).apply();
    }

    public static String getUserName() {
        return prefs().getString("user", "ftp");
    }

    public static void setUserName(String user) {
        prefs().edit().putString("user", user).apply();
    }

    public static String getPassWord() {
        return prefs().getString("password", "ftp");
    }

    public static void setPassWord(String password) {
        prefs().edit().putString("password", password).apply();
    }

    public static boolean allowAnoymous() {
        return prefs().getBoolean("anonymous", false);
    }

    public static void setAllowAnoymous(boolean allow) {
        prefs().edit().putBoolean("anonymous", allow).apply();
    }

    public static String getChrootDirAsString() {
        return prefs().getString("chroot", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static File getChrootDir() {
        return new File(getChrootDirAsString());
    }

    public static void setChrootDir(String dir) {
        prefs().edit().putString("chroot", dir).apply();
    }
}
