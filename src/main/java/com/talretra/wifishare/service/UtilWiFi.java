/*
 * Connects an Activity to the ServiceWiFi background service and to system Wi-Fi broadcasts, and
 * forwards what happens to a Delegate. startConnectionService binds the service and registers two
 * receivers: one for system network and supplicant changes, and one on DalvoRoBroadcastManager for
 * ServiceWiFi.ACTION_CONNECT_STATE. stopConnectionService undoes all three. The query and socket
 * methods call the bound wiFiService proxy, which exists only after onServiceConnected has run and
 * the delegate's onStartService has fired, so callers should wait for that callback. Until then,
 * or when a remote call throws, the methods return -1, null or false instead of propagating the
 * error.
 */
package com.talretra.wifishare.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.Formatter;

import com.talretra.wifishare.common.Constants;
import com.dalvoro.common.Mylog;
import com.dalvoro.util.DalvoRoBroadcastManager;

import java.util.List;

/**
 * 启动WiFi服务
 */
public class UtilWiFi implements DalvoRoBroadcastManager.Receiver<Object> {
    public static final String TAG = "UtilWifiP2pManager";
    private Activity activity;
    private DalvoRoBroadcastManager broadcastManager;

    /**
     * Callbacks come from the broadcast receivers and the service connection; when delegate is
     * null every event is dropped.
     */
    public interface Delegate {
        /**
         * 服务连接成功回调
         */
        void onStartService();

        void onStopService();

        /**
         * 连接状态变化回调
         */
        void onConnectStatus(int connectStatus);

        void onConnectionChange(NetworkInfo networkInfo);

    }

    private Delegate delegate;

    /**
     * Null until onServiceConnected; neither a disconnect nor stopConnectionService clears it, so
     * after unbinding the getters still call the old proxy and rely on their catch blocks if that
     * fails.
     */
    private WiFiService wiFiService;

    /**
     * Guards start and stop so repeated calls neither register the receivers twice nor unregister
     * them twice, which Android rejects with an IllegalArgumentException.
     */
    private boolean isStartedService;

    private WifiManager wifiManager;
    private String connectedIPAddress;
    private WifiServiceConnection serviceConnection;
    private WiFiServerBroadcastReceiver wifiServerReceiver;
    /**
     * Three actions are registered, but onReceive forwards only NETWORK_STATE_CHANGED_ACTION; the
     * two supplicant actions are only logged.
     */
    private IntentFilter wifiServerReceiverIntentFilter;

    public UtilWiFi(Activity activity, Delegate delegate) {
        this.activity = activity;
        this.delegate = delegate;

        broadcastManager = DalvoRoBroadcastManager.getInstance(activity);

        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiServerReceiver = new WiFiServerBroadcastReceiver(wifiManager);

        wifiServerReceiverIntentFilter = new IntentFilter();

        wifiServerReceiverIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiServerReceiverIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        wifiServerReceiverIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
    }

    /**
     * 启动WIFI连接服务,即连接后台服务
     */
    public void startConnectionService() {
        if (!isStartedService) {
            serviceConnection = new WifiServiceConnection();
            Intent intent = new Intent(activity, ServiceWiFi.class);
            // Binding goes through the application context, so unbindService in
            // stopConnectionService must use that same context, while the broadcast receiver is
            // registered on the activity itself.
            activity.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            activity.registerReceiver(wifiServerReceiver, wifiServerReceiverIntentFilter);
            broadcastManager.registerReceiver(this, ServiceWiFi.ACTION_CONNECT_STATE);
            // The flag is set only after all three registrations, so stopConnectionService can
            // undo all of them.
            isStartedService = true;
        }
    }

    /**
     * 关闭WIFI连接服务
     */
    public void stopConnectionService() {
        if (isStartedService) {
            isStartedService = false;

            broadcastManager.unregisterReceiver(this);
            activity.unregisterReceiver(wifiServerReceiver);
            // Unbinding does not invoke onServiceDisconnected, which runs only if the service's
            // process dies, so serviceConnected stays true.
            activity.getApplicationContext().unbindService(serviceConnection);
        }
    }

    /**
     * 获取连接类型
     *
     * @return 连接类型，服务未连接或出错时返回-1
     */
    public int getType() {
        // -1 covers both cases: the service is not yet bound, or the remote call threw.
        if (wiFiService == null) {
            return -1;
        } else {
            try {
                return wiFiService.getType();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }
    }

    /**
     * 获取连接状态
     *
     * @return 连接状态，服务未连接或出错时返回-1
     */
    public int getConnectStatus() {
        if (wiFiService == null) {
            return -1;
        } else {
            try {
                return wiFiService.getConnectStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }
    }

    /**
     * Returns true unless the service reports PORT_ERROR; if the service is not bound yet, the
     * NullPointerException from the null wiFiService lands in the Exception catch and yields
     * false.
     */
    public boolean startSocketAccept() {
        try {
            if (wiFiService.startSocketAcceptPort() != ServiceWiFi.PORT_ERROR) {
                return true;
            } else {
                return false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean startSocketConnect(String ip, int port) {
        try {
            // The result is discarded; a RemoteException here aborts before connecting and returns
            // false.
            wiFiService.getConnectStatus();
            wiFiService.startSocketConnect(ip, port);
            // True only means the remote call returned without throwing, not that a socket
            // connection was established.
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * StartSocketAccept有效，可用于发送服务端口号
     */
    public String getSocketAcceptPort() {
        if (wiFiService == null) {
            return null;
        } else {
            try {
                // Only a non-client type reports a port: TYPE_CLIENT gives null, any other type
                // gives the port number as text.
                if (wiFiService.getType() == Constants.TYPE_CLIENT) {
                    return null;
                } else {
                    return String.valueOf(wiFiService.getSocketAcceptPort());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public String getSocketAcceptIP() {
        if (wiFiService == null) {
            return null;
        } else {
            try {
                if (wiFiService.getType() == Constants.TYPE_CLIENT) {
                    return null;
                } else {
                    // Only the first address is used; an empty list throws
                    // IndexOutOfBoundsException, which is caught, so the result is null.
                    List<String> list = wiFiService.getSocketAcceptIP();
                    if (list == null) {
                        return null;
                    } else {
                        return list.get(0);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    class WifiServiceConnection implements ServiceConnection {

        boolean serviceConnected;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Mylog.info(TAG, "UtilWifiManager 服务连接成功");
            // The proxy is stored before the delegate is told, so onStartService handlers can call
            // the getters at once.
            wiFiService = WiFiService.Stub.asInterface(service);
            serviceConnected = true;
            if (delegate != null) {
                delegate.onStartService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Mylog.info(TAG, "UtilWifiManager 服务连接断开");
            serviceConnected = false;
        }

    }

    /**
     * 获取WiFi本地IP地址
     */
    public String getCurrentIpAddress() {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns null when Wi-Fi is not connected.
        if (networkInfo.isConnected()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return Formatter.formatIpAddress(ipAddress);
        }
        return null;
    }

    class WiFiServerBroadcastReceiver extends BroadcastReceiver {

        public WiFiServerBroadcastReceiver(WifiManager wifiManager) {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Mylog.info(action);
            // Actions other than NETWORK_STATE_CHANGED_ACTION fall through the switch and are
            // ignored.
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION://wifi连接上与否
                    NetworkInfo networkInfo = intent
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                    if (delegate != null) {
                        delegate.onConnectionChange(networkInfo);
                    }
                    break;
            }
        }
    }

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object object) {
        String action = intent.getAction();
        switch (action) {
            case ServiceWiFi.ACTION_CONNECT_STATE:
                if (delegate != null) {
                    // Falls back to WiFiPort.STATE_NONE when the broadcast has no "connect.state"
                    // extra.
                    delegate.onConnectStatus(intent.getIntExtra("connect.state", WiFiPort.STATE_NONE));
                }
                break;
        }
    }
}
