/*
 * Tracks the active network (none, mobile, Wi-Fi or Ethernet) from connectivity broadcasts and
 * reports changes to GlnkService through networkChangeTo. The constructor records the starting
 * state without notifying the service. onReceive passes each broadcast to one of the using*
 * methods or to setNonNetwork. A repeat of the same network within 10 seconds is absorbed. Loss of
 * network is reported only after an 11-second delay on a Handler, so a quick reconnect cancels the
 * loss report.
 */
package glnk.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import glnk.utils.NetState;

public final class GlnkNetStateReceiver extends BroadcastReceiver {

	private static final int NET_NONE = 1100;
	private static final int NET_CHANGED = 1102;
	
	/**
	 * Codes set here: -1 no network, 0 mobile, 1 Wi-Fi, 2 Ethernet.
	 */
	private int netType = -1;
	private int networkClass = 0;
	/**
	 * Time of the last reported change; the using* methods measure their 10-second window from it.
	 */
	private long lastChangedTime =0;
	private String lastSSID = "";
	private String localIP = null;
	private GlnkService mGlnkService = null;
	private NetEventHandler mHandler = null;

	protected GlnkNetStateReceiver(GlnkService service) {
		mGlnkService = service;

		Looper looper;
        // Handler messages run on the constructing thread's looper when it has one, and on the
        // main looper otherwise.
        if ((looper = Looper.myLooper()) != null) {
        	mHandler = new NetEventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
        	mHandler = new NetEventHandler(this, looper);
        } else {
        	mHandler = null;
        }

		Context context = service.getContext();
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo == null)
			setNetType(-1);
		else {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				lastSSID = wifiInfo.getSSID();
				setNetType(1);
				localIP = NetState.intToInetAddress(wifiInfo.getIpAddress());
				
				System.out.println("IpAddress: " + wifiInfo.getIpAddress() + ", local ip: " + localIP);

			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager telManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				setNetType(0);
				setNetworkClass(NetState.getNetworkClass(telManager
						.getNetworkType()));
				localIP = NetState.getLocalIpAddress();
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				setNetType(2);
				localIP = NetState.getLocalIpAddress();
			}
			
			lastChangedTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			// Wi-Fi, Ethernet and mobile broadcasts whose state is not CONNECTED are ignored; only
			// a null active network or another network type counts as loss.
			if (networkInfo == null)
				setNonNetwork();
			else {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
						WifiManager wifiManager = (WifiManager) context
								.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						System.out.println("SSID:" + wifiInfo.getSSID());
						localIP = NetState.intToInetAddress(wifiInfo.getIpAddress());
						usingWifiNetWork(wifiInfo.getSSID());
					}
				} else if(networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
					if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
						localIP = NetState.getLocalIpAddress();
						usingEthernet("ethernet");
					}
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
						TelephonyManager telManager = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						localIP = NetState.getLocalIpAddress();
						usingMobileNetWork(NetState.getNetworkClass(telManager.getNetworkType()));
					}
				} else
					setNonNetwork();
			}
		}
	}

	private void usingWifiNetWork(String ssid) {
		if (ssid != null) {
			long currTime = System.currentTimeMillis();
			// Example: Wi-Fi SSID "home" is recorded at t=0. A broadcast for "home" at t=4000 ms
			// only posts NET_CHANGED to cancel a pending loss report, then returns without
			// notifying the service or moving lastChangedTime. The same broadcast at t=12000 ms
			// calls networkChanged(1,0).
			if(getNetType() == 1 && ssid.equalsIgnoreCase(lastSSID)){
				if((currTime - lastChangedTime) < 10000)
				{
					mHandler.sendEmptyMessageDelayed(NET_CHANGED, 0);
					return;
				}
				else
				{
					networkChanged(1,0);
				}
				
			}else{
				networkChanged(1,0);
			}
			
			setNetType(1);
			setNetworkClass(0);
			lastSSID = ssid;
			lastChangedTime = currTime;
		}
	}
	
	private void usingEthernet(String name) {
		if (name != null) {
			long currTime = System.currentTimeMillis();
			// Any Ethernet broadcast within 10 seconds of the last recorded change is absorbed,
			// because no interface name is compared.
			if(getNetType() == 2){
				if((currTime - lastChangedTime) < 10000)
				{
					mHandler.sendEmptyMessageDelayed(NET_CHANGED, 0);
					return;
				}
				else
				{
					networkChanged(2,0);
				}
				
			}else{
				networkChanged(2,0);
			}
			
			setNetType(2);
			setNetworkClass(0);
			lastSSID = "";
			lastChangedTime = currTime;
		}
	}

	private void usingMobileNetWork(int networkClass) {
		long currTime = System.currentTimeMillis();
		// A mobile repeat is absorbed only when the network class is unchanged; a class change
		// within 10 seconds is still reported.
		if(getNetType() == 0 && networkClass == getNetworkClass())
		{
			if((currTime - lastChangedTime) < 10000)
			{
				mHandler.sendEmptyMessageDelayed(NET_CHANGED, 0);
				return;
			}
			else
			{
				networkChanged(0,networkClass);
			}
		}else{
			networkChanged(0,networkClass);
		}
		
		setNetType(0);
		setNetworkClass(networkClass);
		lastSSID = "";
		lastChangedTime = currTime;
	}

	private void setNonNetwork() {
		// Acts only on the first change to no network. It clears SSID and IP at once but waits
		// 11000 ms before telling the service, and it leaves lastChangedTime untouched.
		if (getNetType() != -1) {
			setNetType(-1);
			lastSSID = "";
			localIP = null;
			mHandler.sendEmptyMessageDelayed(NET_NONE, 11000);
		}
	}
	
	private void networkChanged(int type, int networkClass){
		// NET_CHANGED is queued before the service is told, and handling it removes any pending
		// NET_NONE. The NET_NONE handler itself calls this with -1, which skips the queueing.
		if(type != -1)
			mHandler.sendEmptyMessageDelayed(NET_CHANGED, 0);
		// The service is notified synchronously on the calling thread, with networkClass 0 for
		// Wi-Fi and Ethernet.
		mGlnkService.networkChangeTo(this,type,networkClass);
	}
	public String getLocalIP() {
		return localIP;
	}
	public int getNetType() {
		return netType;
	}

	public void setNetType(int type) {
		netType = type;
	}

	public int getNetworkClass() {
		return networkClass;
	}

	public void setNetworkClass(int networkClass) {
		this.networkClass = networkClass;
	}

	public String getSSID() {
		return lastSSID;
	}

	private static class NetEventHandler extends Handler {
		private GlnkNetStateReceiver receiver;

		public NetEventHandler(GlnkNetStateReceiver receiver, Looper looper) {
			super(looper);
			this.receiver = receiver;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Fires 11 seconds after setNonNetwork unless a NET_CHANGED arrived first, and reports
			// type -1 to the service.
			case NET_NONE:
				System.out.println("NET_NONE");
				receiver.networkChanged(-1,0);
				break;

			case NET_CHANGED:
				removeMessages(NET_NONE);
				break;
			}
		}
	}
}
