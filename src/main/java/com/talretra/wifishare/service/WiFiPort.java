/*
 * Runs a TCP link between two devices that carries framed messages on one socket and files on a
 * second, and reports state and received data to an Android Handler. One side calls startAccept,
 * which binds the first free port from 4409 up and lets AcceptThread wrap each incoming socket in
 * a MySocket. The other side calls startConnect, whose ClientThread opens a message socket and a
 * file socket to that port and sends START_MSG and START_FILE frames so the server can tell them
 * apart. Both roles share BaseThread, which reads frames, saves incoming files and writes frames
 * or files, so sendData and sendFile only pick the right channel of the role that is running. The
 * start methods cancel any running accept or client thread first; the state, the closeWifiPort
 * stop flag, the receivingFileData flag and the byte counters are shared by all threads.
 */
package com.talretra.wifishare.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.message.common.ChatConstant;
import com.talretra.wifishare.message.common.CommandHelper;
import com.talretra.wifishare.message.model.BaseMessage;
import com.talretra.wifishare.message.model.FileMessage;
import com.talretra.wifishare.message.util.ConvertUtil;
import com.dalvoro.common.Mylog;
import com.dalvoro.util.UtilEnvironment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WiFiPort {

	public static final String TAG = "WiFiPort";
	private static final boolean DEBUG = true;

	/**
	 * Separate locks for the read and write counters, so a reader thread adding to one never waits
	 * on a writer adding to the other.
	 */
	private static final Object LOCK_READ = new Object();
	private static final Object LOCK_WRITE = new Object();

	/**
	 * Handler message codes; MESSAGE_STATE_CHANGE carries the new state in its data Bundle under
	 * the key "status".
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_ACCEPT = 2;
	public static final int MESSAGE_READ = 3;
	public static final int MESSAGE_WRITE = 4;
	public static final int MESSAGE_CONNECTED_DEVICE = 5;
	public static final int MESSAGE_INVALID = 6;
	public static final int MESSAGE_SPEED = 7;
	/**
	 * Both file codes carry the target File as the message obj: INFO before any byte is saved,
	 * DATA after the file is closed.
	 */
	public static final int MESSAGE_RECEIVED_FILE_INFO = 8;
	public static final int MESSAGE_RECEIVED_FILE_DATA = 9;
	/**
	 * Carries the parsed BaseMessage as obj for every frame that is neither FILE_INFO nor
	 * FILE_CALLBACK.
	 */
	public static final int MESSAGE_RECEIVED = 16;
	
	/**
	 * Connection states passed to setState: NONE when idle or after any loss or failure, ACCEPTING
	 * while listening, CONNECTING while a client dials, CONNECTED once a message channel is up.
	 */
	public static final int STATE_NONE = 1;
	public static final int STATE_ACCEPTING = 2;
	public static final int STATE_CONNECTING = 3;
	public static final int STATE_CONNECTED = 4;

	/**
	 * Listening socket shared by startAccept, AcceptThread and closeAccept; null whenever the port
	 * is not listening, which startAccept uses to decide whether to bind again.
	 */
	private ServerSocket serverSocket;
	/**
	 * Stop flag read by every reader and accept loop; only OutputThread.cancel and
	 * InputThread.cancel set it and nothing here clears it, so once true those loops stop for the
	 * life of this object.
	 */
	private boolean closeWifiPort;

	/**
	 * Each start method cancels both threads before creating its own, so one role runs at a time.
	 */
	private AcceptThread mAcceptThread;
	private ClientThread mClientThread;

	// Message Handler
	private Handler mHandler;
	private int mState = STATE_NONE;

	// Set by a FILE_INFO frame and cleared by the peer's TRANSLATE_FINISH or when the link closes
	private volatile boolean receivingFileData = false;

	/**
	 * Bytes moved since the last pop, counting frame bytes and raw file bytes alike; guarded by
	 * LOCK_READ and LOCK_WRITE.
	 */
	private long hasReadBytes = 0;
	private long hasWriteBytes = 0;

	/**
	 * Every state change and received message or file is posted to this handler from the worker
	 * threads.
	 */
	public WiFiPort(Handler handler) {
		this.mHandler = handler;
	}

	public int getState() {
		return this.mState;
	}

	/**
	 * Set the current state of the port connection.
	 * 
	 * @param state
	 *            An int defining the current connection state.
	 */
	protected synchronized void setState(int state) {
		// Posts only real changes, so repeated STATE_NONE calls from several cancel paths produce
		// one handler message.
		if (this.mState != state) {
			if (DEBUG) {
				Mylog.d(TAG, "setState() " + mState + " -> " + state);
			}
			mState = state;
			// Give the new state to the Handler so the UI Activity can update
			Message msg = mHandler.obtainMessage(MESSAGE_STATE_CHANGE);
			Bundle bundle = new Bundle();
			bundle.putInt("status", state);
			msg.setData(bundle);

			mHandler.sendMessage(msg);
		} else {
			if (DEBUG) {
				Mylog.d(TAG, "STATE NOT CHANGE");
			}
		}

	}

	/**
	 * Returns the bound port, or -1 when none is free; calling it while already listening keeps
	 * the current socket and thread and only returns its port.
	 */
	public synchronized int startAccept() {

		Mylog.info("start accept.");

		// Open a server socket and listen for client connections...
		if (serverSocket != null) {
			Mylog.info("Socket already accept on port " + serverSocket.getLocalPort() + ".");
			return serverSocket.getLocalPort();
		}

		// A bind failure is taken to mean the port is in use, so with 4409 and 4410 busy the
		// socket ends up on 4411.
		int port = 4409;

		// Attempt to open the server socket...
		for (; port <= 65535; port++) {
			try {
				serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				Mylog.info("There is a server on port " + port + ".");
				continue;
			}
			break;
		}

		// No free port was found up to 65535, so no server socket could be
		// opened.
		if (port > 65535) {
			return -1;
		}

		Mylog.info("Listening for connections on port " + serverSocket.getLocalPort());

		// Cancel any thread attempting to make a connection
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		// Cancel any thread currently running a connection
		if (mClientThread != null) {
			mClientThread.cancel();
			mClientThread = null;
		}

		// Posted before the thread starts, so ACCEPTING always reaches the handler before any
		// CONNECTED from an accepted MySocket.
		setState(STATE_ACCEPTING);

		mAcceptThread = new AcceptThread(port);
		mAcceptThread.start();

		return port;
	}

	/**
	 * Stops listening and every accepted link, then posts STATE_NONE.
	 */
	public synchronized void closeAccept() {

		Mylog.info("close accept.");

		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		// Cancel any thread currently running a connection
		if (mClientThread != null) {
			mClientThread.cancel();
			mClientThread = null;
		}

		// AcceptThread.cancel already closes and clears serverSocket, so this block closes a
		// socket left open when no accept thread was there to close it.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket = null;
		}

		setState(STATE_NONE);

	}

	/**
	 * Returns at once; the result arrives later as STATE_CONNECTED or STATE_NONE through the
	 * handler, since the sockets are opened on ClientThread.
	 */
	public synchronized void startConnect(String ip, int port) {

		Mylog.info("start connect.");

		// Cancel any thread attempting to make a connection
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		// Cancel any thread currently running a connection
		if (mClientThread != null) {
			mClientThread.cancel();
			mClientThread = null;
		}

		setState(STATE_CONNECTING);

		// Start the thread to manage the connection and perform transmissions
		mClientThread = new ClientThread(ip, port);
		mClientThread.start();

	}

	/**
	 * Tears down either role; on the accept side AcceptThread.cancel also closes the server
	 * socket, so a later startAccept binds anew.
	 */
	public synchronized void closeConnect() {
		Mylog.info("close connect.");

		// Cancel the thread that completed the connection
		if (mAcceptThread != null) {
			mAcceptThread.cancel();
			mAcceptThread = null;
		}

		// Cancel any thread currently running a connection
		if (mClientThread != null) {
			mClientThread.cancel();
			mClientThread = null;
		}

		setState(STATE_NONE);

	}

	/**
	 * Null when not listening; otherwise the remote address of each accepted socket, so a client
	 * with a message and a file socket is listed twice.
	 */
	public List<String> getAcceptConnectedIP() {
		if (mAcceptThread == null) {
			return null;
		} else {
			return mAcceptThread.getAcceptConnectedIP();
		}
	}

	/**
	 * Write to the message connection of the active accept or client thread.
	 * 
	 * @param out
	 *            The bytes to write
	 */
	public synchronized boolean sendData(byte[] out) throws IOException {
		// Returns false when neither role is running.
		if (mAcceptThread != null) {
			return mAcceptThread.sendData(out);
		} else if (mClientThread != null) {
			return mClientThread.sendData(out);
		}
		return false;
	}

	/**
	 * Blocks until the peer acknowledges the file with FILE_CALLBACK; since the method is
	 * synchronized, sendData and the start and close methods wait on the same monitor meanwhile.
	 */
	public synchronized boolean sendFile(String filePath, WriteFileDelegate delegate) throws IOException {
		if (mAcceptThread != null) {
			return mAcceptThread.sendFile(filePath, delegate);
		} else if (mClientThread != null) {
			return mClientThread.sendFile(filePath, delegate);
		}
		return false;
	}

	/**
	 * Indicate that the port connection failed and notify the UI Activity.
	 */
	protected void connectionFailed() {
		// Unlike connectionLost, leaves receivingFileData as it is.
		setState(STATE_NONE);
	}

	protected void closePortFailed() {
		setState(STATE_NONE);
		if (DEBUG) {
			Mylog.d(TAG, "closePortFailed ");
		}
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	protected void connectionLost() {
		// Cleared so isReceivingFileData does not stay true after a link drops in the middle of a
		// file.
		receivingFileData = false;
		setState(STATE_NONE);
		if (DEBUG) {
			Mylog.d(TAG, "connectionLost ");
		}
	}

	/**
	 * Port the server socket listens on, or -1 when not listening.
	 */
	protected int getConnectionPort() {
		if (serverSocket == null) {
			return -1;
		} else {
			return serverSocket.getLocalPort();
		}
	}

	private void pushHasReadBytes(int len) {
		synchronized (LOCK_READ) {
			this.hasReadBytes += len;
		}
	}

	private void pushHasWriteBytes(int len) {
		synchronized (LOCK_WRITE) {
			this.hasWriteBytes += len;
		}
	}

	/**
	 * Returns the bytes read since the previous call and resets the count, so polling once a
	 * second yields bytes per second; frames of 16 and 1024 bytes read in between give 1040.
	 */
	public long popHasReadBytes() {
		synchronized (LOCK_READ) {
			long temp = this.hasReadBytes;
			this.hasReadBytes = 0;

			return temp;
		}
	}

	public long popHasWriteBytes() {
		synchronized (LOCK_WRITE) {
			long temp = this.hasWriteBytes;
			this.hasWriteBytes = 0;

			return temp;
		}
	}

	/**
	 * Read without locking; the field is volatile because reader threads set and clear it.
	 */
	public boolean isReceivingFileData() {
		return receivingFileData;
	}

	/**
	 * Writes one message given at construction on its own thread; its cancel sets the shared
	 * closeWifiPort flag, which also stops every reader loop of this port.
	 */
	class OutputThread extends Thread {

		private OutputStream out;
		private byte[] message;

		public OutputThread(OutputStream out, byte[] message) {
			this.out = out;
			this.message = message;
		}

		@Override
		public void run() {
			write(this.message);
		}

		/**
		 * Write the message of this thread to the connected OutputStream.
		 * 
		 * @param command
		 *            Not used; the message given to the constructor is written
		 */
		public boolean write(byte[] command) {
			try {
				out.write(message);
				out.flush();
				return true;
			} catch (SocketException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		public void cancel() {
			try {
				closeWifiPort = true;
				if (out != null) {
					out.close();
				}
				out = null;
				setState(STATE_NONE);

			} catch (IOException e) {
				e.printStackTrace();
				Mylog.e(TAG, "close() of connect socket failed" + e);
				closePortFailed();
			}
		}

	}

	/**
	 * Reads raw chunks of up to 1024 bytes and parses each chunk by itself with
	 * CommandHelper.unpackData, logging the result without forwarding it; end of stream reports a
	 * lost connection.
	 */
	class InputThread extends Thread {

		InputStream in;
		byte[] buffer = new byte[1024];
		int bytes;

		public InputThread(InputStream in) {
			this.in = in;
		}

		@Override
		public void run() {
			try {
				// Keep listening to the InputStream while connected
				while (!closeWifiPort) {
					try {
						// Read from the InputStream
						bytes = in.read(buffer);

						if (bytes == -1) {
							connectionLost();
							return;
						}
						// System.arraycopy(B1, 0, B2, B2Begin, Length)
						// 表示从B1数组的Begin位置开始，拷贝到B2数组的首位置，，拷贝长度为length
						byte[] safeBuffer = new byte[bytes];
						System.arraycopy(buffer, 0, safeBuffer, 0, bytes);
						BaseMessage msg = CommandHelper.unpackData(safeBuffer);
						Mylog.info(msg);

					} catch (SocketTimeoutException e) {
						e.printStackTrace();
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
				connectionLost();
			} catch (IOException e) {
				e.printStackTrace();
				setState(STATE_NONE);
			}
		}

		public void cancel() {

			try {
				closeWifiPort = true;
				if (in != null) {
					in.close();
				}
				in = null;
				setState(STATE_NONE);

			} catch (IOException e) {
				Mylog.e(TAG, "close() of connect socket failed" + e);
				closePortFailed();
			}
		}

	}
	
	
	/**
	 * Shared by both sides: one socket with its streams, the frame reader and the file sender and
	 * receiver. type stays 0 until MySocket reads the handshake frame and sets TYPE_MESSAGE or
	 * TYPE_FILE.
	 */
	class BaseThread extends Thread{
		Socket connection;
		InputStream in;
		OutputStream out;
		
		static final int TYPE_MESSAGE = 1;
		static final int TYPE_FILE = 2;
		
		int type = 0;
		
		/**
		 * Set by this link's reader thread on FILE_CALLBACK and polled by the thread sending a
		 * file, hence volatile.
		 */
		volatile boolean writeFileCallback = false;

		BaseThread(Socket socket) throws IOException{
			this(socket.getInputStream(), socket.getOutputStream());
			connection = socket;
		}

		BaseThread(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		/**
		 * Reads one whole frame (start flag, length, body), skipping any bytes before the start
		 * flag and waiting for the parts of a frame that arrive in several reads.
		 * Returns null at the end of the stream.
		 */
		byte[] readFrame() throws IOException {
			int b;
			// Bytes before the start flag are dropped; end of stream before a flag makes the
			// method return null.
			while ((b = in.read()) != ChatConstant.VISE_COMMAND_START_FLAG) {
				if (b == -1) {
					return null;
				}
			}
			// The wrapper adds no buffer, so unread bytes stay in in for the next read; readFully
			// throws EOFException if the stream ends inside a frame.
			DataInputStream din = new DataInputStream(in);
			byte[] headLengthBytes = new byte[2];
			din.readFully(headLengthBytes);
			// The buffer is the length field value plus 6 bytes: a value of 10 gives a 16-byte
			// frame, where flag and length fill bytes 0 to 2 and readFully fetches the other 13.
			byte[] frame = new byte[ConvertUtil.bytesToIntHigh(headLengthBytes, 0) + 6];
			frame[0] = ChatConstant.VISE_COMMAND_START_FLAG;
			System.arraycopy(headLengthBytes, 0, frame, 1, 2);
			din.readFully(frame, 3, frame.length - 3);
			// Counts the whole frame but not any bytes skipped before the flag.
			pushHasReadBytes(frame.length);
			return frame;
		}

		/**
		 * Reads frames until the stream ends: saves each sent file, notes the peer's receipts and
		 * hands every other message to the handler.
		 */
		void readFrames() throws IOException {
			byte[] frame;
			// Stops on closeWifiPort or end of stream; I/O errors pass to the caller, whose
			// finally closes the socket.
			while (!closeWifiPort && (frame = readFrame()) != null) {
				BaseMessage baseMsg = CommandHelper.unpackData(frame);
				// A frame CommandHelper cannot parse is skipped and reading goes on.
				if (baseMsg == null) {
					continue;
				}
				if (DEBUG) {
					Mylog.info(baseMsg);
				}
				switch (baseMsg.getMsgType()) {
				// receiveFile runs inline, so the raw file bytes that follow this frame are
				// consumed before the next frame is looked for.
				case ChatConstant.VISE_COMMAND_TYPE_FILE_INFO:// 发送文件
					receivingFileData = true;
					receiveFile((FileMessage) baseMsg);
					break;
				case ChatConstant.VISE_COMMAND_TYPE_FILE_CALLBACK:
					// Not forwarded to the handler; it only releases the sender waiting in
					// write(filePath, delegate).
					writeFileCallback = true;
					break;
				// No break: the flag is cleared and the message also reaches the handler through
				// the default branch.
				case ChatConstant.VISE_COMMAND_TRANSLATE_FINISH:
					receivingFileData = false;
				default:
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RECEIVED, baseMsg));
				}
			}
		}

		/**
		 * Saves the file that follows a FILE_INFO frame in the receive folder, then answers with
		 * FILE_CALLBACK.
		 */
		void receiveFile(FileMessage fileMsg) throws IOException {
			// 接收文件
			File receivedDir = new File(UtilEnvironment.getExternalStorageDirectory(), Constants.RECEIVED_DIR);
			if (!receivedDir.exists())
				receivedDir.mkdirs();
			// Only the name part is used so the file stays inside receivedDir
			File file = new File(receivedDir, new File(fileMsg.getFileName()).getName());

			// An existing file with the same name is overwritten.
			FileOutputStream fos = new FileOutputStream(file);
			// BufferedOutputStream用来包装输出流
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			// Number of raw bytes the sender writes after the FILE_INFO frame; reading exactly
			// this many leaves the next frame in the stream.
			int realLength = fileMsg.getFileLength();

			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RECEIVED_FILE_INFO, file));

			byte[] buffer = new byte[1024];
			// 本次读取的字节数
			int read = 0;

			while (realLength > 0) {
				// 取小值，避免读取多出的数据
				int waitLen = Math.min(realLength, buffer.length);
				read = in.read(buffer, 0, waitLen);
				if (read == -1)// 本次读取文件时流关闭
				{
					Mylog.info("流关闭");
					// After an early end the partial file is still closed, reported and
					// acknowledged below.
					break;
				}
				pushHasReadBytes(read);
				// 数据写入
				bos.write(buffer, 0, read);
				bos.flush();

				realLength -= read;
			}

			bos.close();

			Mylog.info("received file:" + file.getAbsolutePath());
			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_RECEIVED_FILE_DATA, file));
			// The receipt goes out on the same socket and is what ends the sender's wait loop.
			write(CommandHelper.packFile(file, ChatConstant.VISE_COMMAND_TYPE_FILE_CALLBACK));
		}
		
		/**
		 * Always returns true, with failures thrown as IOException; the whole message counts
		 * toward the write total.
		 */
		public boolean write(byte[] msg) throws IOException {
			out.write(msg);
			out.flush();
			pushHasWriteBytes(msg.length);
			return true;
		}
		
		/**
		 * Sends the file info, then the raw bytes, and waits until the reader of this link has
		 * seen the peer's FILE_CALLBACK.
		 */
		public boolean write(String filePath, WriteFileDelegate delegate) throws IOException {
			// Cleared before sending so a receipt from an earlier file cannot end this wait early.
			writeFileCallback = false;

			File file = new File(filePath);
			byte[] fileInfo = CommandHelper.packFile(file, ChatConstant.VISE_COMMAND_TYPE_FILE_INFO);

			// 先发送文件名字和大小
			write(fileInfo);

			// 定义每次读取的字节数组
			byte[] temp = new byte[1024];

			// 数字输入流
			FileInputStream fis = new FileInputStream(file);
			// BufferedInputStream用来包装输入流 ,缓冲输入流
			BufferedInputStream bis = new BufferedInputStream(fis);
			int read = 0;
			long fileLength = file.length();
			long currentPos = 0;
			long startTime = System.currentTimeMillis();
			// The raw bytes follow the FILE_INFO frame unframed; the receiver knows how many to
			// take from the length packed into that frame.
			while ((read = bis.read(temp, 0, temp.length)) != -1) {
				// 循环发送数据包
				currentPos += read;
				out.write(temp, 0, read);
				out.flush();
				pushHasWriteBytes(read);
				// 计算并设置进度
				if (delegate != null) {
					// Gets the total and the bytes sent so far after each chunk, e.g. 1024, 2048
					// then 2500 of 2500 when reads return full 1024-byte chunks.
					delegate.write(fileLength, currentPos);
				}
			}
			long endTime = System.currentTimeMillis();
			Mylog.info("发送文件耗时:" + (endTime - startTime));
			fis.close();
			bis.close();
			// Polls every 100 ms until this link's reader thread sees FILE_CALLBACK; interrupts
			// are ignored.
			while (!writeFileCallback) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			return true;
		}
		
		/**
		 * Closing the streams and socket makes a reader blocked on in fail and end its loop.
		 */
		public void close() throws IOException {
			in.close();
			out.close();
			connection.close();
		}
	}
	

	/**
	 * This thread runs while a ClientSocket connection is in progress.
	 */
	class ClientThread extends Thread {

		/**
		 * Message and file channels of this client, each a BaseThread reading its own socket.
		 */
		private MessageThread messageThread;
		private FileThread fileThread;

		private String ip;
		private int port;

		private Socket messageSocket, fileSocket;

		public ClientThread(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}

		@Override
		public void run() {

			try {
				// Loops only to retry after an error inside the inner try, such as the file socket
				// failing to connect; a finished session returns.
				while (!closeWifiPort) {
					// A failure here leaves the loop: a refused connection is a SocketException
					// and reports connectionLost, other I/O errors such as an unknown host report
					// connectionFailed.
					messageSocket = new Socket(ip, port);
					messageSocket.setKeepAlive(true);

					try {
						messageSocket.setTcpNoDelay(true);
					} catch (SocketException e) {
						e.printStackTrace();
					}
					try {
						System.out.println("Connection established with " + messageSocket);

						messageThread = new MessageThread(messageSocket);
						messageThread.start();

						fileSocket = new Socket(ip, port);
						fileSocket.setKeepAlive(true);

						try {
							fileSocket.setTcpNoDelay(true);
						} catch (SocketException e) {
							e.printStackTrace();
						}

						fileThread = new FileThread(fileSocket);
						fileThread.start();

						// Posted once both sockets are open; on the server side MySocket posts it
						// when START_MSG arrives.
						setState(STATE_CONNECTED);
						// Blocks until both reader loops end; the finally block then closes their
						// sockets before run returns.
						try {
							if (messageThread != null)
								messageThread.join();
							if (fileThread != null)
								fileThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return;
					} catch (IOException e) {
						// State goes to NONE, finally closes both channels and the outer loop
						// dials again.
						e.printStackTrace();
						setState(STATE_NONE);
					} finally {
						try {
							if (messageThread != null)
								messageThread.close();
							if (fileThread != null)
								fileThread.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
				connectionLost();
			} catch (IOException e) {
				e.printStackTrace();
				connectionFailed();
			}
		}

		/**
		 * Closing the sockets makes both readers' blocking reads fail, which ends run; any error
		 * during teardown still posts STATE_NONE through closePortFailed.
		 */
		public void cancel() {
			try {
				if (messageThread != null) {
					messageThread.close();
					messageThread = null;
				}
				if (fileThread != null) {
					fileThread.close();
					fileThread = null;
				}
				// Also closes the raw sockets in case a channel thread was never created for them.
				if (messageSocket != null) {
					messageSocket.close();
					messageSocket = null;
				}
				if (fileSocket != null) {
					fileSocket.close();
					fileSocket = null;
				}
				receivingFileData = false;
				setState(STATE_NONE);

			} catch (Exception e) {
				Mylog.e(TAG, "cancel() of client socket failed" + e);
				closePortFailed();
			}
		}

		/**
		 * Copying the field keeps a concurrent cancel that nulls it between the check and the
		 * write from causing a NullPointerException.
		 */
		public boolean sendData(byte[] out) throws IOException {
			// Create temporary object
			MessageThread ct;
			if (messageThread != null) {
				ct = messageThread;
			} else {
				return false;
			}
			// Perform the write unsynchronized
			return ct.write(out);
		}

		/**
		 * Returns false until the file socket has been opened.
		 */
		public boolean sendFile(String filePath, WriteFileDelegate delegate) throws IOException {
			FileThread ct;
			if (fileThread != null) {
				ct = fileThread;
			} else {
				return false;
			}
			// Perform the write unsynchronized
			return ct.write(filePath, delegate);
		}
		
		/**
		 * File channel: announces itself with START_FILE, then reads frames, which is where
		 * incoming files are saved and receipts for sent files arrive.
		 */
		class FileThread extends BaseThread{
			
			FileThread(Socket socket) throws IOException {
				super(socket);
			}
			
			public void run(){
				try {
					String uuid = UUID.randomUUID().toString();
					byte [] msg = CommandHelper.packCallingMsg(getIpAddress(connection
							.getLocalAddress().getAddress()), connection.getLocalPort(),
							uuid, ChatConstant.VISE_COMMAND_TYPE_START_FILE);
					write(msg);
					readFrames();
				} catch (SocketTimeoutException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Cleared however the loop ends, since a file in progress on this socket can
					// no longer complete.
					receivingFileData = false;

					try {
						if (connection != null) {
							connection.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Message channel: announces itself with START_MSG; when its reader loop ends normally the
		 * connection is reported lost, while an I/O error only closes the socket.
		 */
		class MessageThread extends BaseThread{
			
			MessageThread(Socket socket) throws IOException {
				super(socket);
			}

			public void run() {
				try {

					String uuid = UUID.randomUUID().toString();
					byte[] msg = CommandHelper.packCallingMsg(getIpAddress(connection
							.getLocalAddress().getAddress()), connection.getLocalPort(),
							uuid, ChatConstant.VISE_COMMAND_TYPE_START_MSG);

					write(msg);

					readFrames();
					connectionLost();

				} catch (SocketTimeoutException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {

						if (connection != null) {
							connection.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Server side: accepts sockets until the server socket is closed and sorts each into a message
	 * or file channel by its first frame.
	 */
	class AcceptThread extends Thread {

		private int port;
		/**
		 * Accepted links, each removed by its own MySocket when it closes; sendData and sendFile
		 * search it by type.
		 */
		private List<MySocket> socketList = new ArrayList<MySocket>();
		// Set by cancel(): the accept() it ends is not a lost connection.
		private volatile boolean canceled;

		public AcceptThread(int port) {
			this.port = port;
		}

		@Override
		public void run() {
			try {

				while (!closeWifiPort) {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					Socket socket = serverSocket.accept();
					MySocket mySocket = null;
					try {
						// The constructor fetches the socket streams and can throw; the socket is
						// then closed and accepting goes on.
						mySocket = new MySocket(socket);
						mySocket.start();

						socketList.add(mySocket);

					} catch (IOException e) {
						e.printStackTrace();
						if (socket != null) {
							try {
								socket.close();
								if (mySocket != null) {
									socketList.remove(mySocket);
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
				// A close from cancel is expected; any other socket error is reported as a lost
				// connection.
				if (!canceled) {
					connectionLost();
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println(e);
				connectionFailed();
			}
		}

		public List<String> getAcceptConnectedIP() {
			List<String> result = new ArrayList<String>();
			for (int i = 0; i < socketList.size(); i++) {
				result.add(socketList.get(i).connection.getInetAddress().getHostAddress());
			}
			return result;
		}

		/**
		 * Closes the listening socket first so no new link is accepted while existing ones are
		 * closed.
		 */
		public void cancel() {
			canceled = true;
			try {
				if (serverSocket != null) {
					serverSocket.close();
					serverSocket = null;
				}
				// A copy: each closed socket's thread removes itself from socketList.
				for (MySocket socket : new ArrayList<MySocket>(socketList)) {
					socket.close();
				}
				receivingFileData = false;
				setState(STATE_NONE);
			} catch (IOException e) {
				Mylog.e(TAG, "close() of connect socket failed" + e);
				closePortFailed();
			}
		}

		/**
		 * Uses the first link whose handshake marked it as the message channel; links whose first
		 * frame has not arrived yet still have type 0 and are passed over.
		 */
		public boolean sendData(byte[] out) throws IOException {
			// Create temporary object
			MySocket s = null;
			for (int i = 0; i < socketList.size(); i++) {
				if (socketList.get(i).type == MySocket.TYPE_MESSAGE) {
					s = socketList.get(i);
					break;
				}
			}
			if (s == null) {
				if (DEBUG) {
					Mylog.info("Not Message Connect Socket");
				}
				return false;
			}
			// Perform the write unsynchronized
			return s.write(out);
		}

		/**
		 * Same search for the file channel; with several clients the earliest in the list is used.
		 */
		public boolean sendFile(String filePath, WriteFileDelegate delegate) throws IOException {
			MySocket s = null;
			for (int i = 0; i < socketList.size(); i++) {
				if (socketList.get(i).type == MySocket.TYPE_FILE) {
					s = socketList.get(i);
					break;
				}
			}
			if (s == null) {
				if (DEBUG) {
					Mylog.info("Not File Connect Socket");
				}
				return false;
			}
			// Perform the write unsynchronized
			return s.write(filePath, delegate);
		}
		
		/**
		 * One accepted socket whose first frame decides its role.
		 */
		class MySocket extends BaseThread {
			
			MySocket(Socket socket) throws IOException {
				super(socket);
			}

			public void run() {

				try {

					// A socket that ends or sends an unparseable first frame is closed in finally
					// without ever getting a type.
					byte[] frame = readFrame();
					if (frame == null) {
						return;
					}
					BaseMessage baseMsg = CommandHelper.unpackData(frame);
					if (baseMsg == null) {
						return;
					}

					if (DEBUG) {
						Mylog.info(baseMsg);
					}

					byte msgType = baseMsg.getMsgType();
					// A first frame of any other type falls out of the switch and the socket is
					// closed.
					switch (msgType) {
					// Replies with its own START_MSG carrying this side's local address, port and
					// a new UUID, then marks the port connected.
					case ChatConstant.VISE_COMMAND_TYPE_START_MSG: {
						type = TYPE_MESSAGE;

						String uuidResp = UUID.randomUUID().toString();

						byte[] msg = CommandHelper.packCallingMsg(getIpAddress(connection
								.getLocalAddress().getAddress()), connection.getLocalPort(),
								uuidResp, ChatConstant.VISE_COMMAND_TYPE_START_MSG);

						write(msg);

						// 连接成功
						setState(STATE_CONNECTED);

						readFrames();
						// Reached when the peer's stream ends normally, so the loss is reported;
						// errors go to the catch blocks and only close the socket.
						connectionLost();
						break;
					}
					// The file channel gets no reply and no state change; it only reads frames.
					case ChatConstant.VISE_COMMAND_TYPE_START_FILE:
						type = TYPE_FILE;
						readFrames();
						break;
					}
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e1) {
					e1.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {

						if (connection != null) {
							connection.close();
							// Removing itself keeps sendData, sendFile and getAcceptConnectedIP
							// from using a closed link.
							socketList.remove(this);
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	public static String getIpAddress(byte[] ip) {

		String ipStr = "";
		int length = 4;
		for (int i = 0; i < ip.length; i++) {
			ipStr += ip[i] & 0x000000FF;
			--length;
			if (length > 0) {
				ipStr += ".";
			}
		}

		return ipStr;
	}
}
