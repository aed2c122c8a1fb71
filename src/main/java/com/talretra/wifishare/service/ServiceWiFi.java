/*
 * Runs a bound, sticky Android service that exposes a WiFiPort socket through an AIDL stub, acting
 * either as a server that accepts connections or as a client that dials a host. The stub creates
 * the WiFiPort on first use, records the role in serviceType and, for a client, remembers the host
 * and port. WiFiPort reports back through mHandler, which turns state changes, received files and
 * messages into broadcasts and polls the transfer byte counters once a second. A Wi-Fi
 * network-state receiver stops accepting when the network drops and, once it is back, restarts
 * accept or connect for the recorded role if the port is idle. A partial wake lock is held from
 * onCreate until onDestroy.
 */
package com.talretra.wifishare.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;

import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.common.FileAccess;
import com.talretra.wifishare.util.UtilFileAccess;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.dalvoro.common.Mylog;
import com.dalvoro.util.DalvoRoBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * AIDL服务的提供方
 */
public class ServiceWiFi extends Service {
    public static final String TAG = "ServiceWiFi";

    //端口打开失败
    public static final int PORT_ERROR = -1;

    public static final String ACTION_OPEN = "action.port.open.wifi";
    public static final String ACTION_CLOSE = "action.port.close.wifi";
    public static final String ACTION_CONNECT_STATE = "action.connect.state.wifi";
    public static final String ACTION_VALUE = "action.read.value.wifi";

    /**
     * Sends every event this service produces: connection state, speed ticks, new and finished
     * received files, and incoming messages.
     */
    private DalvoRoBroadcastManager broadcastManager;

    private SharedPreferences preferences;
    private PowerManager.WakeLock wakeLock;
    private WiFiPort wiFiPort;

    /**
     * Host and port of the last client connect call, kept so the network receiver can dial them
     * again after Wi-Fi comes back.
     */
    private String connectIP;
    private int connectPort;

    //返回service类型
    private int serviceType = -1;

    /**
     * Store of FileAccess records, keyed by the file-scheme URI built from a file's absolute path.
     */
    private UtilFileAccess utilFileAccess;

    /**
     * Built with the looper of the thread that constructs the service, so WiFiPort callbacks and
     * the speed tick are all handled on that thread; returning true marks every message as
     * handled, including any with no matching case.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                case WiFiPort.MESSAGE_STATE_CHANGE:
                    bundle = new Bundle();
                    // The new state arrives in the "status" extra; a value outside the four cases
                    // below leaves the bundle empty, and it is still broadcast.
                    int state = msg.getData().getInt("status");
                    switch (state) {
                        case WiFiPort.STATE_NONE:
                            Mylog.info("断开链接");
                            bundle.putInt("connect.state", WiFiPort.STATE_NONE);
                            break;
                        case WiFiPort.STATE_ACCEPTING:
                            Mylog.info("等待连接");
                            bundle.putInt("connect.state", WiFiPort.STATE_ACCEPTING);
                            break;
                        case WiFiPort.STATE_CONNECTING:
                            Mylog.info("正在链接...");
                            bundle.putInt("connect.state", WiFiPort.STATE_CONNECTING);
                            break;
                        case WiFiPort.STATE_CONNECTED:
                            Mylog.info("连接成功");
                            bundle.putInt("connect.state", WiFiPort.STATE_CONNECTED);
                            break;
                    }

                    // Receivers read the state from the "connect.state" key.
                    broadcastManager.sendBroadcast(ACTION_CONNECT_STATE, bundle);
                    break;

                //通知速度变化，每秒一次
                case WiFiPort.MESSAGE_SPEED:
                    // Speed is only reported while connected; e.g. 4000 bytes read and 1000
                    // written gives speed 5000 and type 1, while equal counts give type 0, so type
                    // marks whether reading outweighed writing.
                    if (wiFiPort != null && wiFiPort.getState() == WiFiPort.STATE_CONNECTED) {
                        long readBytes = wiFiPort.popHasReadBytes();
                        long writeBytes = wiFiPort.popHasWriteBytes();
                        bundle = new Bundle();
                        bundle.putLong("speed", readBytes + writeBytes);
                        bundle.putInt("type", readBytes > writeBytes ? 1 : 0);
                        broadcastManager.sendBroadcast(Constants.ACTION_TRANSLATE_SPEED, bundle);
                    }
                    // The tick reschedules itself whether or not a connection exists, so the
                    // one-second loop runs until onDestroy removes it.
                    mHandler.sendEmptyMessageDelayed(WiFiPort.MESSAGE_SPEED, 1000);
                    break;

                case WiFiPort.MESSAGE_RECEIVED_FILE_INFO:
                    // msg.obj is expected to be the received File; a null object ends handling
                    // without creating a record.
                    File file = (File) msg.obj;
                    if (file == null) {
                        return true;
                    }

                    // A new receive record starts as downloading, stamped with the current time,
                    // and its URI is the same file-scheme key the data-finished case looks up
                    // later.
                    FileAccess fileAccess = new FileAccess();
                    fileAccess.setDate(System.currentTimeMillis());
                    fileAccess.setPath(file.getAbsolutePath());
                    fileAccess.setStatus(FileAccess.STATUS_DOWNLOADING);
                    fileAccess.setType(FileAccess.TYPE_RECEIVE);
                    fileAccess.setUri(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()));
                    utilFileAccess.addNewFile(fileAccess);

                    // The record is read back after insertion so the broadcast carries it as
                    // stored rather than the unsaved object.
                    fileAccess = utilFileAccess.getFileAccess(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()));
                    broadcastManager.sendBroadcast(Constants.ACTION_FILE_RECEIVE_NEW, fileAccess);

                    break;

                case WiFiPort.MESSAGE_RECEIVED_FILE_DATA:
                    file = (File) msg.obj;
                    if (file == null) {
                        return true;
                    }

                    // The lookup key has to be built exactly as for MESSAGE_RECEIVED_FILE_INFO. If no
                    // record exists for the file, the finish step is skipped silently.
                    fileAccess = utilFileAccess.getFileAccess(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()));
                    if(fileAccess == null) {
                        return true;
                    }

                    // The finish step updates the stored record by its id before announcing the
                    // end of the transfer.
                    utilFileAccess.updateTransferFinish(fileAccess.getId(), FileAccess.STATUS_DOWNLOADED);
                    broadcastManager.sendBroadcast(Constants.ACTION_FILE_RECEIVE_END, fileAccess);

                    break;
                case WiFiPort.MESSAGE_RECEIVED:
                    // The message payload is forwarded unchanged.
                    broadcastManager.sendBroadcast(Constants.ACTION_NEW_MESSAGE, msg.obj);
                    break;
            }
            return true;
        }
    });

    /**
     * The file store and broadcaster are set up before the receiver is registered and the first
     * speed tick is queued one second later, since both paths use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Mylog.d(TAG, "Service onCreate");

        utilFileAccess = new UtilFileAccess(this);

        broadcastManager = DalvoRoBroadcastManager.getInstance(this);
        // Preferences file is named after TAG and private to the app.
        preferences = getApplicationContext().getSharedPreferences(TAG, MODE_PRIVATE);

        // Listens for Wi-Fi network state changes for the whole life of the service.
        registerReceiver(wifiConnectedReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        acquireWakeLock();
        mHandler.sendEmptyMessageDelayed(WiFiPort.MESSAGE_SPEED, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Mylog.info(TAG, "Service onBind");
        // Every client that binds receives the same stub instance, so all of them share one
        // WiFiPort and one role.
        return service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Mylog.info(TAG, "Service onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; nothing is
        // started here, because sockets open only through the stub.
        return START_STICKY;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        Mylog.info(TAG, "Service unbindService");
        super.unbindService(conn);
    }

    /**
     * Teardown order: close accept and connect through the stub, stop the network receiver,
     * release the wake lock, then drop queued speed ticks so the loop stops rescheduling;
     * RemoteException is caught only because the stub methods declare it.
     */
    @Override
    public void onDestroy() {
        //停止监听端口
        try {
            service.stopSocketAcceptPort();
            service.stopSocketConnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        unregisterReceiver(wifiConnectedReceiver);
        releaseWakeLock();
        super.onDestroy();
        mHandler.removeMessages(WiFiPort.MESSAGE_SPEED);
    }

    /**
     * Creates and acquires the lock once; a partial wake lock keeps the CPU running with the
     * screen off, and the lock is tagged with the runtime class's canonical name.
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
     * Releases only a lock that is held, then clears the field so a later acquire creates a fresh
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
        // Reports whether any running service has the same fully qualified class name as cls.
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
    private WiFiService.Stub service = new WiFiService.Stub() {
        // Sets the server role first; if a port is already accepting, connecting or connected, its
        // port is returned without restarting, otherwise startAccept runs and its result (a port,
        // or PORT_ERROR which is -1) is returned, with a MESSAGE_ACCEPT carrying the port posted
        // on success.
        @Override
        public int startSocketAcceptPort() throws RemoteException {
            serviceType = Constants.TYPE_SERVER;
            if (wiFiPort != null) {
                int state = wiFiPort.getState();
                if (state == WiFiPort.STATE_ACCEPTING || state == WiFiPort.STATE_CONNECTED || state == WiFiPort.STATE_CONNECTING) {
                    return wiFiPort.getConnectionPort();
                }
            } else {
                wiFiPort = new WiFiPort(mHandler);
            }

            int port = wiFiPort.startAccept();
            if (port != PORT_ERROR) {
                mHandler.sendMessage(mHandler.obtainMessage(WiFiPort.MESSAGE_ACCEPT, port));
            }
            return port;
        }

        @Override
        public void stopSocketAcceptPort() throws RemoteException {
            if (wiFiPort != null) {
                wiFiPort.closeAccept();
            }
        }

        // Sets the client role and stores host and port before dialing so the network receiver can
        // redial them; an existing WiFiPort is reused rather than replaced.
        @Override
        public void startSocketConnect(String host, int port) throws RemoteException {
            serviceType = Constants.TYPE_CLIENT;
            if (wiFiPort != null) {
                wiFiPort.getState();
            } else {
                wiFiPort = new WiFiPort(mHandler);
            }
            connectIP = host;
            connectPort = port;
            wiFiPort.startConnect(host, port);
        }

        @Override
        public void stopSocketConnect() throws RemoteException {
            if (wiFiPort != null) {
                wiFiPort.closeConnect();
            }
        }

        // PORT_ERROR until a WiFiPort has been created.
        @Override
        public int getSocketAcceptPort() throws RemoteException {
            if (wiFiPort == null)
                return PORT_ERROR;
            return wiFiPort.getConnectionPort();
        }

        @Override
        public List<String> getSocketAcceptIP() throws RemoteException {
            // Returns null, not an empty list, before any WiFiPort exists.
            if (wiFiPort == null) {
                return null;
            }
            return wiFiPort.getAcceptConnectedIP();
        }

        @Override
        public int getConnectStatus() throws RemoteException {
            // With no WiFiPort yet, the connection is reported as STATE_NONE.
            if (wiFiPort == null) {
                return WiFiPort.STATE_NONE;
            }

            return wiFiPort.getState();
        }

        @Override
        public int getType() throws RemoteException {
            // Stays -1 until a start call sets the role; the stop calls do not reset it.
            return serviceType;
        }

        // Returns false without sending when there is no port or it is not connected; an
        // IOException is rethrown as a RemoteException carrying its message so the caller sees the
        // failure.
        @Override
        public boolean sendData(byte[] data) throws RemoteException {
            if (wiFiPort == null) {
                return false;
            }

            if (wiFiPort.getState() != WiFiPort.STATE_CONNECTED) {
                return false;
            }

            try {
                return wiFiPort.sendData(data);
            } catch (IOException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        }

        // Same guards as sendData; the path is passed to WiFiPort.sendFile with a null second
        // argument, and any exception is converted to a RemoteException.
        @Override
        public boolean sendFile(int fileId, String path) throws RemoteException {
            Mylog.info("send file:" + path);

            if (wiFiPort == null) {
                return false;
            }

            if (wiFiPort.getState() != WiFiPort.STATE_CONNECTED) {
                return false;
            }

            try {
                return wiFiPort.sendFile(path, null);
            } catch (Exception e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        }

        @Override
        public boolean isTranslateFile() throws RemoteException {
            if (wiFiPort == null) {
                return false;
            }

            // Reports whether WiFiPort is currently receiving file data, and false when no port
            // exists.
            return wiFiPort.isReceivingFileData();
        }
    };

    /**
     * Keeps the socket in step with the Wi-Fi network: a lost network stops accepting, and a
     * regained one restarts the recorded role.
     */
    private BroadcastReceiver wifiConnectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (service == null) {
                    return;
                }

                if (netInfo == null) {
                    return;
                }

                // Only the accepting side is stopped when the network is down; stopSocketConnect
                // is not called here.
                if (!netInfo.isConnected()) {
                    try {
                        //断开连接，停止监听
                        service.stopSocketAcceptPort();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    return;
                }

                // A restart happens only when the port is idle (STATE_NONE); e.g. a client that
                // was connected to a host on port 8000 and has dropped to STATE_NONE redials that
                // host and port, while serviceType -1 matches neither case and does nothing.
                switch (serviceType) {
                    case Constants.TYPE_SERVER:
                        if (wiFiPort.getState() == WiFiPort.STATE_NONE) {
                            wiFiPort.startAccept();
                        }
                        break;
                    case Constants.TYPE_CLIENT:
                        if (wiFiPort.getState() == WiFiPort.STATE_NONE) {
                            wiFiPort.startConnect(connectIP, connectPort);
                        }
                        break;
                }
            }
        }
    };
}
