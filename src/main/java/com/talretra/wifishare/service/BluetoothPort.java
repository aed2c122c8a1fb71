/*
 * Runs the Bluetooth side of the WiFiPort frame transport. start listens for one incoming RFCOMM
 * connection and connect dials a device; both end in connected, which wraps the socket in a
 * ConnectedThread that reads frames until the link drops. Both entry points call stop first,
 * closing any earlier server socket and link. The peer's name and address go to the handler as
 * MESSAGE_DEVICE_INFO before the state becomes connected. Accepting and connecting block, so each
 * runs on its own thread.
 */
package com.talretra.wifishare.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvoro.common.Mylog;

import java.io.IOException;
import java.util.UUID;

/**
 * The Bluetooth link of ServiceBluetooth: one RFCOMM socket that carries WiFiPort's frames both
 * ways (files and messages), with WiFiPort's states 1 none, 2 listening, 3 connecting, 4 connected.
 */
public class BluetoothPort extends WiFiPort {

	public static final String NAME = "WifiShareBluetooth";
	public static final UUID MY_UUID = UUID.fromString("9d3c5a70-6f0e-4b7d-8a52-3c1e7f4b2d61");
	/**
	 * Handler message whose Bundle carries the keys "device.name" and "device.address" of the
	 * connected peer.
	 */
	public static final int MESSAGE_DEVICE_INFO = 4;

	private final Handler mHandler;
	private BluetoothServerSocket serverSocket;
	private ConnectedThread connectedThread;

	public BluetoothPort(Handler handler) {
		super(handler);
		this.mHandler = handler;
	}

	/**
	 * Listens for one peer; secure false listens on an insecure RFCOMM service record.
	 */
	public synchronized void start(boolean secure) {
		stop();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			serverSocket = secure ? adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID)
					: adapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
		} catch (IOException e) {
			Mylog.e(TAG, "listen failed " + e);
			// After a failed listen the state stays at none, as set by stop.
			return;
		}
		setState(STATE_ACCEPTING);
		// A final local copy lets the thread keep its own server even after serverSocket is
		// replaced or cleared.
		final BluetoothServerSocket server = serverSocket;
		new Thread(() -> {
			try {
				connected(server.accept());
			} catch (IOException e) {
				Mylog.e(TAG, "accept failed " + e);
				// stop closes and clears serverSocket, which makes accept throw; failure is
				// reported only while this server is still the current one, so a deliberate close
				// stays silent.
				if (server == serverSocket) {
					connectionFailed();
				}
			}
		}).start();
	}

	public synchronized void connect(BluetoothDevice device, boolean secure) {
		stop();
		setState(STATE_CONNECTING);
		new Thread(() -> {
			try {
				BluetoothSocket socket = secure ? device.createRfcommSocketToServiceRecord(MY_UUID)
						: device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
				// Blocks until the link is up or fails; a failure lands in the catch below.
				socket.connect();
				connected(socket);
			} catch (IOException e) {
				Mylog.e(TAG, "connect failed " + e);
				connectionFailed();
			}
		}).start();
	}

	/**
	 * Synchronized with stop, so a link being set up and a teardown cannot interleave; if the
	 * socket's streams cannot be opened, the caller's catch reports the failure.
	 */
	private synchronized void connected(BluetoothSocket socket) throws IOException {
		// Once a link exists the listening socket is no longer needed.
		closeServer();
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_INFO);
		Bundle bundle = new Bundle();
		bundle.putString("device.name", socket.getRemoteDevice().getName());
		bundle.putString("device.address", socket.getRemoteDevice().getAddress());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	private void closeServer() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			Mylog.e(TAG, "close server failed " + e);
		}
		// Cleared even when close failed, so later calls do not try to close it again.
		serverSocket = null;
	}

	public synchronized void stop() {
		closeServer();
		if (connectedThread != null) {
			connectedThread.close();
			connectedThread = null;
		}
		setState(STATE_NONE);
	}

	/**
	 * Null while there is no link; callers write frames through it.
	 */
	public ConnectedThread getConnectedThread() {
		return connectedThread;
	}

	/**
	 * Reads the link's frames until it closes; its writes report failure instead of throwing.
	 */
	public class ConnectedThread extends BaseThread {
		private final BluetoothSocket socket;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			super(socket.getInputStream(), socket.getOutputStream());
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				readFrames();
			} catch (IOException e) {
				Mylog.e(TAG, "link lost " + e);
			}
			synchronized (BluetoothPort.this) {
				// Only the thread still registered reports the loss; after stop or a newer link
				// replaced it, its end is expected and stays silent.
				if (connectedThread == this) {
					connectedThread = null;
					connectionLost();
				}
			}
		}

		@Override
		public boolean write(byte[] msg) {
			try {
				return super.write(msg);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public boolean write(String filePath, WriteFileDelegate delegate) {
			try {
				return super.write(filePath, delegate);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public void close() {
			try {
				socket.close();
			} catch (IOException e) {
				Mylog.e(TAG, "close failed " + e);
			}
		}
	}
}
