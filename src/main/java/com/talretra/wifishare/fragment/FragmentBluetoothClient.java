/*
 * Lists nearby Bluetooth devices for the client side and connects to the one the user taps.
 * MyAdapter drives discovery: a page load starts UtilBluetooth discovery, each found device
 * arrives through the Delegate callbacks as a one-item page, and a null device closes the search.
 * A tap records connectingAddress, stops any search and connects after a short delay. The outcome
 * arrives as ACTION_CONNECT_STATE, which either swaps the list for the ripple panel and schedules
 * ad loads or resets the list. Page switches and the settings dialog stop discovery and the
 * socket.
 */
package com.talretra.wifishare.fragment;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.dalvoro.view.pullrefresh.AbsPullListView;
import com.dalvoro.view.pullrefresh.AbsPullRefreshListView;
import com.dalvoro.view.pullrefresh.PullRefreshAdapterAbsListView;
import com.dalvoro.view.pullrefresh.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FragmentBluetoothClient extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object>, UtilBluetooth.Delegate {
    private ActivityMain activity;
    View rootView;

    @InjectId(id = R.id.plv_data)
    PullRefreshListView pullRefreshListView;
    @InjectId(id = R.id.ll_devices)
    LinearLayout llDevices;
    @InjectId(id = R.id.rl_ble_cle_start)
    RelativeLayout rlStart;
    @InjectId(id = R.id.rb_ble_cle)
    RippleBackground rbStart;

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
    MyAdapter adapter;

    private UtilBluetooth utilBluetooth;
    /**
     * Address of the device being connected. getItemView shows the row spinner for the matching
     * address, and it is cleared to null on any connect state other than STATE_CONNECTED.
     */
    private String connectingAddress = null;

    /**
     * Bound to the looper of the thread that constructs the fragment. what 1 retries
     * startSocketAccept once a second until it returns true, and what 2 to 6 load native ads into
     * flAD1 to flAD5. onPause clears all pending messages.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {// 开始监听连接，失败则稍后重试
                if (!utilBluetooth.startSocketAccept()) {
                    mHandler.sendEmptyMessageDelayed(1, 1000);
                }
            } else if (message.what == 2) {
                UtilADView.loadNativeADView(getActivity(), flAD1);
            } else if (message.what == 3) {
                UtilADView.loadNativeADView(getActivity(), flAD2);
            } else if (message.what == 4) {
                UtilADView.loadNativeADView(getActivity(), flAD3);
            } else if (message.what == 5) {
                UtilADView.loadNativeADView(getActivity(), flAD4);
            } else if (message.what == 6) {
                UtilADView.loadNativeADView(getActivity(), flAD5);
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ActivityMain) getActivity();
        // Unlike the parent page, this helper gets the fragment as its delegate, so discovery
        // results call back into onSearchBluetoothDeviceFound and onSearchBluetoothDeviceFinish.
        utilBluetooth = new UtilBluetooth(activity, this);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same caching as the parent page: the view is built once, but initializingData runs on
        // every onCreateView.
        if (rootView == null) {
            rootView = initializingView(inflater, container);
            initializingData();
        } else {
            initializingData();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private View initializingView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_bluetooth_client, container, false);
        Injector.injecting(this, view);

        // A page size of 1 matches newDevice, which hands the adapter one device per
        // onLoadingSuccess call.
        adapter = new MyAdapter(pullRefreshListView, new ArrayList<>());
        adapter.setPageSize(1);

        int textColor = ActivityCompat.getColor(activity, R.color.color_text_gray);
        pullRefreshListView.loadingView.errorImageView.setImageResource(R.drawable.loading_error);
        pullRefreshListView.loadingView.errorHint.setTextColor(textColor);
        pullRefreshListView.loadingView.errorHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        pullRefreshListView.loadingView.emptyImageView.setImageResource(R.drawable.loading_empty_order);
        pullRefreshListView.loadingView.emptyHint.setTextColor(textColor);
        pullRefreshListView.loadingView.emptyHint.setText("没有搜索到蓝牙设备~");
        pullRefreshListView.loadingView.emptyHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        pullRefreshListView.loadingView.emptyBtn.setText("重新搜索蓝牙设备");

        pullRefreshListView.loadingView.loadingHint.setText("正在搜索蓝牙设备...");
        pullRefreshListView.loadingView.loadingHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        adapter.loadingMoreView.loadingText.setTextColor(textColor);
        adapter.loadingMoreView.loadingText.setText("正在搜索蓝牙设备....");
        adapter.loadingMoreView.loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        adapter.notMoreView.textView.setTextColor(textColor);
        adapter.notMoreView.textView.setText("已经搜索完毕");
        adapter.notMoreView.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        adapter.initializingData();

        // Registered here rather than in onCreate, so they are added once with the cached view and
        // removed in onDestroy.
        broadcastManager.registerReceiver(this, Constants.ACTION_HOME_TYPE_CHANGE);
        broadcastManager.registerReceiver(this, ServiceBluetooth.ACTION_CONNECT_STATE);
        broadcastManager.registerReceiver(this, DialogBluetoothSetting.ACTION_BLUETOOTH_SETTING);
        return view;
    }

    private void initializingData() {
        // Runs on every onCreateView, including when the cached view is reused, as do the ad loads
        // below.
        utilBluetooth.startBluetoothService();
        if (Constants.isShowAD()) {
            UtilADView.loadAlertADView(getActivity(), 10, 1, true);
            UtilADView.loadBannerADView(getActivity(), flAD0);
        }
    }

    @Override
    public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object data) {
        switch (intent.getAction()) {
            case Constants.ACTION_HOME_TYPE_CHANGE:                 //主页切换 蓝牙，文件。。。
            case DialogBluetoothSetting.ACTION_BLUETOOTH_SETTING:   //蓝牙弹窗
                // newDevice(null) clears isSearching before discovery and the socket are stopped,
                // so a later resume can start a fresh search.
                adapter.newDevice(null);
                utilBluetooth.stopBluetoothDeviceDiscovery();
                utilBluetooth.stopSocket();
                break;
            case ServiceBluetooth.ACTION_CONNECT_STATE:            //连接状态改变
                switch (intent.getIntExtra("connect.state", -1)) {
                    // Falls through into default on purpose: a failure of this page's connect (type 2,
                    // not the receive page's listening stopped) shows the toast, then shares the reset
                    // of connectingAddress and the device list.
                    case BluetoothPort.STATE_NONE:// 连接失败
                        if (utilBluetooth.getType() == Constants.TYPE_CLIENT)
                            toast("连接失败 请重试");
                    // Covers disconnects and any other state that is not connected. Nulling
                    // connectingAddress and then redrawing hides the row spinner, the list comes
                    // back and the ripple panel is hidden.
                    default:
                        connectingAddress = null;
                        llDevices.setVisibility(View.VISIBLE);
                        rlStart.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        return;
                    case BluetoothPort.STATE_CONNECTED:// 连接成功
                        toast("连接成功");
                        llDevices.setVisibility(View.GONE);
                        rlStart.setVisibility(View.VISIBLE);
                        // Ads are staggered at 500, 800, 900, 1000 and 1200 ms through mHandler,
                        // so pausing the page before they fire cancels them.
                        if (Constants.isShowAD()) {
                            mHandler.sendEmptyMessageDelayed(2, 500);
                            mHandler.sendEmptyMessageDelayed(3, 800);
                            mHandler.sendEmptyMessageDelayed(4, 900);
                            mHandler.sendEmptyMessageDelayed(5, 1000);
                            mHandler.sendEmptyMessageDelayed(6, 1200);
                        }
                        return;
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        rbStart.startRippleAnimation();
        // Only a not-connected status (-1 or STATE_NONE) can start a search, and only when none is
        // running and the list is empty. For example, returning with three devices listed keeps
        // them and starts nothing.
        switch (utilBluetooth.getConnectStatus()) {
            case -1:
            case BluetoothPort.STATE_NONE:
                // These returns also skip the permission check below, so it runs only when a new
                // search starts or the status is some other value.
                if (adapter.isSearching)
                    return;
                if (adapter.getCount() > 0)
                    return;
                adapter.initializingData();
                break;
        }
        // Uses request code 0x01. The fragment's own requestPermissions is used from Android 6,
        // where runtime permissions exist, and ActivityCompat otherwise.
        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// 请求权限
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0x01);
            } else {
                ActivityCompat.requestPermissions(this.getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0x01);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        rbStart.stopRippleAnimation();
        // Removes every pending message and runnable, including ad loads, accept retries and a
        // tapped device's delayed connect.
        mHandler.removeCallbacksAndMessages(null);
        utilBluetooth.stopBluetoothDeviceDiscovery();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service started in initializingData and drops the receivers registered in
        // initializingView.
        utilBluetooth.stopBluetoothService();
        broadcastManager.unregisterReceiver(this);
    }

    @Override
    public void onSearchBluetoothDeviceFound(BluetoothDevice device) {
        // Each found device goes through newDevice's name and duplicate filters before it is
        // listed.
        adapter.newDevice(device);
    }

    @Override
    public void onSearchBluetoothDeviceFinish() {
        // The end of discovery is reported as a null device, which clears isSearching.
        adapter.newDevice(null);
    }

    /**
     * Left empty; the connect UI is driven by ACTION_CONNECT_STATE in onReceiveDalvoRoBroadcast.
     */
    @Override
    public void onConnectStart(String address) {

    }

    @Override
    public void onConnectSuccess(String address, String name) {

    }

    @Override
    public void onConnectFailed() {

    }

    class MyAdapter extends PullRefreshAdapterAbsListView<BluetoothDevice> implements View.OnClickListener {
        /**
         * Guards against overlapping discoveries. It is set in loadingPageData and cleared by
         * newDevice(null) or by a row tap during a search.
         */
        boolean isSearching = false;

        public MyAdapter(AbsPullRefreshListView<AbsPullListView> pullListView, List<BluetoothDevice> datas) {
            super(pullListView, datas);
        }

        @Override
        public void loadingPageData(int curPage, int pageSize) {// 开始加载下一页数据
            if (isSearching)
                return;
            isSearching = true;
            utilBluetooth.startBluetoothDeviceDiscovery();
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. The click listener is set once per inflated view, and the device
            // is re-tagged on each bind so that a click reads the current item.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_listview_bluetooth, parent, false);
                convertView.setOnClickListener(this);
            }

            TextView tvName = convertView.findViewById(R.id.tv_name);
            TextView tvAddress = convertView.findViewById(R.id.tv_address);
            RelativeLayout rlLoading = convertView.findViewById(R.id.rl_loading);

            BluetoothDevice item = getItem(position);
            convertView.setTag(R.id.value, item);

            tvName.setText(String.format("蓝牙名称: %1$s", item.getName()));
            tvAddress.setText(String.format("蓝牙地址: %1$s", item.getAddress()));
            // The spinner shows on the row whose address equals connectingAddress; with
            // connectingAddress null no row matches.
            rlLoading.setVisibility(item.getAddress().equals(connectingAddress) ? View.VISIBLE : View.GONE);
            return convertView;
        }

        void newDevice(BluetoothDevice bluetoothDevice) {
            if (bluetoothDevice == null) {// 搜索完毕
                isSearching = false;
                onLoadingSuccess(null);
            } else if (bluetoothDevice != null && bluetoothDevice.getName() != null) {// 不在列表中，则添加
                // Duplicate addresses are dropped on every page.
                for (int i = 0; i < getDataCount(); i++) {
                    if (getListData().get(i).getAddress().equals(bluetoothDevice.getAddress())) {
                        return;
                    }
                }
                // Devices with a null name are never listed. A new address is appended as a
                // one-item page.
                ArrayList<BluetoothDevice> list = new ArrayList<>();
                list.add(bluetoothDevice);
                onLoadingSuccess(list);
            }
        }

        @Override
        public void onClick(View view) {
            // The device comes from the tag set in getItemView.
            final BluetoothDevice device = (BluetoothDevice) view.getTag(R.id.value);

            RelativeLayout rlLoading = view.findViewById(R.id.rl_loading);
            rlLoading.setVisibility(View.VISIBLE);
            connectingAddress = device.getAddress();

            // Any ongoing search is stopped and closed out before connecting.
            if (isSearching) {
                isSearching = false;
                utilBluetooth.stopBluetoothDeviceDiscovery();
                onLoadingSuccess(null);
            }
            // The connect runs 800 ms later on mHandler, so an onPause within that window cancels
            // it while connectingAddress stays set.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    utilBluetooth.startSocketConnect(device.getAddress());
                }
            }, 800);
        }
    }
}
