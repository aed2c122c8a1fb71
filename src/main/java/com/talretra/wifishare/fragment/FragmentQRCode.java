/*
 * Shows this device's Wi-Fi name, its address and a QR code that another device scans to connect,
 * plus several ad slots. Network changes reported by the UtilWiFi delegate are re-sent as
 * ACTION_NETWORK_CHANGE and handled in onReceiveDalvoRoBroadcast. When connected, QRCodeRequest
 * starts socket accept and encodes the address and port into a bitmap in the background; when
 * disconnected, the code is hidden and the unavailable hint is shown. The networkInfo field
 * carries the latest state from the receiver to the background task, and the connection service
 * runs only between onResume and onPause.
 */
package com.talretra.wifishare.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import be.ppareit.swiftp.FsService;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.ads.UtilADView;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.service.UtilWiFi;
import com.talretra.wifishare.util.Util;
import com.dalvoro.view.progress.ProgressWheel;
import com.dalvoro.net.HttpAsyncExecutor;
import com.dalvoro.util.DalvoRoBroadcastManager;
import com.dalvoro.util.inject.InjectId;
import com.dalvoro.util.inject.Injector;

import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Map;

public class FragmentQRCode extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object>,View.OnClickListener ,UtilWiFi.Delegate{
	
	private ActivityMain activity;
	
	View rootView;
	
	@InjectId(id=R.id.tv_qrcode_title)
	TextView tvTitle;
	@InjectId(id=R.id.tv_qrcode_name)
	TextView tvName;
	@InjectId(id=R.id.tv_qrcode_address)
	TextView tvAddress;
	@InjectId(id=R.id.iv_qrcode_code)
	ImageView ivCode;
	@InjectId(id=R.id.tv_qrcode_hine)
	TextView tvCodeHint;
	@InjectId(id=R.id.tv_qrcode_unable)
	TextView tvCodeHintUnable;

	@InjectId(id=R.id.pw_qrcode)
	ProgressWheel pwHint;

	@InjectId(id=R.id.fl_ad0)
	FrameLayout flAD0;
	@InjectId(id=R.id.fl_ad1)
	FrameLayout flAD1;
	@InjectId(id=R.id.fl_ad2)
	FrameLayout flAD2;
	@InjectId(id=R.id.fl_ad3)
	FrameLayout flAD3;
	@InjectId(id=R.id.fl_ad4)
	FrameLayout flAD4;
	@InjectId(id=R.id.fl_ad5)
	FrameLayout flAD5;

	private UtilWiFi utilWiFi;
	/**
	 * Latest network state received. doInBackground reads this field, not its parameters, and
	 * returns no code while it is null.
	 */
	private NetworkInfo networkInfo;
	
	public static final String ACTION_NETWORK_CHANGE ="com.talretra.wifishare.fragment.FragmentQRCode.ACTION_NETWORK_CHANGE";
	
	private WifiManager wifiManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity=(ActivityMain) getActivity();
		
		// This fragment is passed as the delegate, so connection changes arrive in
		// onConnectionChange.
		utilWiFi =new UtilWiFi(activity,this);

		wifiManager =(WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		// Registered in onCreate and removed in onDestroy, so updates still reach the kept views
		// while the view is detached.
		broadcastManager.registerReceiver(this, ACTION_NETWORK_CHANGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		if(rootView==null) {
			rootView=initializingView(inflater,container);
			initializingData();
		}else{
			initializingData();
		}
		
		ViewGroup parent =(ViewGroup) rootView.getParent();
        if (parent != null) {
        	parent.removeView(rootView);
        }
		return rootView;
	}

	private View initializingView(LayoutInflater inflater,ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_qrcode, container, false);
		
		Injector.injecting(this, v);
		
		return v;
	}
	
	private void initializingData() {
		// Runs on every onCreateView, so the alert, banner and native ads are requested again each
		// time the view is shown.
		if (Constants.isShowAD()) {
			UtilADView.loadAlertADView(getActivity(), 20, 1, true);

			UtilADView.loadBannerADView(activity, flAD0);

			// native ads are loaded one after another with a delay
			handler.sendEmptyMessageDelayed(1, 500);

			handler.sendEmptyMessageDelayed(2, 800);

			handler.sendEmptyMessageDelayed(3, 900);

			handler.sendEmptyMessageDelayed(4, 1000);

			handler.sendEmptyMessageDelayed(5, 1200);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			
		}
	}

	@Override
	public void onReceiveDalvoRoBroadcast(Context context, Intent intent,Object obj) {
		String action=intent.getAction();
    	
		int code=-1;
		switch (action) {
			case ACTION_NETWORK_CHANGE:
				code=0;
				break;
		}
		
		switch (code) {
	        case 0:
	        	
	        	// A broadcast with no NetworkInfo payload is ignored, and the labels keep their
	        	// previous text.
	        	if(obj==null) return;
	        	
	        	networkInfo=(NetworkInfo) obj;
	        	
	        	if(networkInfo.isConnected()){
					WifiInfo wifiInfo=wifiManager.getConnectionInfo();
					
					// The replace strips every double quote from the finished label, including the
					// quotes Android puts around an SSID.
					String wifiName = String.format("WiFi名称: %1$s", wrap(wifiInfo.getSSID()));
	        		tvName.setText(wifiName.replace("\"",""));
	        		
					InetAddress inetAddress = FsService.getLocalInetAddress();

					// When no local address is found, the label shows a read-failed message
					// instead of an address, and the code is still requested.
					if(inetAddress == null)
					{
						tvAddress.setText(String.format("WiFi地址: %1$s", "读取失败(系统已禁止读取)"));
					}
					else
					{
						String ipV4Address = inetAddress.getHostAddress();
						String wifiAddress = String.format("WiFi地址: %1$s", ipV4Address);
						tvAddress.setText(wifiAddress);
					}

					// Code, hint and spinner are shown together; onPostExecute later hides the
					// spinner and, if no bitmap was made, swaps the code for the unavailable hint.
					ivCode.setVisibility(View.VISIBLE);
					tvCodeHint.setVisibility(View.VISIBLE);
					tvCodeHintUnable.setVisibility(View.GONE);
					pwHint.setVisibility(View.VISIBLE);
	        		
					//执行
					executor.execute(activity,new QRCodeRequest(),networkInfo);
				}else{
					
					// When disconnected, both labels are cleared and the unavailable hint replaces
					// the code and the spinner.
					tvName.setText("");
					tvAddress.setText("");
					pwHint.setVisibility(View.GONE);
	        		ivCode.setVisibility(View.GONE);
	        		tvCodeHint.setVisibility(View.GONE);
	        		tvCodeHintUnable.setVisibility(View.VISIBLE);
				}
	        	
	        	break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Stopped on pause and started again on resume, so the connection service runs only while
		// the fragment is in the foreground.
		utilWiFi.stopConnectionService();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		utilWiFi.startConnectionService();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any ad messages still queued from initializingData, so no native ad loads after
		// destroy.
		handler.removeCallbacksAndMessages(null);
		
		broadcastManager.unregisterReceiver(this);
	}

	@Override
	public void onConnectStatus(int status) {
		
	}

	@Override
	public void onConnectionChange(NetworkInfo networkInfo) {
		
		// Re-sent through the broadcast manager so the view update is done in
		// onReceiveDalvoRoBroadcast, case 0.
		broadcastManager.sendBroadcast(ACTION_NETWORK_CHANGE,networkInfo);
	}

	@Override
	public void onStartService() {
		
	}

	@Override
	public void onStopService() {
		
	}

	/**
	 * Builds the QR bitmap in doInBackground. A null result clears the image, shows the
	 * unavailable hint and still hides the spinner.
	 */
	class QRCodeRequest extends HttpAsyncExecutor.RequestTask<NetworkInfo,Integer,Bitmap>{
		
		final private  int BLACK = 0xff000000;
		final private  int YELLOW = 0xffeba81a;
		final private  int BACKGROUND = Color.TRANSPARENT ;
		
		@Override
		protected Bitmap doInBackground(NetworkInfo... params) {
			Bitmap bitmap=null;
			try
			{

				// Checks the shared field set by the receiver; while it is null, no socket is
				// opened and the result is null.
				if (FragmentQRCode.this.networkInfo ==null) {
					return null;
				}

				// Must run before the URL is built, because the ip and port in the URL are read
				// from utilWiFi afterwards. A false result means no usable address and gives a
				// null bitmap.
				boolean hasAvailableAddress=utilWiFi.startSocketAccept();

				if(!hasAvailableAddress) return null;

				// The square side is 60% of the screen width in pixels, truncated. For example, a
				// width of 1080 gives a 648 by 648 code.
				int width = (int) (Util.widthPixels * 0.60);

				// The intent URI carries ip and port as query parameters and the current time in
				// milliseconds as date, so codes made at different moments differ even for the
				// same address.
				String url = String.format("intent://connectqrcode/?ip=%1$s&port=%2$s&date=%3$s#Intent;scheme=wifishare;package=com.talretra.wifishare;end",utilWiFi.getCurrentIpAddress(),utilWiFi.getSocketAcceptPort(),String.valueOf(System.currentTimeMillis()));

				bitmap = encodeAsBitmap(url, BarcodeFormat.QR_CODE, width, width);
			}
			catch (Exception e) {
				// Any exception, including WriterException from encoding, is printed, and the null
				// bitmap is returned, which onPostExecute shows as the unavailable hint.
				e.printStackTrace();
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			ivCode.setImageBitmap(result);
			// No code could be made: the unavailable hint shows in its place.
			if (result == null) {
				ivCode.setVisibility(View.GONE);
				tvCodeHint.setVisibility(View.GONE);
				tvCodeHintUnable.setVisibility(View.VISIBLE);
			}
			
			pwHint.setVisibility(View.GONE);
		}
		
		/**
		 * Encodes the contents as a barcode and draws it into a bitmap.
		 *
		 * @throws com.google.zxing.WriterException
		 */
		Bitmap encodeAsBitmap(String contentsToEncode, BarcodeFormat format,int desiredWidth, int desiredHeight)throws WriterException {
			// Hints stay null unless the contents need UTF-8, in which case the character set is
			// the only hint passed to the writer.
			Map<EncodeHintType, Object> hints = null;
			String encoding = guessAppropriateEncoding(contentsToEncode);
			if (encoding != null) {
				hints = new Hashtable<EncodeHintType, Object>(2);
				hints.put(EncodeHintType.CHARACTER_SET, encoding);
			}
			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix result = writer.encode(contentsToEncode, format,desiredWidth, desiredHeight, hints);
			
			  // The pixel array and the bitmap are sized from the returned matrix, not from the
			  // requested width and height.
			  int width = result.getWidth();
			  int height = result.getHeight();
			  int[] pixels = new int[width * height];
			  // All are 0, or transparent, by default
			  boolean code_2d=true;
			  
			  if (format.name().equals("QR_CODE")) code_2d=true;
			  
			  for (int y = 0; y < height; y++) {
			      // Pixels are stored row by row, and offset is where row y starts. With width
			      // 648, the module at x=3, y=2 lands at index 2*648+3 = 1299.
			      int offset = y * width;
			      for (int x = 0; x < width; x++) {
			        // Set modules become BLACK because code_2d is true, and unset modules become
			        // BACKGROUND, which is transparent.
			        pixels[offset + x] = result.get(x, y) ? (code_2d ? BLACK : YELLOW) : BACKGROUND;
			      }
			  }
			  
			  // ARGB_8888 keeps the alpha channel, so the transparent background survives in the
			  // bitmap.
			  Bitmap bitmapCode = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
			  bitmapCode.setPixels(pixels, 0, width, 0, 0, width, height);
			
			return bitmapCode;
		}
		
		/**
		 * Guess appropriate encoding.
		 *
		 * @param contents the contents
		 * @return the string
		 */
		private String guessAppropriateEncoding(CharSequence contents) {
			// Very crude at the moment
			for (int i = 0; i < contents.length(); i++) {
				// Any character above 0xFF, outside the Latin-1 range, selects UTF-8; contents
				// with only lower characters give null.
				if (contents.charAt(i) > 0xFF) {
					return "UTF-8";
				}
			}
			return null;
		}
	}

	Handler handler= new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			// Message codes 1 to 5 each load one native ad into flAD1 to flAD5. Any other code is
			// consumed with no effect.
			if(msg.what== 1){
				UtilADView.loadNativeADView(getActivity(), flAD1);
			}else if(msg.what== 2){
				UtilADView.loadNativeADView(getActivity(), flAD2);
			}else if(msg.what== 3){
				UtilADView.loadNativeADView(getActivity(), flAD3);
			}else if(msg.what== 4){
				UtilADView.loadNativeADView(getActivity(), flAD4);
			}else if(msg.what== 5){
				UtilADView.loadNativeADView(getActivity(), flAD5);
			}

			return true;
		}

	});
}
