/*
 * Hosts one of several child screens in R.id.rl_container_home and swaps them when broadcasts
 * arrive from the shared broadcast manager. onCreate starts the Wi-Fi connection service, and
 * onDestroy stops it. onCreateView first shows the QR code screen and subscribes to the actions of
 * the current channel. onReceiveDalvoRoBroadcast turns each action into a code, then picks a child
 * fragment and caches it. currentType decides which settings dialog the settings button opens and
 * which actions registerBroadcastReceiver subscribes to, while a nested delegate keeps the latest
 * Wi-Fi P2P device and network info.
 */
package com.talretra.wifishare.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talretra.wifishare.R;
import com.talretra.wifishare.activity.ActivityMain;
import com.talretra.wifishare.activity.DialogFTPSetting;
import com.talretra.wifishare.common.Constants;
import com.talretra.wifishare.service.ServiceWiFi;
import com.talretra.wifishare.service.UtilWiFi;
import com.talretra.wifishare.service.UtilWifiP2pManager;
import com.talretra.wifishare.service.WiFiPort;
import com.talretra.wifishare.util.Util;
import com.talretra.wifishare.view.DialogBluetoothSetting;
import com.talretra.wifishare.view.DialogQRCodeSetting;
import com.talretra.wifishare.view.DialogSelectChannel;
import com.dalvoro.util.DalvoRoBroadcastManager;

public class FragmentHome extends BaseFragment implements DalvoRoBroadcastManager.Receiver<Object>,View.OnClickListener{

	public final static String ACTION_CONNECT_STATUS_QRCODE="com.talretra.wifishare.fragment.FragmentHome.ACTION_CONNECT_STATUS_QRCODE";
	public final static String ACTION_UPDATE_P2P="com.talretra.wifishare.fragment.FragmentHome.ACTION_UPDATE_P2P";
	
	private ActivityMain activity;
	
	View rootView;
	
	private UtilWiFi utilWiFi;
	private UtilWifiP2pManager utilWifiP2pManager;
	private DalvoRoBroadcastManager broadcastManager;
	
	//保存本机P2P信息
	private WifiP2pDevice thisDevice;
	
	private NetworkInfo thisNetworkInfo;
	
	/**
	 * Channel now on screen. It starts as Wi-Fi, is changed only by ACTION_HOME_TYPE_CHANGE, and
	 * is read by onClick and registerBroadcastReceiver.
	 */
	private int currentType=Constants.TYPE_WIFI;
	
	/**
	 * Child screens are created lazily and then kept, so switching back to a channel reuses the
	 * same instance.
	 */
	FragmentQRCode fragmentQRCode;
	FragmentBluetooth fragmentBluetooth;
	FragmentFTP fragmentFTP;
	FragmentHomeHint fragmentHomeHint;
	FragmentQRScanner fragmentQRScanner;
	FragmentQRConnect fragmentQRConnect;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity=(ActivityMain) getActivity();
		
		// Passes no delegate, so this instance is only used to start and stop the connection
		// service and to query its type and connect status.
		utilWiFi=new UtilWiFi(activity,null);
		utilWifiP2pManager=new UtilWifiP2pManager(getActivity(),new UtilWifiP2pManagerDelegate());
		
		broadcastManager=DalvoRoBroadcastManager.getInstance(getActivity());
		
		// Started here and stopped in onDestroy, so the service runs for the whole life of this
		// fragment, not just while its view exists.
		utilWiFi.startConnectionService();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// The view is built once and kept across onCreateView calls; later calls only rerun
		// initializingData.
		if(rootView==null) {
			rootView=initializingView(inflater,container);
			initializingData();
		}else{
			initializingData();
		}
		
		// A kept view may still be attached to the container from the previous view creation, and
		// returning a view that already has a parent makes the framework throw, so it is detached
		// first.
		ViewGroup parent =(ViewGroup) rootView.getParent();
        if (parent != null) {
        	parent.removeView(rootView);
        }
		return rootView;
	}

	private View initializingView(LayoutInflater inflater,ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_home, container, false);
		
		v.findViewById(R.id.iv_type).setOnClickListener(this);
		v.findViewById(R.id.iv_setting).setOnClickListener(this);

		// Runs once per fragment instance and is skipped when the activity reports it is
		// destroyed. currentType is reset to Wi-Fi so the subscriptions below match the QR code
		// screen being shown.
		if(fragmentQRCode==null&&!activity.isDestroyedCompatible()) {
			currentType=Constants.TYPE_WIFI;
			fragmentQRCode =new FragmentQRCode();
			switchFragmentContent(R.id.rl_container_home,fragmentQRCode);
			
			// Subscribes while currentType is Wi-Fi, so the QR code status, connect state, scan
			// finish and QR setting actions are delivered.
			registerBroadcastReceiver();
		}
		
		return v;
	}
	
	private void foundDevice(){
		
	}
	
	private void initializingData() {
		
	}
	
	@Override
	public void onClick(View v) {
		// Sent before the switch, so a click on either button triggers ACTION_SHOW_ADDIALOG as
		// well as its dialog.
		broadcastManager.sendBroadcast(Constants.ACTION_SHOW_ADDIALOG);
		
		switch (v.getId()) {
			case R.id.iv_type:
				DialogSelectChannel dialogSelectChannel=new DialogSelectChannel(getActivity());
				dialogSelectChannel.show();
				break;
			case R.id.iv_setting:
				// The settings dialog follows the channel: Wi-Fi opens the QR code settings, and
				// Bluetooth and FTP open their own. Any other type opens nothing.
				if(currentType==Constants.TYPE_WIFI){
					//二维码
					DialogQRCodeSetting settingQRCode=new DialogQRCodeSetting(getActivity());
					settingQRCode.show();
				}else if(currentType==Constants.TYPE_BLUETOOTH){
					DialogBluetoothSetting settingBluetooth=new DialogBluetoothSetting(getActivity());
					settingBluetooth.show();
				}else if(currentType==Constants.TYPE_FTP){
					DialogFTPSetting dialogFTPSetting=new DialogFTPSetting(getActivity());
					dialogFTPSetting.show();
				}
				
				break;
		}
	}

	@Override
	public void onReceiveDalvoRoBroadcast(Context context, Intent intent,Object obj) {
		String action=intent.getAction();
		
		// Each action is first mapped to a code, with -1 for any action not listed, and then
		// handled by code below. The numbers do not follow the order of the cases; for example,
		// the QR setting action is 2.
		int code=-1;
		switch (action) {
			//change channel
			case Constants.ACTION_HOME_TYPE_CHANGE:
				code=0;
				break;
				
			case FragmentFTP.ACTION_STATUS_CHANGE:
				code=1;
				break;
				
			case FragmentQRScanner.ACTION_SCAN_FINISH:
				code=3;
				
				break;
			case ACTION_CONNECT_STATUS_QRCODE:
				code=4;
				break;
			case ServiceWiFi.ACTION_CONNECT_STATE:
				code=5;
				break;
			case DialogQRCodeSetting.ACTION_QRCODE_SETTING:
				code=2;
				break;
		}
		
		switch (code) {
			case 0:
				
				int type=DalvoRoBroadcastManager.getTypeExtras(intent);
				
				// Choosing the channel already shown returns early, so the visible screen and its
				// subscriptions stay as they are.
				if(currentType==type) return;
				
				// Must be set before registerBroadcastReceiver below, which reads it to pick the
				// actions. For example, switching to FTP leaves only the type-change and FTP
				// status actions subscribed.
				currentType=type;
				
				if(type==Constants.TYPE_FTP){
					if(fragmentFTP ==null) {
						fragmentFTP =new FragmentFTP();
					}

					if(!activity.isDestroyedCompatible()){
						switchContent(R.id.rl_container_home,fragmentFTP);
						registerBroadcastReceiver();
					}
					
				}else if(type==Constants.TYPE_WIFI){
					
					if(fragmentQRCode==null) {
						fragmentQRCode =new FragmentQRCode();
					}

					if(!activity.isDestroyedCompatible()){
						switchContent(R.id.rl_container_home,fragmentQRCode);
						registerBroadcastReceiver();
					}
					
				}else if(type==Constants.TYPE_BLUETOOTH){
					
					if(fragmentBluetooth==null){
						fragmentBluetooth=new FragmentBluetooth();
					}
					
					if(!activity.isDestroyedCompatible()){
						switchContent(R.id.rl_container_home,fragmentBluetooth);
						registerBroadcastReceiver();
					}
					
				}
				break;
				
			case 4://ACTION_CONNECT_STATUS_QRCODE
				//二维码 连接状态
				if(utilWiFi.getType()==Constants.TYPE_SERVER){

					if(utilWiFi.getConnectStatus()!=WiFiPort.STATE_CONNECTED){
						if(fragmentQRCode==null) {
							fragmentQRCode =new FragmentQRCode();
						}

						if(!activity.isDestroyedCompatible()){
							switchContent(R.id.rl_container_home,fragmentQRCode);
						}
					}else{
						if(fragmentQRConnect==null) {
							fragmentQRConnect =new FragmentQRConnect();
						}
						fragmentQRConnect.setType(Constants.TYPE_SERVER);

						if(!activity.isDestroyedCompatible()){
							switchContent(R.id.rl_container_home,fragmentQRConnect);
						}
					}
				}
				
				break;
			case 5:

				// Re-sends the connect state as ACTION_CONNECT_STATUS_QRCODE, which comes back as
				// code 4 while the Wi-Fi channel's actions are subscribed.
				broadcastManager.sendBroadcast(ACTION_CONNECT_STATUS_QRCODE);

				break;
			case 3:
				
				// The scanner supplies the peer address as string extras. A missing or empty ip or
				// port shows a toast and leaves the current screen in place.
				String ip=intent.getStringExtra("ip");
				String port=intent.getStringExtra("port");
				
				if(Util.isEmptyOrNull(ip)||Util.isEmptyOrNull(port)){
					toast("IP或端口无效 请重新扫描连接码");
					return;
				}
				if(fragmentQRConnect==null) {
					fragmentQRConnect =new FragmentQRConnect();
				}
				// Role and address are set before the switch so the connect screen already has
				// them when shown. The same cached instance serves both server and client role.
				fragmentQRConnect.setType(Constants.TYPE_CLIENT);
				fragmentQRConnect.setConnectInfo(ip,port);

				if(!activity.isDestroyedCompatible()){
					switchContent(R.id.rl_container_home,fragmentQRConnect);
				}
				break;
				
			case 1:	//FTP 状态更新
				
				break;
	        case 2:

				int settingType=DalvoRoBroadcastManager.getTypeExtras(intent);

				// Server role shows this device's QR code; any other setting type shows the
				// scanner to read another device's code.
				if(settingType==Constants.TYPE_SERVER){
					if(fragmentQRCode==null) {
						fragmentQRCode =new FragmentQRCode();
					}

					if(!activity.isDestroyedCompatible()){
						switchContent(R.id.rl_container_home,fragmentQRCode);
					}
				}else{
					if(fragmentQRScanner==null) {
						fragmentQRScanner =new FragmentQRScanner();
					}

					if(!activity.isDestroyedCompatible()){
						switchContent(R.id.rl_container_home,fragmentQRScanner);
					}
				}

				break;
		}
	}
	
	/**
	 * Always returns false, reporting the back press as not handled here.
	 */
	public boolean onBackPressed() {
		return false;
	}

	public void registerBroadcastReceiver(){
		
		// Clears this receiver's earlier actions first so the subscribed set matches currentType.
		// Type change is subscribed for every channel, Wi-Fi adds four actions, FTP adds one, and
		// Bluetooth adds none.
		broadcastManager.unregisterReceiver(this);
		broadcastManager.registerReceiver(this,Constants.ACTION_HOME_TYPE_CHANGE);
		
		switch (currentType) {
			case Constants.TYPE_WIFI:
				broadcastManager.registerReceiver(this,ACTION_CONNECT_STATUS_QRCODE);
				broadcastManager.registerReceiver(this, ServiceWiFi.ACTION_CONNECT_STATE);
				broadcastManager.registerReceiver(this, FragmentQRScanner.ACTION_SCAN_FINISH);
				broadcastManager.registerReceiver(this,DialogQRCodeSetting.ACTION_QRCODE_SETTING);
				break;
			case Constants.TYPE_FTP:
				broadcastManager.registerReceiver(this,FragmentFTP.ACTION_STATUS_CHANGE);
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		utilWiFi.stopConnectionService();
		
		// Unregistered after the service stops, so no further broadcasts reach the destroyed
		// fragment.
		broadcastManager.unregisterReceiver(this);
	}
	
	
	/**
	 * Wifi P2P管理器回调
	 */
	class UtilWifiP2pManagerDelegate implements UtilWifiP2pManager.Delegate{
		
		@Override
		public void onEnableStatusChanged(int enable) {
			
			// Any P2P state other than enabled clears the stored device, so thisDevice stays null
			// until onThisDeviceChanged reports one again.
			if(enable!= WifiP2pManager.WIFI_P2P_STATE_ENABLED){
				thisDevice=null;
			}
		}
		
		@Override
		public void onConnectionChange(NetworkInfo networkInfo) {
			
			thisNetworkInfo=networkInfo;
		}
		
		@Override
		public void onThisDeviceChanged(WifiP2pDevice device) {
			
			thisDevice=device;
		}
		
	}
}
