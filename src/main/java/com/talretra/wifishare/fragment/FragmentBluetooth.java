/*
 * Hosts the Bluetooth page: it watches adapter state, shows an unavailable, disabled or ready
 * panel, and swaps a server or client child fragment into rl_container_ble. System
 * ACTION_STATE_CHANGED intents are re-sent through DalvoRoBroadcastManager, so
 * onReceiveDalvoRoBroadcast is the one place that reacts to system events, page switches, dialog
 * choices and connection state. serviceType records which child is shown. It leaves -1 only when
 * the adapter is first seen enabled, and after that the settings dialog toggles it. onCreate
 * registers the receivers and starts the Bluetooth service, and onDestroy undoes both.
 */
package com.talretra.wifishare.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.service.BluetoothPort;
import com.talretra.wifishare.service.ServiceBluetooth;
import com.talretra.wifishare.service.UtilBluetooth;
import com.talretra.wifishare.view.DialogBluetoothSetting;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.util.inject.InjectId;
import com.dalvoro.util.inject.Injector;

import java.lang.reflect.Field;

public class FragmentBluetooth extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object>, View.OnClickListener {
    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult matches on it to know that
     * the prompt has closed.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * String used for hardware ID when MAC address is unavailable
     */
    private static final String MARSHMELLOW_FAKE_MAC = "02:00:00:00:00:00";

    private ActivityMain activity;
    View rootView;

    @InjectId(id = R.id.rl_ble_unavailable)
    RelativeLayout rlUnavailable;
    @InjectId(id = R.id.rl_ble_disable)
    RelativeLayout rlDisable;
    @InjectId(id = R.id.rl_container_ble)
    RelativeLayout rlContainer;

    @InjectId(id = R.id.tv_ble_name)
    TextView tvName;
    @InjectId(id = R.id.tv_ble_name_connected)
    TextView tvConnectedName;
    @InjectId(id = R.id.tv_ble_address)
    TextView tvAddress;

    /**
     * Child pages are created lazily and kept, so switching back and forth reuses the same
     * instances.
     */
    FragmentBluetoothServer fragmentBluetoothServer;
    FragmentBluetoothClient fragmentBluetoothClient;

    private DalvoRoBroadcastManager broadcastManager;
    private UtilBluetooth utilBluetooth;
    private BluetoothAdapter defaultAdapter;

    /**
     * Stays -1 until the first enabled-adapter event. While it is -1, ACTION_BLUETOOTH_SETTING
     * changes nothing, because neither inner case matches.
     */
    private int serviceType = -1;//-1:initializing   1:server  2:client

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host is not ActivityMain. The cached activity is used
        // for the service helper, receiver registration and the enable prompt.
        activity = (ActivityMain) getActivity();

        // The helper gets a null delegate here; this page reads connection state from
        // ACTION_CONNECT_STATE broadcasts and getConnectedName.
        utilBluetooth = new UtilBluetooth(activity, null);
        broadcastManager = DalvoRoBroadcastManager.getInstance(activity);
        defaultAdapter = BluetoothAdapter.getDefaultAdapter();

        broadcastManager.registerReceiver(this, Constants.ACTION_HOME_TYPE_CHANGE);
        broadcastManager.registerReceiver(this, BluetoothAdapter.ACTION_STATE_CHANGED);
        broadcastManager.registerReceiver(this, BluetoothAdapter.ACTION_REQUEST_ENABLE);//请求打开蓝牙
        broadcastManager.registerReceiver(this, ServiceBluetooth.ACTION_CONNECT_STATE);
        broadcastManager.registerReceiver(this, DialogBluetoothSetting.ACTION_BLUETOOTH_SETTING);

        // System broadcasts arrive on this receiver and are relayed as local ones. Because of the
        // local ACTION_STATE_CHANGED registration above, they reach the same switch as the locally
        // sent refresh events.
        activity.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        // 启动服务
        utilBluetooth.startBluetoothService();
    }

    /**
     * Forwards only the action and extras, so onReceiveDalvoRoBroadcast sees the same action
     * string for system and local events.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastManager.sendBroadcast(intent.getAction(), intent.getExtras());
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is built once and cached across view recreation; later calls reuse it.
        if (rootView == null) {
            rootView = initializingView(inflater, container);
            initializingData();
        } else {
            initializingData();
        }
        // A cached view may still be attached to the container from the previous onCreateView.
        // Android throws IllegalStateException when adding a view that already has a parent, so it
        // is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private View initializingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_bluetooth, container, false);
        Injector.injecting(this, view);
        // Sent after Injector.injecting because the state branch writes to the injected layouts
        // and text views; this makes the first display match the current adapter state.
        broadcastManager.sendBroadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        return view;
    }

    private void initializingData() {

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object data) {
        switch (intent.getAction()) {
            case Constants.ACTION_HOME_TYPE_CHANGE:                 //主页切换 蓝牙，文件。。。
                // Other pages' types are ignored. Returning to the Bluetooth page re-runs the
                // state check by re-broadcasting ACTION_STATE_CHANGED.
                if (DalvoRoBroadcastManager.getTypeExtras(intent) != Constants.TYPE_BLUETOOTH)
                    return;//对于本类，只关心是否切换到了本页
                broadcastManager.sendBroadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:             //蓝牙状态改变
            case BluetoothAdapter.ACTION_REQUEST_ENABLE:            //蓝牙适配器是否已开启
                // Looked up again in case it was null at onCreate; if it is still null, the
                // unavailable panel is shown.
                if (defaultAdapter == null)
                    defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter == null) {//手机不存在蓝牙适配器，或者蓝牙模块不可用
                    rlUnavailable.setVisibility(View.VISIBLE);
                    tvName.setText("");
                    tvAddress.setText("");
                } else if (!defaultAdapter.isEnabled()) {//蓝牙没打开
                    rlContainer.setVisibility(View.GONE);
                    rlDisable.setVisibility(View.VISIBLE);
                    tvName.setText("");
                    tvAddress.setText("");
                    //打开蓝牙适配器
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBtIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    // Prompts the user to turn Bluetooth on. Every state event that finds the
                    // adapter off issues the prompt again.
                    activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    rlDisable.setVisibility(View.GONE);
                    rlContainer.setVisibility(View.VISIBLE);
                    tvName.setText(String.format("蓝牙名称: %1$s", wrap(defaultAdapter.getName())));
                    tvAddress.setText(String.format("蓝牙地址: %1$s", wrap(getAddress(defaultAdapter))));
                    // Only the first enabled event picks a child page: the server page is shown by
                    // default and serviceType moves off -1, so later state changes just refresh
                    // name and address. If the activity is destroyed, the fragment switch is
                    // skipped but serviceType is still set.
                    if (serviceType == -1) {
                        if (fragmentBluetoothServer == null) {
                            fragmentBluetoothServer = new FragmentBluetoothServer();
                        }
                        if (!activity.isDestroyedCompatible()) {
                            switchContent(R.id.rl_container_ble, fragmentBluetoothServer);
                        }
                        serviceType = Constants.TYPE_SERVER;
                    }
                }
                break;
            case DialogBluetoothSetting.ACTION_BLUETOOTH_SETTING:   //蓝牙弹窗
                int serviceTypeNew = DalvoRoBroadcastManager.getTypeExtras(intent);
                if (serviceType == serviceTypeNew)
                    return;
                // The new page comes from flipping the current type, not from serviceTypeNew, so
                // any differing value toggles. For example, serviceType TYPE_SERVER with
                // TYPE_CLIENT from the dialog moves to the client page.
                switch (serviceType) {
                    case Constants.TYPE_SERVER:
                        serviceType = Constants.TYPE_CLIENT;

                        if (fragmentBluetoothClient == null) {
                            fragmentBluetoothClient = new FragmentBluetoothClient();
                        }
                        if (!activity.isDestroyedCompatible()) {
                            switchContent(R.id.rl_container_ble, fragmentBluetoothClient);
                        }
                        break;
                    case Constants.TYPE_CLIENT:
                        serviceType = Constants.TYPE_SERVER;
                        if (fragmentBluetoothServer == null) {
                            fragmentBluetoothServer = new FragmentBluetoothServer();
                        }
                        if (!activity.isDestroyedCompatible()) {
                            switchContent(R.id.rl_container_ble, fragmentBluetoothServer);
                        }
                        break;
                }
                break;
            case ServiceBluetooth.ACTION_CONNECT_STATE:            //连接状态改变
                // The state comes in the "connect.state" int extra. A missing extra gives -1,
                // which falls to default and hides the connected name.
                switch (intent.getIntExtra("connect.state", -1)) {
                    case BluetoothPort.STATE_CONNECTED:// 连接成功
                        tvConnectedName.setVisibility(View.VISIBLE);
                        tvConnectedName.setText(String.format("已连接到: %1$s", utilBluetooth.getConnectedName()));
                        break;
                    default://未连接状态 或 其他状态
                        tvConnectedName.setText("");
                        tvConnectedName.setVisibility(View.GONE);
                        break;
                }
                break;
        }
    }

    /**
     * 请求打开蓝牙的结果回调，重新广播以刷新蓝牙状态
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code re-runs the check. If the user declined, the adapter is still off, so
        // the disabled branch shows its panel and prompts again.
        if (requestCode == REQUEST_ENABLE_BT) {
            broadcastManager.sendBroadcast(BluetoothAdapter.ACTION_REQUEST_ENABLE);// 再广播
        }
    }

    boolean isBluetoothAvailable() {
        // True only when an adapter exists and is switched off; false when there is no adapter or
        // it is on.
        return defaultAdapter != null && !defaultAdapter.isEnabled();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops together all the local registrations made in onCreate for this receiver object.
        broadcastManager.unregisterReceiver(this);
        utilBluetooth.stopBluetoothService();
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch lets onDestroy finish in that case.
        try {
            activity.unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }


    @SuppressLint("MissingPermission")
    public static String getAddress(BluetoothAdapter bluetoothAdapter) {
        // Result cases: a null adapter or a null internal service gives null, and any other
        // address is returned as is. Only the placeholder constant triggers the reflective lookup,
        // and any reflection failure yields a fixed message text instead of an address.
        if (bluetoothAdapter == null)
            return null;
        String address = bluetoothAdapter.getAddress();
        if (!MARSHMELLOW_FAKE_MAC.equals(address))
            return address;
        try {
            // Reads BluetoothAdapter's private mService field by reflection and calls its
            // getAddress method. A missing field or method, a refused access or a thrown call all
            // land in the catch.
            Field mServiceField = BluetoothAdapter.class.getDeclaredField("mService");
            mServiceField.setAccessible(true);

            Object btManagerService = mServiceField.get(bluetoothAdapter);

            if (btManagerService == null)
                return null;
            address = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
        } catch (Exception ignored) {
            address = "无权限获取";
        }
        return address;
    }
}
