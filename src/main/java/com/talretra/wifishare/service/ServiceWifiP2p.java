/*
 * Runs a bound, sticky Android service that hands every binding client the same WifiP2pService
 * AIDL stub and holds a partial wake lock from onCreate until onDestroy. As written, the stub's
 * openP2pPort and getConnectStatus return 0 and closeP2pPort does nothing, and mHandler consumes
 * every message without acting on it.
 */
package com.talretra.wifishare.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;

import com.dalvoro.common.Mylog;

import java.util.ArrayList;
import java.util.List;

/**
 * AIDL服务的提供方
 */
public class ServiceWifiP2p extends Service {
    public static final String TAG = "ServiceWifiP2p";

    public static final String ACTION_OPEN = "action.port.open.wifip2p";
    public static final String ACTION_CLOSE = "action.port.close.wifip2p";
    public static final String ACTION_CONNECT_STATE = "action.connect.state.wifip2p";
    public static final String ACTION_VALUE = "action.read.value.wifip2p";

    private SharedPreferences preferences;
    private PowerManager.WakeLock wakeLock;

    /**
     * Returns true for every message, so each one counts as handled; the cacheData list is
     * allocated with room for 512 entries and not read here.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        private List<Byte> cacheData = new ArrayList<>(512);

        @Override
        public boolean handleMessage(Message msg) {

            return true;
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        Mylog.d(TAG, "Service onCreate");
        // Opens the private preferences file named "UtilXK3190" rather than one named after TAG.
        preferences = getApplicationContext().getSharedPreferences("UtilXK3190", MODE_PRIVATE);
        acquireWakeLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Mylog.info(TAG, "Service onBind");
        // Every client that binds receives the same stub instance.
        return service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Mylog.info(TAG, "Service onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        Mylog.info(TAG, "Service unbindService");
        super.unbindService(conn);
    }

    @Override
    public void onDestroy() {
        // Releases the wake lock before the superclass teardown.
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Creates and acquires the lock only once; a partial wake lock keeps the CPU running with the
     * screen off.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, super.getClass().getCanonicalName());
            if (wakeLock != null) {
                Mylog.info(TAG, "-wakeLock-", "wakelock acquireWakeLock");
                wakeLock.acquire();
            }
        }
    }

    /**
     * Releases only a lock that is held, then clears the field so a later acquire creates a new
     * one.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            Mylog.info(TAG, "-releaseWakeLock-", "wakelock releaseWakeLock");
            wakeLock.release();
            wakeLock = null;
        }
    }

    /*
     * 判断服务是否开启
     *
     */
    private boolean isServiceRunning(Class<?> cls) {
        // Matches cls's fully qualified name against every running service reported by
        // ActivityManager.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /*
     *构建AIDLService中的对象
     */
    WifiP2pService.Stub service = new WifiP2pService.Stub() {
        // Returns 0 whatever ip is passed.
        @Override
        public int openP2pPort(String ip) throws RemoteException {

            return 0;
        }

        @Override
        public void closeP2pPort(String ip) throws RemoteException {

        }

        @Override
        public int getConnectStatus(String ip) throws RemoteException {

            return 0;
        }
    };

    /**
     * Always returns false.
     */
    public boolean isConnectDerive() {
        return false;
    }

}
