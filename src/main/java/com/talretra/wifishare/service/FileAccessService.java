/*
 * Runs a foreground service that sends queued file records over whichever link, Wi-Fi or
 * Bluetooth, most recently broadcast a connected state. onCreate binds both transport services,
 * wraps each in a TranslateService connection, and subscribes to message, record and
 * connection-state broadcasts. onReceiveDalvoRoBroadcast picks the current link and starts a
 * FileAccessDataBaseThread worker. The worker reads unsent records through UtilFileAccess, queues
 * them in fileAccessStack, sends each with up to two tries, writes the status back and broadcasts
 * start and end events. Each trigger checks the shared isStarting flag and starts a worker only
 * when it is false; the worker sets the flag in start() and clears it when run ends.
 */
package com.talretra.wifishare.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.common.FileAccess;
import com.talretra.wifishare.message.common.ChatConstant;
import com.talretra.wifishare.message.common.CommandHelper;
import com.talretra.wifishare.message.model.BaseMessage;
import com.talretra.wifishare.util.UtilFileAccess;
import com.dalvoro.common.Mylog;
import com.dalvoro.util.DalvoRoBroadcastManager;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 负责传输文件的服务
 */
public class FileAccessService extends Service implements DalvoRoBroadcastManager.Receiver<Object> {
    public static final String TAG = "FileAccessService";

    private boolean isStarting;//是否启动了
    private DalvoRoBroadcastManager broadcastManager;//接收各种消息
    private BluetoothServiceConnection bluetoothServiceConnection;//蓝牙通信
    private WifiServiceConnection wifiServiceConnection;//wifi通信
    private Handler handler;//消息处理
    private UtilFileAccess utilFileAccess;//文件操作工具
    private boolean isDestroy;//是否销毁

    /**
     * Null until the first connected broadcast arrives; while it is null, a worker returns at once
     * without sending anything.
     */
    private TranslateService translateService;//当前正在使用的连接
    /**
     * Holds the most recent worker; each trigger replaces it with a new FileAccessDataBaseThread.
     */
    private Thread thread;

    @Override public void onCreate() {
        Mylog.info("创建:" + TAG);
        super.onCreate();
        this.handler = new Handler(new Handler.Callback() {
            @Override public boolean handleMessage(Message msg) {
                return false;
            }
        });
        this.utilFileAccess = new UtilFileAccess(this);
        this.broadcastManager = DalvoRoBroadcastManager.getInstance(this);

        // 绑定Wi-Fi传输服务
        this.wifiServiceConnection = new WifiServiceConnection();
        // 绑定蓝牙服务
        this.bluetoothServiceConnection = new BluetoothServiceConnection();
        // Both transports are bound with BIND_AUTO_CREATE, so each service is created if it is not
        // running. Their stubs arrive later in onServiceConnected, and until then isConnected on
        // that connection reports false.
        bindService(new Intent(this, ServiceWiFi.class), this.wifiServiceConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, ServiceBluetooth.class), this.bluetoothServiceConnection, BIND_AUTO_CREATE);
        // 注册广播
        broadcastManager.registerReceiver(this, Constants.ACTION_NEW_MESSAGE);//新消息
        broadcastManager.registerReceiver(this, Constants.ACTION_FILE_ACCESS_NEW);//新增加了文件
        broadcastManager.registerReceiver(this, Constants.ACTION_CLEAN_SEND_RECORD);//清理发送记录
        broadcastManager.registerReceiver(this, Constants.ACTION_UPDATE_SEND_RECORD);//更新发送文件
        // 注册IO广播
        broadcastManager.registerReceiver(this, ServiceWiFi.ACTION_CONNECT_STATE);// 连接状态变化
        broadcastManager.registerReceiver(this, ServiceBluetooth.ACTION_CONNECT_STATE);

        // Android 8.0以上启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "wifi_share_channel";
            String channelName = "无线共享文件传输服务";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel is created before the notification is built with its id, because from
            // Android 8.0 a notification posted to an unknown channel is not shown.
            createNotificationChannel(channelId, channelName, importance);

            Notification notification = new NotificationCompat.Builder(this, channelId).setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("等待文件传输中...").build();
            // Below Android 8.0 no notification is posted and the service runs as a plain started
            // service.
            startForeground(1, notification);
        }
    }

    // 创建通知渠道
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }

    @Override public IBinder onBind(Intent intent) {
        Mylog.info("绑定:" + TAG);
        // Returning null gives binding clients no interface; the service is driven by startService
        // and by broadcasts.
        return null;
    }

    /**
     * Like the broadcast triggers, this path starts a worker only when none is running.
     * START_STICKY has the system restart the service after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Mylog.info("启动:" + TAG);
        if (!this.isStarting) {
            this.thread = new FileAccessDataBaseThread();
            this.thread.start();
        }
        return START_STICKY;
    }

    @Override public void unbindService(ServiceConnection connection) {
        Mylog.info("解绑:" + TAG);
        super.unbindService(connection);
    }


    @Override public void onDestroy() {
        Mylog.info("销毁:" + TAG);
        super.onDestroy();
        // Setting the flag does not interrupt a running worker; the worker reads it between
        // batches and stops there.
        isDestroy = true;
        unbindService(wifiServiceConnection);
        unbindService(bluetoothServiceConnection);
        broadcastManager.unregisterReceiver(this);//删除所有消息监听
    }

    @Override public void onReceiveDalvoRoBroadcast(Context context, Intent intent, Object extra) {
        switch (intent.getAction()) {
            case ServiceWiFi.ACTION_CONNECT_STATE:// 有Wi-Fi连接状态发生变化
                int wifiStatus = intent.getIntExtra("connect.state", -1);
                if (wifiStatus == WiFiPort.STATE_CONNECTED) { // Wi-Fi连接已成功
                    // The old link's worker is stopped only when a worker is running and the
                    // previous link was Bluetooth. A repeated Wi-Fi connected event just reassigns
                    // the same connection.
                    if (this.translateService == bluetoothServiceConnection && this.isStarting) { // 原来使用的是蓝牙，先停止蓝牙文件传输
                        this.translateService.stopFileAccessThread();
                    }
                    this.translateService = this.wifiServiceConnection;
                    // startFileAccessThread waits before starting a worker and does nothing while
                    // isStarting is true, so repeated connection events start no second worker
                    // once the flag is set.
                    this.translateService.startFileAccessThread();
                }
                break;
            case ServiceBluetooth.ACTION_CONNECT_STATE:
                int bluetoothStatus = intent.getIntExtra("connect.state", -1);
                if (bluetoothStatus == BluetoothPort.STATE_CONNECTED) { // 蓝牙已成功
                    if (this.translateService == wifiServiceConnection && this.isStarting) { // 原来使用的是Wi-Fi，先停止Wi-Fi传输
                        this.translateService.stopFileAccessThread();
                    }
                    this.translateService = this.bluetoothServiceConnection;
                    this.translateService.startFileAccessThread();
                }
                break;
            // Neither action needs a payload, because the worker reads unsent records from the
            // database itself.
            case Constants.ACTION_UPDATE_SEND_RECORD:
            case Constants.ACTION_FILE_ACCESS_NEW:
                if (this.isStarting) {
                    return;
                }
                this.thread = new FileAccessDataBaseThread();
                this.thread.start();
                break;
            case Constants.ACTION_CLEAN_SEND_RECORD:
                // Only the in-memory queue is cleared; the database records and a running worker's
                // set of taken ids are left as they are.
                this.cleanFileAccess();
                break;
            case Constants.ACTION_NEW_MESSAGE: // 收到了新消息
                // The extra is cast without a type check, so this action must carry a BaseMessage
                // or null.
                BaseMessage message = (BaseMessage) extra;
                if (message == null) {
                    return;
                }

                // When the peer reports a finished transfer, a worker is started after an 800 ms
                // delay. isStarting is checked both before and after the delay, because another
                // trigger may start a worker during the wait.
                if (message.getMsgType() == ChatConstant.VISE_COMMAND_TRANSLATE_FINISH) {
                    if (this.isStarting) { // 文件传输已正在进行，此时不能再进行文件传输
                        return;
                    }
                    // 开启新的线程去检查和传输文件
                    new Thread(new Runnable() {
                        @Override public void run() {
                            try {
                                Thread.sleep(800);
                                if (isStarting) {
                                    return;
                                }
                                thread = new FileAccessDataBaseThread();
                                thread.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
                break;
        }
    }

    // 文件操作任务的栈
    private List<FileAccess> fileAccessStack = new LinkedList<>();

    // 压入一个文件操作
    void pushFileAccess(FileAccess fileAccess) {
        // 判断文件是否已处于堆栈中
        for (int i = 0; fileAccessStack != null && i < fileAccessStack.size(); i++) {
            // Records are matched by id with equals, so a record whose id is already queued is
            // ignored.
            if (fileAccess.getId().equals(fileAccessStack.get(i).getId())) {
                return;
            }
        }
        synchronized (fileAccessStack) {
            // New entries go to the front and popFileAccess takes from the back, so records leave
            // in push order. Pushing A, B, C gives [C, B, A], and the first pop returns A.
            fileAccessStack.add(0, fileAccess);
        }
    }

    // 弹出一个文件操作
    FileAccess popFileAccess() {
        synchronized (fileAccessStack) {
            if (fileAccessStack.isEmpty()) {
                return null;
            } else {
                // The end of the list holds the oldest entry.
                return fileAccessStack.remove(fileAccessStack.size() - 1);
            }
        }
    }

    // 清空栈
    void cleanFileAccess() {
        synchronized (fileAccessStack) {
            fileAccessStack.clear();
        }
    }

    // 文件传输所用连接的接口，负责连接状态和发送消息或文件
    interface TranslateService {

        // 当前连接是否已连接状态
        boolean isConnected() throws RemoteException;

        // 当前连接是否正在传输文件
        boolean isTranslateFile() throws RemoteException;

        // 发送字节数据（协议拼装后的数据）
        boolean sendData(byte[] data) throws RemoteException;

        // 发送文件（连接协议无关）
        boolean sendFile(int fileId, String path) throws RemoteException;

        // 启动文件传输工作线程
        void startFileAccessThread();

        // 停止文件传输工作线程
        void stopFileAccessThread();
    }

    //----------------------------内部类----------------------------

    // 文件传输线程
    class FileAccessDataBaseThread extends Thread {
        /**
         * Set once a record is popped and read after the loop to decide whether to send the
         * file-finish command. A run that queued nothing sends no finish command.
         */
        boolean startTranslateFile = false;

        @Override public synchronized void start() {
            // isStarting is set on the calling thread before the new thread runs, so a trigger
            // arriving right after start() already sees it as true. The finally block in run
            // clears it on every exit path, including early returns and exceptions.
            isStarting = true;
            super.start();
        }

        @Override public void run() {
            try {
                // The run ends at once if no link has been chosen, the link is not connected, or
                // the remote side is already transferring a file.
                if (translateService == null || !translateService.isConnected() || translateService.isTranslateFile()) {
                    return;
                }

                // Rows already taken in this run (sent, failed twice, or with no file) are not taken
                // again, so the run ends once every unsent row has had its turn.
                Set<Integer> taken = new HashSet<>();
                // 遍历文件操作数据库，将符合条件的文件操作添加到传输栈中
                while (true)
                {
                    // The database is queried again after each drained batch, so records added
                    // while sending join the next batch.
                    List<FileAccess> transList = utilFileAccess.getAllFileToSend();
                    if (transList == null || transList.isEmpty()) {
                        break;
                    }
                    for (int i = 0; i < transList.size(); i++) {
                        if (taken.add(transList.get(i).getId())) {
                            pushFileAccess(transList.get(i));
                        }
                    }
                    // If nothing was queued after the pushes, every returned id was already taken
                    // and the outer loop ends.
                    if (fileAccessStack.isEmpty()) {
                        break;
                    }

                    // Drains everything queued before querying the database again.
                    while (!fileAccessStack.isEmpty()) {
                        // The flag is set before the null check, so it becomes true as soon as the
                        // queue was found non-empty.
                        startTranslateFile = true;
                        FileAccess fileAccess = popFileAccess();
                        if (fileAccess == null) {
                            break;
                        }

                        File file = new File(fileAccess.getPath());
                        if (!file.exists()) {
                            // A file that is no longer on disk is skipped for this run, and its
                            // record is not updated.
                            continue;
                        }

                        // 判断是否还在连接中
                        if (!translateService.isConnected()) {
                            // Losing the link mid-batch ends the run, and any entries still queued
                            // stay in fileAccessStack.
                            return;
                        }

                        // 发送正在传输文件信息的广播
                        utilFileAccess.updateTransferStart(fileAccess.getId(), translateService == bluetoothServiceConnection ? FileAccess.TRANSFER_TYPE_BLUETOOTH : FileAccess.TRANSFER_TYPE_WIFI, FileAccess.STATUS_UPLOADING);
                        Bundle bundleSend = new Bundle();
                        bundleSend.putInt("id", fileAccess.getId());
                        broadcastManager.sendBroadcast(Constants.ACTION_TRANSLATE_START, bundleSend);

                        boolean isSuccess = false;
                        int attempts = 0;
                        // 传输文件
                        do {
                            // Each attempt writes and broadcasts its own result. A failure
                            // followed by a success records FAIL and then UPLOADED and sends two
                            // end events; after two failures the record stays FAIL and the queue
                            // moves on.
                            isSuccess = translateService.sendFile(fileAccess.getId(), fileAccess.getPath());
                            attempts++;

                            // 发送传输文件后的广播
                            Bundle bundle = new Bundle();
                            bundle.putInt("id", fileAccess.getId());
                            if (isSuccess) {
                                bundle.putInt("status", FileAccess.STATUS_UPLOADED);
                                utilFileAccess.updateTransferFinish(fileAccess.getId(), FileAccess.STATUS_UPLOADED);
                            } else {
                                bundle.putInt("status", FileAccess.STATUS_FAIL);
                                utilFileAccess.updateTransferStatus(fileAccess.getId(), FileAccess.STATUS_FAIL);
                            }
                            broadcastManager.sendBroadcast(Constants.ACTION_TRANSLATE_END, bundle);

                            // 判断是否继续
                            if (!translateService.isConnected()) {
                                return;
                            }
                        } while (!isSuccess && attempts < 2);
                    }

                    // 如果此时service被停用了
                    if (isDestroy) {
                        return;
                    }
                }

                // 如果已不再连接状态
                if (!translateService.isConnected()) {
                    return;
                }
                // The finish command goes out only over a link that is still connected, once per
                // run that sent at least one record.
                if (startTranslateFile) {
                    //本次文件发送完毕;
                    translateService.sendData(CommandHelper.pkgFileFinish());
                }
                startTranslateFile = false;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isStarting = false;
            }
        }
    }

    // Wi-Fi连接
    class WifiServiceConnection implements ServiceConnection, TranslateService {

        /**
         * Set from the binder in onServiceConnected; it is null until then.
         */
        private WiFiService wiFiService;
        private boolean serviceConnected;

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder as a WiFiService proxy, so each call below is a remote
            // call that may throw RemoteException.
            this.wiFiService = WiFiService.Stub.asInterface(service);
            serviceConnected = true;
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the old stub is kept, but isConnected checks the flag
            // first.
            serviceConnected = false;
        }

        @Override public void startFileAccessThread() {
            if (isStarting) {
                return;
            }
            // 开启新的线程去检查和传输文件
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // A link of server type waits 2000 ms before the worker starts and any
                        // other type waits 800 ms; the flag is checked again after the wait.
                        Thread.sleep(WifiServiceConnection.this.wiFiService.getType() == Constants.TYPE_SERVER ? 2000 : 800);
                        if (isStarting) {
                            return;
                        }
                        thread = new FileAccessDataBaseThread();
                        thread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override public void stopFileAccessThread() {
        }

        /**
         * The link counts as connected only when the service is bound, its stub is present and the
         * remote reports STATE_CONNECTED.
         */
        @Override public boolean isConnected() throws RemoteException {
            if (!serviceConnected) {
                return false;
            }
            if (this.wiFiService == null) {
                return false;
            }
            return this.wiFiService.getConnectStatus() == WiFiPort.STATE_CONNECTED;
        }

        @Override public boolean isTranslateFile() throws RemoteException {
            // Each remote call is guarded by isConnected, so an unbound or disconnected link
            // answers false instead of calling the stub.
            if (!this.isConnected()) {
                return false;
            }
            return this.wiFiService.isTranslateFile();
        }

        @Override public boolean sendData(byte[] data) throws RemoteException {
            if (!this.isConnected()) {
                return false;
            }
            return this.wiFiService.sendData(data);
        }

        @Override public boolean sendFile(int fileId, String path) throws RemoteException {
            if (!this.isConnected()) {
                return false;
            }

            // A false result, whether from the guard or from the remote, makes the worker record
            // that attempt as failed.
            return this.wiFiService.sendFile(fileId, path);
        }
    }

    // 蓝牙连接
    class BluetoothServiceConnection implements ServiceConnection, TranslateService {

        /**
         * Set from the binder in onServiceConnected; it is null until then.
         */
        private BluetoothService bluetoothService;
        private boolean serviceConnected;

        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            this.bluetoothService = BluetoothService.Stub.asInterface(service);
            serviceConnected = true;
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // As with Wi-Fi, the stale stub is kept and only the flag is cleared.
            serviceConnected = false;
        }

        @Override public void startFileAccessThread() {
            if (isStarting) {
                return;
            }

            // 开启新的线程去检查和传输文件
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // Uses the same delays as Wi-Fi, 2000 ms for server type and 800 ms
                        // otherwise, and reads the type from the stub without first checking the
                        // connection.
                        Thread.sleep(bluetoothService.getType() == Constants.TYPE_SERVER ? 2000 : 800);
                        if (isStarting) {
                            return;
                        }
                        thread = new FileAccessDataBaseThread();
                        thread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        @Override public void stopFileAccessThread() {
        }

        @Override public boolean isConnected() throws RemoteException {
            if (!serviceConnected) {
                return false;
            }
            if (this.bluetoothService == null) {
                return false;
            }
            // Compares against BluetoothPort.STATE_CONNECTED, the same constant the connection
            // broadcast handler checks before selecting this link.
            return this.bluetoothService.getConnectStatus() == BluetoothPort.STATE_CONNECTED;
        }

        @Override public boolean isTranslateFile() throws RemoteException {
            if (!this.isConnected()) {
                return false;
            }
            return this.bluetoothService.isTranslateFile();
        }

        @Override public boolean sendData(byte[] data) throws RemoteException {
            if (!this.isConnected()) {
                return false;
            }
            return this.bluetoothService.sendData(data);
        }

        @Override public boolean sendFile(int fileId, String path) throws RemoteException {
            if (!this.isConnected()) {
                return false;
            }
            // Returns false without sending when the link is down, so the worker counts that try
            // as one of its two attempts.
            return this.bluetoothService.sendFile(fileId, path);
        }
    }
}
