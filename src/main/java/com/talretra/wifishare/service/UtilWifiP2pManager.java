/*
 * Wraps Wi-Fi Direct (P2P) for an Activity. The constructor opens a P2P channel on the main looper
 * and builds a receiver for four P2P broadcasts. That receiver forwards enable-state, connection
 * and this-device changes to a Delegate and records the latest enable state for
 * isWifiDirectEnable. Starting and stopping peer discovery are asynchronous; their results are
 * only logged. stopConnectionService unregisters the receiver and unbinds the service only when
 * isStartedService is set.
 */
package com.talretra.wifishare.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.IBinder;

import com.dalvoro.common.Mylog;

public class UtilWifiP2pManager {
    public static final String TAG = "UtilWifiP2pManager";

    private Activity activity;

    public interface Delegate {
        void onConnectionChange(NetworkInfo networkInfo);

        void onThisDeviceChanged(WifiP2pDevice wifiP2pDevice);

        void onEnableStatusChanged(int enable_status);

    }

    private Delegate delegate;

    private WifiP2pService wifiP2pService;

    private boolean isStartedService;

    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel wifiP2pChannel;
    private WifiP2pServiceConnection serviceConnection;
    public static final int TYPE_SERVER = 1;
    public static final int TYPE_CLIENT = 2;

    /**
     * -1 means no role has been assigned; getType returns it unchanged.
     */
    private int type = -1;

    private WiFiServerBroadcastReceiver wifiServerReceiver;
    private IntentFilter wifiServerReceiverIntentFilter;

    public UtilWifiP2pManager(Activity activity, Delegate delegate) {
        this.activity = activity;
        this.delegate = delegate;

        wifiP2pManager = (WifiP2pManager) activity.getSystemService(Activity.WIFI_P2P_SERVICE);
        // Passing the main looper means P2P callbacks, including the discovery ActionListeners,
        // run on the main thread; no channel-lost listener is given.
        wifiP2pChannel = wifiP2pManager.initialize(activity,
                activity.getMainLooper(),
                null);

        wifiServerReceiver = new WiFiServerBroadcastReceiver(wifiP2pManager, wifiP2pChannel);

        wifiServerReceiverIntentFilter = new IntentFilter();

        wifiServerReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiServerReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wifiServerReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wifiServerReceiverIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }

    /**
     * 启动搜索
     *
     * @return 总是返回true
     */
    public synchronized boolean startPeersDeviceDiscovery() {
        wifiP2pManager.discoverPeers(wifiP2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Mylog.info("启动匹配");
            }

            @Override
            public void onFailure(int reason) {
                Mylog.info("启动匹配失败,Error:" + reason);
            }
        });
        return true;
    }

    /**
     * 关闭搜索
     */
    public synchronized void stopPeersDeviceDiscovery() {
        // stopPeerDiscovery exists only from API 16 (Jelly Bean), so on older releases this method
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wifiP2pManager.stopPeerDiscovery(wifiP2pChannel, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    Mylog.info("关闭匹配");
                }

                @Override
                public void onFailure(int reason) {
                    Mylog.info("关闭匹配失败,Error:" + reason);
                }

            });
        }
    }

    public void startConnectionService() {
    }

    /**
     * 关闭WIFI连接服务
     */
    public void stopConnectionService() {
        // Does nothing unless isStartedService is true, which also keeps unregisterReceiver from
        // being called twice.
        if (isStartedService) {
            isStartedService = false;

            activity.unregisterReceiver(wifiServerReceiver);
            activity.getApplicationContext().unbindService(serviceConnection);
        }
    }

    /**
     * 获取连接类型
     */
    public int getType() {
        return type;
    }

    class WiFiServerBroadcastReceiver extends BroadcastReceiver {
        private WifiP2pManager manager;
        private WifiP2pManager.Channel channel;
        /**
         * Starts as DISABLED, so isWifiDirectEnable reports false until the first
         * WIFI_P2P_STATE_CHANGED_ACTION arrives; that broadcast is sticky and is normally
         * delivered as soon as the receiver is registered.
         */
        private int wifiDirectState = WifiP2pManager.WIFI_P2P_STATE_DISABLED;

        public WiFiServerBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel) {
            this.manager = manager;
            this.channel = channel;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Mylog.info(action);
            //  Broadcast intent action indicating that Wi-Fi P2P status has changed
            //  WIFI P2P是否可用的广播
            if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                // A missing extra gives -1, which matches neither ENABLED nor DISABLED, so
                // isWifiDirectEnable then returns false.
                wifiDirectState = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                if (delegate != null) {
                    delegate.onEnableStatusChanged(wifiDirectState);
                }
            } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                // 设备列表变化，不做处理
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // On any report that is not connected, a pending group negotiation is cancelled
                // with no result listener, and the delegate is still notified afterwards with the
                // same NetworkInfo.
                if (!networkInfo.isConnected()) {
                    // 主动断开
                    manager.cancelConnect(channel, null);
                }
                if (delegate != null) {
                    delegate.onConnectionChange(networkInfo);
                }
            } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                WifiP2pDevice device = intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                if (delegate != null) {
                    delegate.onThisDeviceChanged(device);
                }
            }
        }

        public int getWifiDirectState() {
            return wifiDirectState;
        }
    }

    /**
     * Service连接
     */
    class WifiP2pServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Mylog.info(TAG, "UtilWifiP2pManager 服务连接成功");
            // Only the proxy is stored: no delegate callback follows, and a disconnect leaves the
            // old proxy in place.
            wifiP2pService = WifiP2pService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Mylog.info(TAG, "UtilWifiP2pManager 服务连接断开");
        }

    }

    public boolean isWifiDirectEnable() {
        // True only for WIFI_P2P_STATE_ENABLED; the disabled state, the initial value and -1 all
        // give false.
        return wifiServerReceiver.getWifiDirectState() == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
    }
}
