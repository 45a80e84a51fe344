/*
 * Shows network details for one camera, read from the stored device record found by the "uid"
 * extra. It is read only: nothing is requested from the camera, so the rows reflect the last
 * stored record. Each row gets a field of that record as it stands, and the Wi-Fi strength is
 * either copied or worked out from the signal level.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.view.LabelLayout;

public class CameraNetworkInfoActivity extends SimpleBarRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_network_info);
        setTitle(R.string.camera_setting_network_information);

        String uid = this.getIntent().getStringExtra("uid");
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);

        LabelLayout llWifiName = (LabelLayout) findView(R.id.llWifiName);
        LabelLayout llWifiStrength = (LabelLayout) findView(R.id.llWifiStrength);
        LabelLayout llRouterConnect = (LabelLayout) findView(R.id.llRouterConnect);
        LabelLayout llServerConnect = (LabelLayout) findView(R.id.llServerConnect);
        LabelLayout llCurrentModel = (LabelLayout) findView(R.id.llCurrentModel);
        LabelLayout llIP = (LabelLayout) findView(R.id.llIP);
        LabelLayout llMAC = (LabelLayout) findView(R.id.llMAC);

        TextView tvWifiName = (TextView) llWifiName.getDescriptionView();
        TextView tvWifiStrength = (TextView) llWifiStrength.getDescriptionView();
        TextView tvRouterConnect = (TextView) llRouterConnect.getDescriptionView();
        TextView tvServerConnect = (TextView) llServerConnect.getDescriptionView();
        TextView tvCurrentModel = (TextView) llCurrentModel.getDescriptionView();
        TextView tvIP = (TextView) llIP.getDescriptionView();
        TextView tvMAC = (TextView) llMAC.getDescriptionView();

        // Values are copied from the record without formatting.
        tvWifiName.setText(deviceInfo.sdStatus);
        tvIP.setText(deviceInfo.ssid);
        tvMAC.setText(deviceInfo.mac);

        String noConnect  =  this.getString(R.string.network_info_no_connect);

        // A router value of -1 marks both the router row and the server row as not connected.
        if(deviceInfo.routerConnectPercent == -1){
            tvRouterConnect.setText(noConnect);
            tvServerConnect.setText(noConnect);
        }else{
            String routerConnect  = deviceInfo.routerConnectPercent+"%";
            tvRouterConnect.setText(routerConnect);
            String serverConnect  = deviceInfo.alarmStatus+"%";
            tvServerConnect.setText(serverConnect);
        }


        String wifiStrength  = "";
        // For these model checks the strength text is copied from the record's firmwareVersion
        // field; other models work it out from signalLevel.
        if(deviceInfo.isModelH19() || deviceInfo.isModelH20() || deviceInfo.isModelY19() || deviceInfo.isModelCommon()){
            wifiStrength = deviceInfo.firmwareVersion;
        }else{
            // map the signal level from the range -85..-10 onto 0..100
            if(deviceInfo.signalLevel >= -10){
                wifiStrength = "100";
            }else if(deviceInfo.signalLevel <= -85){
                wifiStrength = "0";
            }else{
                wifiStrength = (Math.abs(-85)+deviceInfo.signalLevel)*100/75+"";
            }
        }
        // The percent sign is added in both branches, so copied text also ends with it.
        wifiStrength +="%";
        tvWifiStrength.setText(wifiStrength);
    }
}
