/*
 * Runs Bluetooth transfers as a bound, sticky Android service. Callers use the binder stub to make
 * a BluetoothPort either accept connections as a server or connect to an address as a client, and
 * the port reports back through one Handler. The handler turns those reports into app broadcasts:
 * connection state, received messages, file-transfer records stored through UtilFileAccess, and a
 * once-a-second transfer speed. onCreate sets up the adapter, storage helper, broadcaster and a
 * partial wake lock, and on Android O and later makes the service foreground; onDestroy stops the
 * port and releases the lock.
 */
package com.talretra.wifishare.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.common.FileAccess;
import com.talretra.wifishare.util.UtilFileAccess;
import com.dalvoro.common.Mylog;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.dalvoro.util.DalvoRoBroadcastManager;

import java.io.File;
import java.util.List;

public class ServiceBluetooth extends Service {

	public static final String TAG = "ServiceBluetoothPortYunew";

	/**
	 * 通知 连接状态 广播
	 */
	public static final String ACTION_CONNECT_STATE = "action.connect.state.bluetooth";
	
	/**
	 * Stays -1 until a start method runs; it then holds Constants.TYPE_SERVER or
	 * Constants.TYPE_CLIENT for the role last requested.
	 */
	private int serviceType = -1;
	
	private DalvoRoBroadcastManager broadcastManager;
	private UtilFileAccess utilFileAccess;
	
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothPort mBluetoothPort;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Set from MESSAGE_DEVICE_INFO and read by getConnectedName and getConnectedAddress, which
	 * expose it only while the port reports STATE_CONNECTED.
	 */
	private String connectedDeviceName;
	private String connectedDeviceAddress;

	/**
	 * Every port event arrives here, and all of the service's broadcasts are sent from here, so
	 * the port never talks to the broadcaster directly.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothPort.MESSAGE_STATE_CHANGE:
				Bundle bData = new Bundle();
				// For a status that matches no case, the bundle stays empty but the state
				// broadcast at the end of this case is still sent.
				switch(msg.getData().getInt ("status")) {
				case BluetoothPort.STATE_ACCEPTING:
					Mylog.info("等待连接");
					// 广播 ：等待连接
					bData.putInt("connect.state", BluetoothPort.STATE_ACCEPTING);
					break;
				case BluetoothPort.STATE_NONE:
					Mylog.info("断开链接");
					bData.putInt("connect.state", BluetoothPort.STATE_NONE);
					// 广播 ：断开连接
					break;
				case BluetoothPort.STATE_CONNECTING:
					Mylog.info("正在链接...");
					// 广播 ：连接中
					bData.putInt("connect.state", BluetoothPort.STATE_CONNECTING);
					break;
				case BluetoothPort.STATE_CONNECTED:
					Mylog.info("连接成功");
					// 广播 ：连接成功
					bData.putInt("connect.state", BluetoothPort.STATE_CONNECTED);
					// 开启实时速度
					mHandler.removeCallbacksAndMessages(null);
					mHandler.sendEmptyMessageDelayed(BluetoothPort.MESSAGE_SPEED, 1000);
					break;
				}
				broadcastManager.sendBroadcast(ACTION_CONNECT_STATE, bData);
				break;
			case BluetoothPort.MESSAGE_RECEIVED:
				broadcastManager.sendBroadcast(Constants.ACTION_NEW_MESSAGE, msg.obj);
				break;
			case BluetoothPort.MESSAGE_RECEIVED_FILE_INFO:
				File newFile = (File) msg.obj;
				if(newFile == null)
					return true;
				FileAccess fileAccess = new FileAccess();
				fileAccess.setDate(System.currentTimeMillis());
				fileAccess.setPath(newFile.getAbsolutePath());
				fileAccess.setStatus(FileAccess.STATUS_DOWNLOADING);
				fileAccess.setType(FileAccess.TYPE_RECEIVE);
				fileAccess.setUri(Scheme.FILE.wrap(newFile.getAbsolutePath()));
				// The record is read back by its URI so the broadcast carries the stored row,
				// which has the id that MESSAGE_RECEIVED_FILE_DATA needs.
				utilFileAccess.addNewFile(fileAccess);
				// The key is a file-scheme URI built from the absolute path, the same key that
				// MESSAGE_RECEIVED_FILE_DATA uses to find the record.
				fileAccess = utilFileAccess.getFileAccess(Scheme.FILE.wrap(newFile.getAbsolutePath()));
				broadcastManager.sendBroadcast(Constants.ACTION_FILE_RECEIVE_NEW, fileAccess);
				break;
			case BluetoothPort.MESSAGE_RECEIVED_FILE_DATA:
				File endFile = (File) msg.obj;
				if(endFile == null)
					return true;
				// A file with no record from MESSAGE_RECEIVED_FILE_INFO is ignored, so no end broadcast
				// is sent for it.
				fileAccess = utilFileAccess.getFileAccess(Scheme.FILE.wrap(endFile.getAbsolutePath()));
				if(fileAccess == null)
					return true;
				utilFileAccess.updateTransferFinish(fileAccess.getId(), FileAccess.STATUS_DOWNLOADED);
				broadcastManager.sendBroadcast(Constants.ACTION_FILE_RECEIVE_END, fileAccess);
				break;
			case BluetoothPort.MESSAGE_SPEED:
				// Speed is reported only while connected. The two values are the counts the port
				// returns since the last poll, so at a one-second interval they give bytes per
				// second.
				if(mBluetoothPort.getState() == BluetoothPort.STATE_CONNECTED) {
					long readSpeed = mBluetoothPort.popHasReadBytes();
					long writeSpeed = mBluetoothPort.popHasWriteBytes();

					Bundle bundle = new Bundle();
					// Speed is the sum of both directions. For example, read 300 and write 100
					// gives speed 400 and type 1; equal counts give type 0.
					bundle.putLong("speed", readSpeed + writeSpeed);
					bundle.putInt("type", readSpeed > writeSpeed ? 1 : 0);
					broadcastManager.sendBroadcast(Constants.ACTION_TRANSLATE_SPEED, bundle);
				}
				// 实时速度
				mHandler.sendEmptyMessageDelayed(BluetoothPort.MESSAGE_SPEED, 1000);
				break;
			case BluetoothPort.MESSAGE_DEVICE_INFO:
				// 记录连接的设备名称
				connectedDeviceName = msg.getData().getString("device.name");
				connectedDeviceAddress = msg.getData().getString("device.address");
				break;
			}
			return true;
		}
	});

	/**
	 * Binder interface given to bound clients. The port is created lazily here with the service's
	 * handler, so its events always reach the handler above.
	 */
	BluetoothService.Stub service = new BluetoothService.Stub() {

		@Override
		public void startSocketAccept() throws RemoteException {
			if(mBluetoothPort == null) {
                mBluetoothPort = new BluetoothPort(mHandler);
            }
            // Switching from the client role first stops the running port before the role becomes
            // server.
            if(serviceType == Constants.TYPE_CLIENT)
                stopSocketAccept();
			serviceType = Constants.TYPE_SERVER;
            // The port is started only when idle, so calling this again while it is accepting or
            // connected does not start it a second time.
            if(mBluetoothPort.getState() == BluetoothPort.STATE_NONE) {
                mBluetoothPort.start(false);
            }
		}

		@Override
		public void stopSocketAccept() throws RemoteException {
			if(mBluetoothPort == null)
                return;
            if(mBluetoothPort.getState() == BluetoothPort.STATE_NONE)
                return;
            mBluetoothPort.stop();
		}

		@Override
		public void startSocketConnect(String address) throws RemoteException {
			if(mBluetoothPort == null) {
                mBluetoothPort = new BluetoothPort(mHandler);
            }
			// Switching from the server role stops the running port before the connection is made.
			if(serviceType == Constants.TYPE_SERVER)
				stopSocketConnect();
            serviceType = Constants.TYPE_CLIENT;
            // getRemoteDevice needs a valid Bluetooth address string; the connect call runs
            // whatever state the port is in.
            mBluetoothPort.connect(mBluetoothAdapter.getRemoteDevice(address), false);
		}

		@Override
		public void stopSocketConnect() throws RemoteException {
            if(mBluetoothPort == null)
                return;
            if(mBluetoothPort.getState() == BluetoothPort.STATE_NONE)
                return;
            mBluetoothPort.stop();
		}

		@Override
		public int getConnectStatus() throws RemoteException {
            // With no port created yet the status is reported as STATE_NONE rather than failing.
            if(mBluetoothPort == null)
                return BluetoothPort.STATE_NONE;
            return mBluetoothPort.getState();
		}

		@Override
		public int getType() throws RemoteException {
			return serviceType;
		}

		@Override
		public String getConnectedName() throws RemoteException {
			// Returns null unless connected, so a name left from an earlier connection is not
			// exposed.
			if(getConnectStatus() != BluetoothPort.STATE_CONNECTED)
				return null;
			return connectedDeviceName;
		}

		@Override
		public String getConnectedAddress() throws RemoteException {
			if(getConnectStatus() != BluetoothPort.STATE_CONNECTED)
				return null;
			return connectedDeviceAddress;
		}

		@Override
		public boolean sendData(byte[] data) throws RemoteException {
			if(getConnectStatus() != BluetoothPort.STATE_CONNECTED)
				return false;
			// Writes go through the port's connected thread; the boolean result is passed back to
			// the caller unchanged.
			return mBluetoothPort.getConnectedThread().write(data);
		}

		@Override
		public boolean sendFile(int fileId, String path) throws RemoteException {
			if(getConnectStatus() != BluetoothPort.STATE_CONNECTED)
				return false;
			// The file id is not passed to the port.
			return mBluetoothPort.getConnectedThread().write(path, null);
		}

		@Override
		public boolean isTranslateFile() throws RemoteException {
			if(getConnectStatus() != BluetoothPort.STATE_CONNECTED)
				return false;
			// Reports whether the port is receiving file data, and false whenever there is no
			// connection.
			return mBluetoothPort.isReceivingFileData();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Mylog.d(TAG, "Service onCreate");
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		utilFileAccess = new UtilFileAccess(getApplicationContext());
		broadcastManager = DalvoRoBroadcastManager.getInstance(getApplicationContext());
		// Removes any messages left on the handler before the service starts work.
		mHandler.removeCallbacksAndMessages(null);
		acquireWakeLock();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "wifi_share_channel";
			String channelName = "无线共享蓝牙传输服务";
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(notificationChannel);
			Notification notification = new NotificationCompat.Builder(this, channelId)
					.setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("等待蓝牙文件传输...")
					.build();
			// Notification id 1 keeps the service in the foreground on Android O and later; older
			// versions skip the channel and run it as a plain started service.
			startForeground(1, notification);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Mylog.info(TAG, "Service onBind");
		return service;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Mylog.info(TAG, "Service onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is not read.
		return START_STICKY;
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		Mylog.info(TAG, "Service unbindService");
		super.unbindService(conn);
	}

	@Override
	public void onDestroy() {
		try {
			// Both stop methods return early when there is no port or it is already idle, so
			// calling both during teardown is harmless.
			service.stopSocketAccept();
			service.stopSocketConnect();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		releaseWakeLock();
		// Only MESSAGE_SPEED is removed, which ends the self-rescheduling speed loop.
		mHandler.removeMessages(BluetoothPort.MESSAGE_SPEED);
		super.onDestroy();
	}

	/**
	 * Creates and acquires the lock only once. The tag is the canonical name of the runtime class,
	 * and the lock stays held until releaseWakeLock.
	 */
	private void acquireWakeLock() {
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			@SuppressWarnings("deprecation")
			int wakeLockLevel = PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE;
			wakeLock = pm.newWakeLock(wakeLockLevel, super.getClass().getCanonicalName());
			if (null != wakeLock) {
				Mylog.info(TAG, "-wakeLock-", "wakelock acquireWakeLock");
				wakeLock.acquire();
			}
		}
	}

	// 释放设备电源锁
	private void releaseWakeLock() {
		// Clearing the field after release lets a later acquireWakeLock create a new lock.
		if (null != wakeLock && wakeLock.isHeld()) {
			Mylog.info(TAG, "-releaseWakeLock-", "wakelock releaseWakeLock");
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * 判断服务是否还在运行
	 * 
	 * @param cls
	 *            Service 的类
	 * @return true 存活
	 */
	private boolean isServiceRunning(Class<?> cls) {
		// Compares each running service's class name with the name of cls, stopping at the first
		// match; an empty list gives false.
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> serviceList = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		String className = cls.getName();
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			RunningServiceInfo serviceInfo = serviceList.get(i);
			ComponentName serviceName = serviceInfo.service;
			if (serviceName.getClassName().equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
