/*
 * Runs the Bluetooth receiving side of file transfer. It starts the Bluetooth service when created
 * and keeps trying to open a socket accept while the page is visible and no connection is active.
 * After the first successful accept, and again after each successful retry once 300000 ms have
 * passed, it asks the user to make the device discoverable. Broadcasts show a hint until a
 * connection is made, and close the socket when the home page type changes or the Bluetooth
 * settings dialog reports. onPause cancels the retry loop and onDestroy stops the service, so the
 * lifecycle order decides when accepting runs.
 */
package com.talretra.wifishare.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.ads.UtilADView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.service.BluetoothPort;
import com.talretra.wifishare.service.ServiceBluetooth;
import com.talretra.wifishare.service.UtilBluetooth;
import com.talretra.wifishare.view.DialogBluetoothSetting;
import com.talretra.wifishare.view.RippleBackground;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.util.inject.InjectId;
import com.dalvoro.util.inject.Injector;

/**
 * Bluetooth文件传输的Server端
 */

public class FragmentBluetoothServer extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object> {
    /**
     * Kept after the first inflation so that later onCreateView calls reuse the same layout and
     * injected views instead of inflating again.
     */
    View rootView;
    /** 广告 */
    @InjectId(id = R.id.fl_ad0)
    FrameLayout flAD0;
    @InjectId(id = R.id.fl_ad1)
    FrameLayout flAD1;
    @InjectId(id = R.id.fl_ad2)
    FrameLayout flAD2;
    @InjectId(id = R.id.fl_ad3)
    FrameLayout flAD3;
    @InjectId(id = R.id.fl_ad4)
    FrameLayout flAD4;
    @InjectId(id = R.id.fl_ad5)
    FrameLayout flAD5;

    @InjectId(id = R.id.rl_ble_ser_start)
    RelativeLayout rlStart;
    @InjectId(id = R.id.rb_ble_ser)
    RippleBackground rbStart;
    @InjectId(id = R.id.tv_ble_ser_hint)
    TextView tvHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        utilBluetooth = new UtilBluetooth(activity, null);
        // The service started here is stopped only in onDestroy, so it lives for the fragment's
        // whole lifetime rather than only while it is visible.
        utilBluetooth.startBluetoothService();
        // All three actions arrive in onReceiveDalvoRoBroadcast and stay registered until
        // onDestroy.
        broadcastManager.registerReceiver(this, Constants.ACTION_HOME_TYPE_CHANGE); //切换其他页,关闭
        broadcastManager.registerReceiver(this, ServiceBluetooth.ACTION_CONNECT_STATE);    //蓝牙状态,显示提示
        broadcastManager.registerReceiver(this, DialogBluetoothSetting.ACTION_BLUETOOTH_SETTING);    //蓝牙设置弹窗,关闭
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both branches reload the ads, so the delayed ad messages are queued again each time the
        // view is recreated.
        if (rootView == null) {
            rootView = initializingView(inflater, container);
            initializingData();
        } else {
            initializingData();
        }
        // A reused rootView may still be attached to the container from the last call, and it must
        // be detached before the framework can add it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private View initializingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_server, container, false);
        Injector.injecting(this, view);
        return view;
    }

    private void initializingData() {
        if (Constants.isShowAD()) {
            UtilADView.loadAlertADView(activity, 20, 1, true);
            UtilADView.loadBannerADView(activity, flAD0);
            //后期生成的 ADView
            handler.sendEmptyMessageDelayed(1, 500);
            // The staggered delays (500 to 1200 ms) fill the native ad slots one at a time, from
            // flAD1 to flAD5.
            handler.sendEmptyMessageDelayed(2, 800);
            handler.sendEmptyMessageDelayed(3, 900);
            handler.sendEmptyMessageDelayed(4, 1000);
            handler.sendEmptyMessageDelayed(5, 1200);
        }
    }

    /**
     * Drives the accept retry loop. Message 1 is sent from onResume, re-sent every 1000 ms while
     * startSocketAccept returns false, and dropped in onPause.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        // Starts at 0, so the first successful accept always requests discoverability. The value
        // belongs to this callback object and persists across pause and resume.
        long timeStartDiscoverable = 0;

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (!utilBluetooth.startSocketAccept()) {
                    mHandler.sendEmptyMessageDelayed(1, 1000); //蓝牙未准备
                } else {
                    // The 300000 ms window equals the 300-second discoverable duration requested
                    // below. A new request is made only on a successful accept after the previous
                    // window has expired.
                    if (System.currentTimeMillis() - timeStartDiscoverable > 300000) {
                        timeStartDiscoverable = System.currentTimeMillis();
                        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE); // 请求设置蓝牙可被搜素
                        i.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                        startActivity(i);
                    }
                }
                return true;
            }
            return false;
        }
    });

    /**
     * Only loads ads. None of its messages are removed in onPause.
     */
    Handler handler = new Handler(new Handler.Callback() {   //延迟显示广告
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                UtilADView.loadNativeADView(getActivity(), flAD1);
            } else if (msg.what == 2) {
                UtilADView.loadNativeADView(getActivity(), flAD2);
            } else if (msg.what == 3) {
                UtilADView.loadNativeADView(getActivity(), flAD3);
            } else if (msg.what == 4) {
                UtilADView.loadNativeADView(getActivity(), flAD4);
            } else if (msg.what == 5) {
                UtilADView.loadNativeADView(getActivity(), flAD5);
            }
            return true;
        }
    });
    private UtilBluetooth utilBluetooth;
    private ActivityMain activity;
    private BluetoothAdapter defaultAdapter;

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object extra) {
        switch (intent.getAction()) {
            case ServiceBluetooth.ACTION_CONNECT_STATE:
                // A missing extra reads as -1. That is not STATE_CONNECTED, so the hint is shown.
                int connectState = intent.getIntExtra("connect.state", -1);
                if (connectState != BluetoothPort.STATE_CONNECTED) {
                    tvHint.setVisibility(View.VISIBLE);
                } else {
                    tvHint.setVisibility(View.GONE);
                }
                break;
            case Constants.ACTION_HOME_TYPE_CHANGE:   //其他页显示
            // Leaving this page or opening the Bluetooth settings dialog both close the socket.
            // onResume starts accepting again when the status reports no connection.
            case DialogBluetoothSetting.ACTION_BLUETOOTH_SETTING:
                utilBluetooth.stopSocket();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        rbStart.startRippleAnimation();
        int connectStatus = utilBluetooth.getConnectStatus();
        // A status of -1 or STATE_NONE means nothing is connected or pending, so the accept loop
        // starts. Other states leave the current connection alone.
        if (connectStatus == -1 || connectStatus == BluetoothPort.STATE_NONE) {
            mHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        rbStart.stopRippleAnimation();
        // Clearing every message stops a pending accept retry while the page is hidden.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        utilBluetooth.stopBluetoothService();
        broadcastManager.unregisterReceiver(this);
    }
}
