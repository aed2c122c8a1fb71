/*
 * Wraps the default Bluetooth adapter for an Activity: scanning for nearby devices, listing paired
 * ones, and binding to ServiceBluetooth to drive its sockets through the BluetoothService AIDL
 * interface. Scan results reach the Delegate through mFindBlueToothReceiver, which
 * startBluetoothDeviceDiscovery registers and stopBluetoothDeviceDiscovery unregisters, with
 * isStartDiscoveryBlueTooth keeping the two in step. startBluetoothService must run, and the
 * binding must complete, before the service-facing calls do anything; until then they return -1,
 * false or null, or do nothing. Failures inside those calls are printed and turned into the same
 * fallback values.
 */
package com.talretra.wifishare.service;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Set;

/**
 * 蓝牙相关工具
 */
public class UtilBluetooth {
    public static final String TAG = "UtilBluetooth";

    /**
     * Null on a device without Bluetooth; every adapter use checks for that except inside
     * discovery, which runs only after enableBluetoothDevice has passed.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private Activity activity;

    private BluetoothService bluetoothService;

    //启动检索蓝牙设备标识，默认是false
    private boolean isStartDiscoveryBlueTooth = false;

    //启动服务标识，默认是false，未启动
    private boolean isStartedService = false;
    private String currentConnectedAddress;     //当前已连接的蓝牙设备address

    /**
     * May be null; each callback checks it before use.
     */
    private Delegate mDelegate;
    private BluetoothServiceConnection serviceConnection;

    /**
     * A discovery left running from elsewhere is cancelled here, so a later scan starts fresh.
     */
    public UtilBluetooth(Activity activity, Delegate delegate) {
        this.activity = activity;
        mDelegate = delegate;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //正在检索时取消检索
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    public interface Delegate {
        void onSearchBluetoothDeviceFound(BluetoothDevice bluetoothDevice);

        void onSearchBluetoothDeviceFinish();

        void onConnectStart(String address);

        void onConnectSuccess(String address, String name);

        void onConnectFailed();
    }

    /**
     * Returns false without scanning when there is no adapter or Bluetooth is off; true means the
     * scan was requested.
     */
    public synchronized boolean startBluetoothDeviceDiscovery() {
        if (!enableBluetoothDevice()) {
            return false;
        }
        // A new search first drops the previous search's receivers, so each device is reported once.
        stopBluetoothDeviceDiscovery();

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        // One receiver is registered twice, once for each found device and once for the end of the
        // scan; a single unregister removes both.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        //为监听器mFindBlueToothReceiver注册filter
        activity.registerReceiver(mFindBlueToothReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(mFindBlueToothReceiver, filter);

        //开始扫描
        mBluetoothAdapter.startDiscovery();
        // Set after registration so stopBluetoothDeviceDiscovery knows there are receivers to
        // remove.
        isStartDiscoveryBlueTooth = true;

        return true;
    }

    /**
     * Does nothing unless a scan was started here; the flag is cleared first so a second call
     * cannot unregister the receiver again.
     */
    public synchronized void stopBluetoothDeviceDiscovery() {
        if (!isStartDiscoveryBlueTooth) {
            return;
        }

        isStartDiscoveryBlueTooth = false;

        activity.unregisterReceiver(mFindBlueToothReceiver);
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
        }
    }

    /**
     * Returns the role reported by the bound service, or -1 when unbound or when any exception is
     * thrown.
     */
    public int getType() {
        if (bluetoothService == null)
            return -1;

        try {
            return bluetoothService.getType();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns -1 when unbound or on any exception, so callers cannot tell those apart from a real
     * status.
     */
    public int getConnectStatus() {
        if (bluetoothService == null)
            return -1;

        try {
            return bluetoothService.getConnectStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * 开始监听外部蓝牙连接
     */
    public boolean startSocketAccept() {
        if (bluetoothService == null)
            return false;

        try {
            // True means the request reached the service, not that listening has begun.
            bluetoothService.startSocketAccept();
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 连接address，先停止外来连接，移除服务中的所有连接
     */
    public boolean startSocketConnect(String address) {
        // When the status is not STATE_NONE, both accept and connect are stopped before dialing
        // address; with no bound service the resulting NullPointerException is caught below and
        // false is returned.
        try {
            if (bluetoothService.getConnectStatus() != BluetoothPort.STATE_NONE) {
                bluetoothService.stopSocketAccept();
                bluetoothService.stopSocketConnect();
            }

            bluetoothService.startSocketConnect(address);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stops both listening and any outgoing connection; ignored while unbound.
     */
    public void stopSocket() {
        if (bluetoothService == null)
            return;

        try {
            bluetoothService.stopSocketAccept();
            bluetoothService.stopSocketConnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only RemoteException is caught here, unlike the status calls above.
     */
    public String getConnectedName() {
        if (bluetoothService == null)
            return null;

        try {
            return bluetoothService.getConnectedName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getConnectedAddress() {
        if (bluetoothService == null)
            return null;

        try {
            return bluetoothService.getConnectedAddress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    //蓝牙是否可用
    public boolean enableBluetoothDevice() {
        // True only when an adapter exists and is enabled.
        if (mBluetoothAdapter == null)
            return false;

        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 绑定蓝牙服务
     */
    public void startBluetoothService() {
        // Guarded by isStartedService so repeated calls bind once; BIND_AUTO_CREATE creates the
        // service if it is not running, and the binding goes through the application context.
        if (!isStartedService) {
            serviceConnection = new BluetoothServiceConnection();
            Intent service = new Intent(activity, ServiceBluetooth.class);
            activity.getApplicationContext().bindService(service, serviceConnection, Activity.BIND_AUTO_CREATE);
            // Connection-state broadcasts from ServiceBluetooth are received only while the
            // service is started.
            activity.registerReceiver(scannerReceiver, new IntentFilter(ServiceBluetooth.ACTION_CONNECT_STATE));
            isStartedService = true;
        }
    }

    /**
     * Clears the flag first, then unregisters the receiver and unbinds in reverse order of
     * startBluetoothService.
     */
    public void stopBluetoothService() {
        if (isStartedService) {
            isStartedService = false;
            activity.unregisterReceiver(scannerReceiver);
            activity.getApplicationContext().unbindService(serviceConnection);
        }
    }

    /**
     * Sets bluetoothService when the binding arrives, which unlocks the service-facing methods
     * above.
     */
    private class BluetoothServiceConnection implements ServiceConnection {
        boolean isConnected;

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into a BluetoothService proxy.
            bluetoothService = BluetoothService.Stub.asInterface(service);
        }
    }

    /**
     * 通过地址获取蓝牙设备名称
     */
    public String getBluetoothName(String address) {
        // Returns "" when there is no adapter; getRemoteDevice throws IllegalArgumentException for
        // a malformed address, and getName can return null.
        if (mBluetoothAdapter == null)
            return "";
        BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (bluetoothDevice == null) {
            return "";
        }

        return bluetoothDevice.getName();
    }

    /**
     * 获取配对的蓝牙设备
     */
    public BluetoothDevice[] getPairedBluetoothDevice() {
        // Copies the bonded set into an array in the set's iteration order; e.g. three bonded
        // devices give an array of length 3, and no adapter or no bonds give an empty array.
        if (mBluetoothAdapter == null)
            return new BluetoothDevice[0];
        Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
        BluetoothDevice[] result = new BluetoothDevice[devices.size()];
        if (devices.size() > 0) {
            int index = 0;
            for (BluetoothDevice device : devices) {
                result[index++] = device;
            }
        }

        return result;
    }

    /**
     * BluetoothReceiver接收相关广播
     */
    private final BroadcastReceiver mFindBlueToothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each found device is passed to the Delegate as it arrives, and the end of the scan
            // is reported separately.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //发现设备时
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (mDelegate != null) {
                    mDelegate.onSearchBluetoothDeviceFound(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                //完成检索时
                if (mDelegate != null) {
                    mDelegate.onSearchBluetoothDeviceFinish();
                }
            }
        }
    };

    /**
     * 接收连接状态广播
     */
    BroadcastReceiver scannerReceiver = new BroadcastReceiver() {
        // Registered for ServiceBluetooth.ACTION_CONNECT_STATE while the service is started; its
        // onReceive takes no action.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
}
