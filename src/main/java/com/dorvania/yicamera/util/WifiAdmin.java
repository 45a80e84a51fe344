/*
 * Reads Wi-Fi and connectivity status through the system WifiManager and ConnectivityManager. An
 * instance takes the connection info once, when it is built, so its SSID and BSSID getters report
 * the connection at that moment. The static helpers query the system on every call and map the
 * result to labels or a ConnectivityType. Any connected mobile network is reported as 4G whatever
 * its generation.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.syvolin.log.AntsLog;

public class WifiAdmin {
    // 定义WifiManager对象
    private WifiManager wifiManager;
    // 定义WifiInfo对象
    private WifiInfo wifiInfo;
    private Context context = null;

    public enum ConnectivityType {NONE, WIFI, GPRS}

    // 构造器
    public WifiAdmin(Context context) {
        // The connection info read below is never refreshed; build a new instance to read the
        // current connection.
        this.context = context;
        // 取得WifiManager对象
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // 取得WifiInfo对象
        wifiInfo = wifiManager.getConnectionInfo();
        AntsLog.d("WifiAdmin", "getIpAddress = " + wifiInfo.getIpAddress());
    }

    /**
     * Maps the Wi-Fi network's detailed state to a code: 3 while connecting or obtaining an
     * address, 1 when connected, and 2 for any other state such as idle or disconnected. It uses
     * the context argument, not the stored one.
     */
    public int getWifiState(Context context) {
        int nWifiStatus = 1;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        AntsLog.d("WifiAdmin", "isConnectedOrConnecting = " + wifiNetworkInfo.isConnectedOrConnecting());
        AntsLog.d("WifiAdmin", "wifiNetworkInfo.getDetailedState() = " + wifiNetworkInfo.getDetailedState());
        if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR ||
                wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING) {
            nWifiStatus = 3;
        } else if (wifiNetworkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
            nWifiStatus = 1;
        } else {
            AntsLog.d("WifiAdmin", "getDetailedState() == " + wifiNetworkInfo.getDetailedState());
            nWifiStatus = 2;
        }
        return nWifiStatus;
    }

    // 获得SSID信息
    public String getSsid() {
        // Returns the literal text NULL when no connection info was taken, otherwise whatever the
        // system reports.
        return (wifiInfo == null) ? "NULL" : wifiInfo.getSSID();
    }

    //获得BSSID信息
    public String getBssid() {
        return (wifiInfo == null) ? "NULL" : wifiInfo.getBSSID();
    }


    /**
     * 获取当前已连接网络的类型（"WIFI"、"4G" 或 "Unknown"）
     */
    public static String getNetworkType(Context context) {
        // Only the active network counts: a connected Wi-Fi network gives WIFI, a connected mobile
        // network gives 4G, and no network, a disconnected one or any other type gives Unknown.
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        String name = "Unknown";
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                name = "WIFI";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                name = "4G";
            }
        }
        return name;
    }

    /**
     * Unlike getNetworkType, the default here is 4G, so no network or a type other than Wi-Fi also
     * gives 4G. On Wi-Fi it returns the BSSID from a new WifiAdmin, or NULL when no info is
     * available.
     */
    public static String getNetworkName(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        String name = "4G";
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiAdmin mWifiAdmin = new WifiAdmin(context);
                name = mWifiAdmin.getBssid();
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                name = "4G";
            }
        }
        return name;
    }

    /**
     * Wi-Fi is checked first and mobile second, so when both report CONNECTED the result is GPRS.
     * The result is NONE when neither is connected.
     */
    public static ConnectivityType getConnectivityType(Context context) {
        // Get Connectivity Service System
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityType connType = ConnectivityType.NONE;
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            // Wifi connect
            connType = ConnectivityType.WIFI;
            AntsLog.d("WifiAdmin", " Wifi connect");
        }

        networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            // Mobile Connect
            connType = ConnectivityType.GPRS;
            AntsLog.d("WifiAdmin", " Mobile connect");
        }
        return connType;
    }
}
