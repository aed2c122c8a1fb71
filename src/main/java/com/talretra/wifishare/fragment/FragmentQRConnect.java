/*
 * Drives a Wi-Fi share connection screen that runs as server or client according to type, starting
 * a UtilWiFi connection service in onCreate and stopping it in onDestroy. UtilWiFi delegate
 * callbacks turn connection events into four private actions sent through DalvoRoBroadcastManager.
 * onReceiveDalvoRoBroadcast, registered for exactly those actions, then sets the status text and
 * picks which of four indicators is shown. The inflated root view is kept across view recreation,
 * and ads plus client address checks run again on each onCreateView. setType and setConnectInfo
 * supply the role, IP and port that these paths read.
 */
package com.talretra.wifishare.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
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

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.ads.UtilADView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.service.UtilWiFi;
import com.talretra.wifishare.service.WiFiPort;
import com.talretra.wifishare.util.Util;
import com.talretra.wifishare.view.AVLoadingIndicatorView;
import com.talretra.wifishare.view.DialogQRCodeSetting;
import com.talretra.wifishare.view.MAMBallView;
import com.dalvoro.util.UtilColor;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.util.inject.InjectId;
import com.dalvoro.util.inject.Injector;

public class FragmentQRConnect extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object>, View.OnClickListener, UtilWiFi.Delegate {

    @InjectId(id = R.id.tv_qrconnect_title)
    TextView tvTitle;

    @InjectId(id = R.id.rl_connecting)
    RelativeLayout rlConnecting;
    @InjectId(id = R.id.avliv_driver)
    AVLoadingIndicatorView avLoadingIndicatorView;

    @InjectId(id = R.id.mabv_driver)
    MAMBallView mamBallView;

    @InjectId(id = R.id.iv_disconnect)
    ImageView ivDisconnect;

    @InjectId(id = R.id.tv_qrconnect_hint_error)
    TextView tvDisconnectHint;

    @InjectId(id = R.id.tv_qrconnect_name)
    TextView tvName;

    @InjectId(id = R.id.tv_qrconnect_address)
    TextView tvAddress;

    @InjectId(id = R.id.tv_qrconnect_status)
    TextView tvStatus;

    @InjectId(id = R.id.fl_ad0)
    FrameLayout flAD0;
    /**
     * flAD1 to flAD5 are filled one by one by the handler messages 1 to 5; flAD0 takes the banner.
     */
    @InjectId(id=R.id.fl_ad1) FrameLayout flAD1;
    @InjectId(id=R.id.fl_ad2) FrameLayout flAD2;
    @InjectId(id=R.id.fl_ad3) FrameLayout flAD3;
    @InjectId(id=R.id.fl_ad4) FrameLayout flAD4;
    @InjectId(id=R.id.fl_ad5) FrameLayout flAD5;

    @InjectId(id = R.id.iv_driver1)
    ImageView ivDriver1;
    @InjectId(id = R.id.iv_driver2)
    ImageView ivDriver2;

    /**
     * Cached so that a recreated fragment view reuses the same inflated hierarchy and injected
     * fields instead of inflating again.
     */
    View rootView;
    private ActivityMain activity;
    private UtilWiFi utilWiFi;
    private WifiManager wifiManager;
    private DalvoRoBroadcastManager broadcastManager;
    /**
     * Kept as strings and checked with Integer.parseInt where used; in server mode they are
     * overwritten from the accepted socket.
     */
    private String connectIP;
    private String connectPort;
    /**
     * Read by initializingData and every delegate callback; any value other than TYPE_SERVER is
     * treated as client in initializingData.
     */
    private int type = Constants.TYPE_SERVER;
    /**
     * Fully qualified names keep these actions apart from other actions on the shared broadcast
     * manager.
     */
    private final static String ACTION_NETWORK_CHANGE = "com.talretra.wifishare.fragment.FragmentQRConnect.ACTION_NETWORK_CHANGE";
    private final static String ACTION_START_CONNECT = "com.talretra.wifishare.fragment.FragmentQRConnect.ACTION_START_CONNECT";
    private final static String ACTION_CONNECT_FAILED = "com.talretra.wifishare.fragment.FragmentQRConnect.ACTION_CONNECT_FAILED";
    private final static String ACTION_CONNECT_SUCCESS = "com.talretra.wifishare.fragment.FragmentQRConnect.ACTION_CONNECT_SUCCESS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be ActivityMain, otherwise this cast throws ClassCastException.
        activity = (ActivityMain) getActivity();
        utilWiFi = new UtilWiFi(activity, this);
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Set first: a sticky Wi-Fi state may call onConnectionChange while the service starts.
        broadcastManager = DalvoRoBroadcastManager.getInstance(activity);
        utilWiFi.startConnectionService();
        // All four actions go to onReceiveDalvoRoBroadcast, which is the only place the connection
        // widgets change.
        broadcastManager.registerReceiver(this, ACTION_START_CONNECT);
        broadcastManager.registerReceiver(this, ACTION_NETWORK_CHANGE);
        broadcastManager.registerReceiver(this, ACTION_CONNECT_FAILED);
        broadcastManager.registerReceiver(this, ACTION_CONNECT_SUCCESS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both branches run initializingData, so ads reload and client input is checked again
        // every time the view is created.
        if (rootView == null) {
            rootView = initializingView(inflater, container);
            initializingData();
        } else {
            initializingData();
        }
        // A view can have only one parent, so the cached root is detached from its old container
        // before the fragment returns it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null)
            parent.removeView(rootView);
        return rootView;
    }

    private View initializingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_qrconnect, container, false);
        // Fills every @InjectId field from this view; it must come before mamBallView is
        // configured below.
        Injector.injecting(this, view);
        mamBallView.setPaintMode(1);
        // setClipToOutline exists only from Lollipop onward, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mamBallView.setClipToOutline(false);
        mamBallView.setColor(UtilColor.parse("#eba81a"), UtilColor.parse("#0ad606"));
        return view;
    }

    private void initializingData() {
        if (Constants.isShowAD()) {
            UtilADView.loadAlertADView(getActivity(), 20, 1, true);
            UtilADView.loadBannerADView(getActivity(), flAD0);
            // Delays of 500 to 1200 ms stagger the five native ad loads; onDestroy cancels any
            // still pending.
            handler.sendEmptyMessageDelayed(1, 500);
            handler.sendEmptyMessageDelayed(2, 800);
            handler.sendEmptyMessageDelayed(3, 900);
            handler.sendEmptyMessageDelayed(4, 1000);
            handler.sendEmptyMessageDelayed(5, 1200);
        }

        switch (type) {
            case Constants.TYPE_SERVER:
                break;
            default:
                try {
                    // An empty IP or port is thrown so it takes the same catch path as a bad
                    // number.
                    if (Util.isEmptyOrNull(connectIP) || Util.isEmptyOrNull(connectPort)) throw new RuntimeException("");
                    // The parsed value is discarded; this only checks the port, e.g. "8080" passes
                    // while "80a" throws NumberFormatException.
                    Integer.parseInt(connectPort);
                    avLoadingIndicatorView.smoothToShow();
                    tvStatus.setText(String.format("正在连接到: %1$s", connectIP));
                } catch (Exception e) {
                    e.printStackTrace();
                    toast("IP或端口无效 请重新扫连接码");
                    // On bad input the toast shows and the connection-code setting dialog is
                    // asked, with client type extras, to open again.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            broadcastManager.sendBroadcast(DialogQRCodeSetting.ACTION_QRCODE_SETTING, DalvoRoBroadcastManager.genTypeExtras(Constants.TYPE_CLIENT));
                        }
                    }, 500);
                }
                break;
        }
    }

    /**
     * Only stores the values; they are read later by initializingData and the client branch of
     * onStartService.
     */
    public void setConnectInfo(String ip, String port) {
        this.connectIP = ip;
        this.connectPort = port;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object extras) {
        // Every case sets all four indicators, so the latest broadcast alone decides what is
        // visible.
        switch (intent.getAction()) {
            case ACTION_NETWORK_CHANGE:
                // The extras must be a NetworkInfo here; onConnectionChange is the sender shown
                // for this action.
                NetworkInfo networkInfo = (NetworkInfo) extras;
                if (networkInfo.isConnected()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // Android reports a UTF-8 SSID wrapped in double quotes, so every quote is
                    // removed before display.
                    tvName.setText(String.format("WiFi名称: %1$s", wrap(wifiInfo.getSSID()).replaceAll("\"", "")));
                    tvAddress.setText(String.format("WiFi地址: %1$s", wrap(Util.formatIpAddress(wifiInfo.getIpAddress()))));
                    tvStatus.setText("正在连接WiFi...");
                    rlConnecting.setVisibility(View.VISIBLE);
                    mamBallView.setVisibility(View.INVISIBLE);
                    ivDisconnect.setVisibility(View.INVISIBLE);
                    tvDisconnectHint.setVisibility(View.INVISIBLE);
                } else {
                    tvName.setText("");
                    tvAddress.setText("");
                    tvStatus.setText("设备未连接到WiFi");
                    rlConnecting.setVisibility(View.INVISIBLE);
                    mamBallView.setVisibility(View.INVISIBLE);
                    ivDisconnect.setVisibility(View.VISIBLE);
                    tvDisconnectHint.setVisibility(View.INVISIBLE);
                }
                break;
            case ACTION_START_CONNECT:
                // Shows the spinner layout and hides the ball, the disconnect icon and the error
                // hint.
                tvStatus.setText(String.format("正在连接到: %1$s", connectIP));
                rlConnecting.setVisibility(View.VISIBLE);
                mamBallView.setVisibility(View.INVISIBLE);
                ivDisconnect.setVisibility(View.INVISIBLE);
                tvDisconnectHint.setVisibility(View.INVISIBLE);
                break;
            case ACTION_CONNECT_FAILED:
                tvStatus.setText(String.format("无法连接:%1$s 请重新扫码", connectIP));
                rlConnecting.setVisibility(View.INVISIBLE);
                mamBallView.setVisibility(View.INVISIBLE);
                ivDisconnect.setVisibility(View.VISIBLE);
                tvDisconnectHint.setVisibility(View.VISIBLE);
                break;
            case ACTION_CONNECT_SUCCESS:
                tvStatus.setText(String.format("已连接到: %1$s", connectIP));
                rlConnecting.setVisibility(View.INVISIBLE);
                mamBallView.setVisibility(View.VISIBLE);
                ivDisconnect.setVisibility(View.INVISIBLE);
                tvDisconnectHint.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onStartService() {
        // Case 0 shares a branch with default; TYPE_SERVER and TYPE_CLIENT must both differ from 0
        // or this switch would not compile.
        switch (type) {
            case 0:
            default:
                break;
            case Constants.TYPE_SERVER:
                // A socket already connected when the service starts is reported at once, with the
                // accepted port and IP saved for display.
                if (utilWiFi.getConnectStatus() == WiFiPort.STATE_CONNECTED) {
                    connectPort = wrap(utilWiFi.getSocketAcceptPort());
                    connectIP = wrap(utilWiFi.getSocketAcceptIP());
                    broadcastManager.sendBroadcast(ACTION_CONNECT_SUCCESS);
                }
                break;
            case Constants.TYPE_CLIENT:
                // A null or non-numeric port cannot be connected to, so it shows the failure.
                try {
                    // Success is not reported here; ACTION_START_CONNECT only shows the connecting
                    // state, and onConnectStatus later reports success or failure.
                    utilWiFi.startSocketConnect(connectIP, Integer.parseInt(connectPort));
                    broadcastManager.sendBroadcast(ACTION_START_CONNECT);
                } catch (NumberFormatException e) {
                    broadcastManager.sendBroadcast(ACTION_CONNECT_FAILED);
                }
                break;
        }
    }

    @Override
    public void onStopService() {
    }

    @Override
    public void onConnectionChange(NetworkInfo networkInfo) {
        // The server role ignores Wi-Fi changes, so only clients show the SSID and address panel.
        if (type == Constants.TYPE_SERVER) return;
        broadcastManager.sendBroadcast(ACTION_NETWORK_CHANGE, networkInfo);
    }

    @Override
    public void onConnectStatus(int status) {
        switch (type) {
            case 0:
                break;
            case Constants.TYPE_SERVER:
                // Only the IP is refreshed on a later server connection; connectPort keeps the
                // value from onStartService.
                if (status == WiFiPort.STATE_CONNECTED) {
                    connectIP = wrap(utilWiFi.getSocketAcceptIP());
                    broadcastManager.sendBroadcast(ACTION_CONNECT_SUCCESS);
                }
                break;
            case Constants.TYPE_CLIENT:
                // Status values other than these three send nothing, leaving the screen unchanged.
                switch (status) {
                    case WiFiPort.STATE_CONNECTED:
                        broadcastManager.sendBroadcast(ACTION_CONNECT_SUCCESS);
                        break;
                    case WiFiPort.STATE_NONE:
                        broadcastManager.sendBroadcast(ACTION_CONNECT_FAILED);
                        break;
                    case WiFiPort.STATE_CONNECTING:
                        broadcastManager.sendBroadcast(ACTION_START_CONNECT);
                        break;
                }
                break;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Like setConnectInfo, call before the view is created so initializingData and the callbacks
     * see the right role.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending delayed ad loads are dropped first, before the service stops and the receiver is
        // removed, so no ad load or UI update reaches a destroyed fragment.
        handler.removeCallbacksAndMessages(null);
        utilWiFi.stopConnectionService();
        broadcastManager.unregisterReceiver(this);
    }

    /**
     * Built with no Looper argument, it runs on the looper of the thread that creates the
     * fragment; message codes 1 to 5 map to ad slots flAD1 to flAD5.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 1) {
                UtilADView.loadNativeADView(getActivity(), flAD1);
            } else if(msg.what == 2) {
                UtilADView.loadNativeADView(getActivity(), flAD2);
            } else if(msg.what == 3) {
                UtilADView.loadNativeADView(getActivity(), flAD3);
            } else if(msg.what == 4) {
                UtilADView.loadNativeADView(getActivity(), flAD4);
            } else if(msg.what == 5) {
                UtilADView.loadNativeADView(getActivity(), flAD5);
            }
            // Returns true for every message code, including unknown ones, so the Handler never
            // passes them on to handleMessage.
            return true;
        }
    });

}
