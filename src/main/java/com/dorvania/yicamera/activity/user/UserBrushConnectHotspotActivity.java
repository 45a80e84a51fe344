/*
 * Shows which Wi-Fi network the phone is on and keeps that label current while the user switches
 * networks. onCreate fills the note and the current-network label, then registers a connectivity
 * receiver that rebuilds the same label on every change. onDestroy unregisters that receiver, so
 * the two calls must stay paired. The Wi-Fi button opens the system Wi-Fi settings, and Next moves
 * on to UserBrushUpdateFirmwareActivity.
 */
package com.dorvania.yicamera.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.util.WifiAdmin;
import com.syvolin.log.AntsLog;

public class UserBrushConnectHotspotActivity extends SimpleBarRootActivity {
    /**
     * Label holding the formatted current network name; onCreate writes it, and
     * networkChangeReceiver writes it again on each change.
     */
    private TextView curWifiText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_brush_connect_hotspot);
        setTitle(R.string.user_brush_connect_hotspot_title);
        setBaseLineVisible(true);
        setBaseBackgroundResource(R.color.white);
        findView(R.id.btnNext).setOnClickListener(this);
        findView(R.id.btnWifiSw).setOnClickListener(this);
        
        TextView tip = (TextView) findView(R.id.tvNote);
        // String.format with no arguments still processes format syntax, so a %% in the resource
        // shows as % and a bare %s would throw.
        tip.setText(Html.fromHtml(String.format(getString(R.string.user_brush_connect_hotspot_note))));
        
        curWifiText = (TextView) findView(R.id.tvCurWifi);
        curWifiText.setText(Html.fromHtml(String.format(getString(R.string.user_brush_connect_hotspot_current_wifi), getCurrentWifiSsid())));
        
        // Registered here and unregistered in onDestroy. Unregistering a receiver that was never
        // registered throws, so both calls must move together if either is relocated.
        registerNetworkReceiver();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterNetworkReceiver();
    }
    
    private void registerNetworkReceiver() {
        // register new devices connect network state change
        AntsLog.d("UserBrushConnectHotspotActivity","register mNetworkConnectChangeReceiver.");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.setPriority(1000);
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        AntsLog.d("UserBrushConnectHotspotActivity","unregister mNetworkConnectChangeReceiver.");
        unregisterReceiver(networkChangeReceiver);
    }
    
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AntsLog.d("UserBrushConnectHotspotActivity","onReceive network change");
            // Runs for every connectivity broadcast, so the label follows the latest state; the
            // SSID is read fresh through getCurrentWifiSsid rather than taken from the intent.
            curWifiText = (TextView) findView(R.id.tvCurWifi);
            curWifiText.setText(Html.fromHtml(String.format(getString(R.string.user_brush_connect_hotspot_current_wifi), getCurrentWifiSsid())));
        }
    };
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                startActivity(new Intent(this, UserBrushUpdateFirmwareActivity.class));
                break;
            case R.id.btnWifiSw:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        }
    }
    
    /**
     * Returns the SSID only when WifiAdmin reports state 1, otherwise null; a new WifiAdmin is
     * built on each call.
     */
    private String getCurrentWifiSsid() {
        String ssid = null;
        WifiAdmin wifiAdmin = new WifiAdmin(this);
        int wifiState = wifiAdmin.getWifiState(this);
        // 1 means connected over wifi
        if(1==wifiState){
            ssid = wifiAdmin.getSsid();
            // Drops the first and last characters when the name starts with a quote and is longer
            // than two. For example, "\"Home\"" (length 6) becomes Home via substring(1, 5), while
            // the two-character value "\"\"" is left unchanged.
            if (ssid != null && ssid.startsWith("\"") && ssid.length()>2) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }
}
