/*
 * Drives an FTP server from the be.ppareit.swiftp library and shows its state. Taps on the start
 * area send start or stop intents. The server's started, stopped and failed broadcasts, an
 * internal refresh action, page-type changes and Wi-Fi state changes all arrive through
 * DalvoRoBroadcastManager in onReceiveDalvoRoBroadcast. That method maps each action to a code and
 * rewrites the view. Wi-Fi changes come from the system through WiFiServerBroadcastReceiver,
 * registered in onResume and removed in onPause, which rebroadcasts them into that same path. The
 * DalvoRoBroadcastManager registrations last from onCreate to onDestroy.
 */
package com.talretra.wifishare.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.ppareit.swiftp.FsService;
import be.ppareit.swiftp.FsSettings;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.ads.UtilADView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.util.Util;
import com.talretra.wifishare.view.RippleBackground;
import com.dalvoro.common.Mylog;
import com.dalvoro.util.UtilDateTime;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.util.inject.InjectId;
import com.dalvoro.util.inject.Injector;

import java.net.InetAddress;

import net.vrallev.android.cat.Cat;

/**
 * WiFi文件传输 - 服务器(FTP)
 */

public class FragmentFTP extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object>, View.OnClickListener {
    private static final String TAG = "FragmentFTP";
    /**
     * Sent by WiFiServerBroadcastReceiver after each rebroadcast. Nothing in this class registers
     * for it.
     */
    public static final String ACTION_STATUS_CHANGE = "com.talretra.wifishare.fragment.FragmentFTP.ACTION_STATUS_CHANGE";
    /**
     * Private action that the fragment sends to itself in onResume to redraw the server state
     * without waiting for a server broadcast.
     */
    private static final String ACTION_UPDATE_STATUS = "com.talretra.wifishare.fragment.FragmentFTP.ACTION_UPDATE_STATUS";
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
    /** 启动波纹动效 */
    @InjectId(id = R.id.rb_ftp_start)
    RippleBackground rbStart;
    @InjectId(id = R.id.rb_ftp)
    RippleBackground rbStarted;
    /** 启动区 */
    @InjectId(id = R.id.rl_ftp_start)
    RelativeLayout rlStartBg;
    /** 已启动区 */
    @InjectId(id = R.id.rl_connected)
    RelativeLayout rlStarted;
    @InjectId(id = R.id.tv_start_hint)      /** 提示用户开始 */
    TextView tvStartHint;
    @InjectId(id = R.id.iv_disconnect)
    ImageView ivDisConnect;
    @InjectId(id = R.id.rl_connect_info)
    RelativeLayout rlStartedInfo;
    @InjectId(id = R.id.tv_ftp_name)
    TextView tvWiFiName;
    @InjectId(id = R.id.tv_ftp_address)
    TextView tvWiFiAddress;
    @InjectId(id = R.id.tv_ftp_info_address)
    TextView tvStartedAddress;
    @InjectId(id = R.id.tv_ftp_info_account)
    TextView tvStartedAccount;
    /**
     * Toggled by taps on the account line. It selects between the mask and the real password when
     * the account text is rebuilt.
     */
    private boolean showPasswordText;
    private WifiManager wifiManager;
    private ActivityMain activity;
    private WiFiServerBroadcastReceiver wifiServerReceiver;
    /**
     * Obtained in onCreate. It carries both the incoming broadcasts and the ones this fragment
     * sends to itself, so it must be set before any broadcast is sent.
     */
    private DalvoRoBroadcastManager broadcastManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        broadcastManager = DalvoRoBroadcastManager.getInstance(activity);
        wifiManager = (WifiManager) activity.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiServerReceiver = new WiFiServerBroadcastReceiver();
        broadcastManager.registerReceiver(this, ACTION_UPDATE_STATUS);
        broadcastManager.registerReceiver(this, "be.ppareit.swiftp.FTPSERVER_STARTED");
        broadcastManager.registerReceiver(this, "be.ppareit.swiftp.FTPSERVER_STOPPED");
        broadcastManager.registerReceiver(this, "be.ppareit.swiftp.FTPSERVER_FAILEDTOSTART");
        broadcastManager.registerReceiver(this, Constants.ACTION_HOME_TYPE_CHANGE);
        broadcastManager.registerReceiver(this, WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call queues the delayed ad loads again, whether the view is new or reused.
        if (rootView == null) {
            rootView = initializingView(inflater, container);
            initializingData();
        } else {
            initializingData();
        }
        // A reused rootView may still be attached to its old container and has to be detached
        // before it is returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private View initializingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_ftp, container, false);
        // Listeners are attached after injection, because the injected fields are null until
        // Injector.injecting fills them from this view.
        Injector.injecting(this, view);
        rlStartBg.setOnClickListener(this);
        tvStartedAccount.setOnClickListener(this);
        return view;
    }

    private void initializingData() {
        if (Constants.isShowAD()) {
            UtilADView.loadAlertADView(getActivity(), 20, 1, true);
            UtilADView.loadBannerADView(getActivity(), flAD0);
            mHandler.sendEmptyMessageDelayed(1, 500);
            mHandler.sendEmptyMessageDelayed(2, 800);
            mHandler.sendEmptyMessageDelayed(3, 900);
            mHandler.sendEmptyMessageDelayed(4, 1000);
            mHandler.sendEmptyMessageDelayed(5, 1200);
        }
    }

    /**
     * The callback only fills ad slots 1 to 5 for messages 1 to 5. Runnables posted on this
     * handler, such as the ripple stops below, bypass the callback.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {   //延迟显示广告
        @Override
        public boolean handleMessage(Message msg) {
            Mylog.info("显示广告:"+msg.what);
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

    @Override
    public void onClick(View v) {
        // Taps that UtilDateTime.isClickFast flags are ignored, so a quick double tap cannot send
        // both start and stop.
        if (UtilDateTime.isClickFast()) return;
        broadcastManager.sendBroadcast(Constants.ACTION_SHOW_ADDIALOG);
        switch (v.getId()) {
            case R.id.rl_ftp_start:
                if (FsService.isRunning()) {
                    // The ripple plays until a server status broadcast reaches codes 0 to 3, which
                    // stop it after 500 ms.
                    rbStart.setRippleColor(Color.parseColor("#0ad606"));
                    rbStart.startRippleAnimation();
                    Util.sendBroadcast(activity, new Intent("be.ppareit.swiftp.ACTION_STOP_FTPSERVER"));
                } else {
                    Mylog.info("发送启动FTP服务广播");
                    rbStart.setRippleColor(Color.parseColor("#666666"));
                    rbStart.startRippleAnimation();
                    Util.sendBroadcast(activity, new Intent("be.ppareit.swiftp.ACTION_START_FTPSERVER"));
                }
                break;
            case R.id.tv_ftp_info_account:
                showPasswordText = !showPasswordText;
                // Sends a started broadcast to this fragment so that code 1 rebuilds the account
                // line with the toggled password visibility. It also rereads the real running
                // state, so a stopped server still shows as stopped.
                broadcastManager.sendBroadcast("be.ppareit.swiftp.FTPSERVER_STARTED");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        rbStarted.startRippleAnimation();
        // Triggers code 0 so the view matches FsService.isRunning on every resume, even if server
        // broadcasts were missed while paused.
        broadcastManager.sendBroadcast(ACTION_UPDATE_STATUS);
        IntentFilter filter = new IntentFilter();
        filter.addAction("be.ppareit.swiftp.ACTION_STOP_FTPSERVER");
        filter.addAction("be.ppareit.swiftp.ACTION_START_FTPSERVER");
        activity.registerReceiver(mFsActionsReceiver, filter);
        // This system network broadcast is sticky, so registering delivers the current Wi-Fi state
        // at once and fills the Wi-Fi lines on each resume.
        activity.registerReceiver(wifiServerReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        rbStarted.stopRippleAnimation();
        // Any exception from unregistering is ignored, so onPause always finishes even if a
        // receiver is not registered.
        try {
            activity.unregisterReceiver(mFsActionsReceiver);
            activity.unregisterReceiver(wifiServerReceiver);
        } catch (Exception e) {
        }

    }


    /**
     * Has an empty onReceive. The start and stop intents it is registered for have no effect here.
     */
    BroadcastReceiver mFsActionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(this);
    }

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object extra) {
        // Actions not listed stay at -1 and match no case below, so nothing changes.
        int code = -1;
        switch (intent.getAction()) {
            case ACTION_UPDATE_STATUS:
                code = 0;
                break;
            case "be.ppareit.swiftp.FTPSERVER_STARTED":
                code = 1;
                break;
            case "be.ppareit.swiftp.FTPSERVER_STOPPED":
                code = 2;
                break;
            case "be.ppareit.swiftp.FTPSERVER_FAILEDTOSTART":
                code = 3;
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                code = 4;
                break;
            case Constants.ACTION_HOME_TYPE_CHANGE:    //切换到别的页关闭
                code = 5;
                break;
        }
        switch (code) {
            case 0:
            case 1:
            case 2:
                // Codes 0, 1 and 2 all redraw from FsService.isRunning rather than trusting which
                // action arrived. The 500 ms delay keeps the tap ripple visible briefly after the
                // state settles.
                mHandler.postDelayed(() -> {
                        rbStart.stopRippleAnimation();
                }, 500);
                if (FsService.isRunning()) {    //结果更新
                    ivDisConnect.setVisibility(View.GONE);
                    rlStarted.setVisibility(View.VISIBLE);
                    rlStartedInfo.setVisibility(View.VISIBLE);
                    rlStartBg.setBackgroundResource(R.drawable.shape_service_stop);
                    tvStartHint.setText("关闭");
                    InetAddress inetAddress = FsService.getLocalInetAddress();
                    // Without a local address, no URL can be shown. The method returns early, with
                    // the started area visible and an error text in place of the address.
                    if (inetAddress == null) {
                        Cat.v("Unable to retrieve wifi ip address");
                        tvStartedAddress.setText("无法获取访问FTP地址");
                        tvStartedAccount.setText("");
                        return;
                    }
                    String path = "ftp://" + inetAddress.getHostAddress() + ":" + FsSettings.getPortNumber() + "/";
                    tvStartedAddress.setText(path);
                    String sAccountUserName = FsSettings.getUserName();
                    String sAccountPassWord = FsSettings.getPassWord();
                    // The password is masked unless showPasswordText has been toggled on by an odd
                    // number of taps.
                    tvStartedAccount.setText("账号:" + sAccountUserName + "　密码:" + (!showPasswordText ? "＊＊＊" : sAccountPassWord));
                } else {
                    ivDisConnect.setVisibility(View.VISIBLE);
                    rlStarted.setVisibility(View.GONE);
                    rlStartedInfo.setVisibility(View.GONE);
                    rlStartBg.setBackgroundResource(R.drawable.shape_service_start);
                    tvStartHint.setText("启动");
                }
                break;
            // Failure to start resets the view like a stopped server and also shows a toast.
            case 3:
                Mylog.info("启动服务失败");
                mHandler.postDelayed(() -> {
                    rbStart.stopRippleAnimation();
                }, 500);
                ivDisConnect.setVisibility(View.VISIBLE);
                rlStarted.setVisibility(View.GONE);
                rlStartedInfo.setVisibility(View.GONE);
                rlStartBg.setBackgroundResource(R.drawable.shape_service_start);
                tvStartHint.setText("启动");
                toast("启动失败 请检查设置或WiFi连接");
                break;
            case 4:
                // Reads the network info from the extras copied over by
                // WiFiServerBroadcastReceiver.
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.isConnected()) {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    // The SSID returned by WifiManager is wrapped in double quotes, so a network
                    // called Home comes back as "Home". The quotes are stripped before display.
                    tvWiFiName.setText(String.format("WiFi名称: %1$s", wrap(connectionInfo.getSSID()).replaceAll("\"", "")));
                    tvWiFiAddress.setText(String.format("WiFi地址: %1$s", wrap(Util.formatIpAddress( connectionInfo.getIpAddress()))));
                } else {
                    // When Wi-Fi is down but FsService still reports a local network, the server
                    // is usable over another connection, so the message differs from the plain
                    // enable-Wi-Fi prompt.
                    if (FsService.isConnectedToLocalNetwork()) {
                        tvWiFiName.setText("FTP服务器已启用其他模式连接");
                        tvWiFiAddress.setText("");
                    } else {
                        tvWiFiName.setText("FTP服务器不可用,请先开启WiFi");
                        tvWiFiAddress.setText("");
                    }
                }
                break;
            case 5:
                // The page-type broadcast is also sent when this FTP page itself is selected. In
                // that case the server keeps running.
                if (Constants.TYPE_FTP == DalvoRoBroadcastManager.getTypeExtras(intent)) {   //已经是自身
                    return;
                }
                // Switching to any other page stops a running server.
                if (FsService.isRunning()) {
                    Util.sendBroadcast(activity, new Intent("be.ppareit.swiftp.ACTION_STOP_FTPSERVER"));
                }
                break;
        }
    }

    /**
     * Bridges system broadcasts into DalvoRoBroadcastManager. It passes on the action and extras
     * so that code 4 can read the network info, then announces ACTION_STATUS_CHANGE.
     */
    class WiFiServerBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // send the rebroadcasted event to whom it may concern
            broadcastManager.sendBroadcast(intent.getAction(), intent.getExtras());
            broadcastManager.sendBroadcast(ACTION_STATUS_CHANGE);
        }
    }
}
