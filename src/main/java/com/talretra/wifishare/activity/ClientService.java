/*
 * Sends one file over TCP to the Wi-Fi Direct group owner, handling each intent on the
 * IntentService worker thread. onHandleIntent reads the port, file, ResultReceiver and WifiP2pInfo
 * from the extras, then streams the file bytes. It reports progress or errors through
 * signalActivity, which sends a Bundle with a message and uses the port as the result code. After
 * every attempt the port is sent once more with a null Bundle, which marks the end for the
 * receiver.
 */
package com.talretra.wifishare.activity;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dalvoro.common.Mylog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class ClientService extends IntentService {
	private int port;
	private File fileToSend;
	private WifiP2pDevice targetDevice;
	private boolean serviceEnabled= true;
	private ResultReceiver clientResult;
	private WifiP2pInfo wifiInfo;
	
	
    public ClientService() {
        super("ClientService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	//Get all relevant information from Intent
    	port=(Integer) intent.getExtras().get("port");
    	fileToSend=(File) intent.getExtras().get("fileToSend");
    	clientResult=(ResultReceiver) intent.getExtras().get("clientResult");
    	wifiInfo=(WifiP2pInfo) intent.getExtras().get("wifiInfo");

	    // These reads sit outside the try, so a missing wifiInfo or fileToSend throws here. The
	    // receiver then gets no message and no final send.
	    if(!wifiInfo.isGroupOwner){
    	Mylog.info(wifiInfo.isGroupOwner+" Transfering file "+fileToSend.getName()+" to "+ wifiInfo.groupOwnerAddress.toString()+ " on TCP Port: "+ port);
    	try{
			InetAddress serverAddress=wifiInfo.groupOwnerAddress;
			Socket socket = new Socket(serverAddress, port);
			try {
				socket.setKeepAlive(true);
				// The timeout bounds reads only; the loop below only writes, so it does not limit
				// how long the send takes.
				socket.setSoTimeout(200);
				socket.setTcpNoDelay(true);
			} catch (SocketException e) {
				e.printStackTrace();
			}

			OutputStream outputStream = socket.getOutputStream();
			PrintWriter out = new PrintWriter(outputStream);
			InputStream inputStream = socket.getInputStream();
			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader input = new BufferedReader(isr);

			signalActivity("About to start handshake");

    		//Send file
    		byte buf [] = new byte [1024*4];//自定义缓冲区
			int len;
			FileInputStream fis = new FileInputStream(fileToSend);
			BufferedInputStream bis = new BufferedInputStream(fis);
			Mylog.info(fileToSend.length());
			long startTime=System.currentTimeMillis();
    		// Only raw file bytes go out, with no name or length before them, so the receiver
    		// learns the end only when the socket closes. Flushing after each 4 KiB chunk pushes
    		// every chunk out at once.
    		while ((len = bis.read(buf,0,buf.length))!= -1){
    			outputStream.write(buf, 0, len);
				outputStream.flush();
    	    }
			// Logs the elapsed milliseconds of the copy loop alone, excluding connection setup.
			Mylog.info("耗时:"+(System.currentTimeMillis()-startTime));
    		//Close connection
			fis.close();
			bis.close();
			input.close();
			isr.close();
			inputStream.close();
			out.close();
			outputStream.close();
			socket.close();
    		signalActivity("File Transfer Complete, sent file: "+fileToSend.getName());
    		Mylog.info("File Transfer Complete, sent file: "+fileToSend.getName());

    	} catch (ConnectException e) {
			// A refused connection is passed to the receiver like other errors; the final
			// completion send still follows.
			e.printStackTrace();
			Mylog.info("链接失败 或接收服务没开");
			signalActivity(e.getMessage());

    	} catch (IOException e) {
    		e.printStackTrace();
    		signalActivity(e.getMessage());
    	}catch(Exception e){
    		signalActivity(e.getMessage());
    		e.printStackTrace();
    	}
    	}else{
    		//This device is a group owner, therefore the IP address of the target device cannot be determined!
    		signalActivity("This device is a group owner, therefore the IP address of the target device cannot be determined. File transfer cannot continue");
    	}
    	// Sent after success, failure and the group-owner case alike. The null Bundle tells it
    	// apart from the message sends.
    	clientResult.send(port,null);
    }
    /**
     * Each message reaches the receiver with the port as result code, the same code as the final
     * null-Bundle send.
     */
    public void signalActivity(String message){
    	Bundle bundle=new Bundle();
    	bundle.putString("message", message);
    	clientResult.send(port,bundle);
    }

    @Override
    public void onDestroy(){
    	serviceEnabled=false;
    	stopSelf();
    	super.onDestroy();
    }
}
