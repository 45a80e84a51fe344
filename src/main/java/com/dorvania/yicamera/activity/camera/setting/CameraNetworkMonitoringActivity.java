/*
 * Runs a network check on the camera and shows the result. onCreate connects the camera, sends the
 * check request with networkCheckCallback, and builds the list adapter over checkResults. On
 * success the callback splits the camera's text into an id and a list of records, sums their
 * packet counts into a quality rating, and fills the list. On error it shows a failure image and
 * the error number. Both callback paths stop the spinner and hide the progress text, but do
 * nothing if the activity is finishing.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ParsedRecord;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.RotatingAnimationView;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class CameraNetworkMonitoringActivity extends SimpleBarRootActivity {
    private TextView networkState;
    private TextView networkMonitoring;
    private TextView networkMonitoringId;

    private TextView networkMonitoringFailText;
    private RotatingAnimationView rotatingView;
    private AntsCamera camera;

    private BaseRecyclerAdapter adapter;
    /**
     * Backs the adapter; the callback replaces it with the parsed records and then notifies the
     * adapter.
     */
    private List<ParsedRecord> checkResults;


    /**
     * Receives the camera's check result as text; it touches views, so it relies on onCreate
     * having set them.
     */
    private CameraCommandHelper.OnCommandResponse<String> networkCheckCallback = new CameraCommandHelper.OnCommandResponse<String>() {
        @Override
        public void onResult(String networkCheckInfo) {
            AntsLog.d("CameraNetworkMonitoringActivity", "TNP getNetworkCheck:" + networkCheckInfo);
            // Skips all view updates once the activity is closing.
            if (isFinishing()) {
                return;
            }
            rotatingView.stop();
            String strId;
            List<ParsedRecord> records;
            // parseRecords returns the check id first and the record list second.
            Pair<String, List<ParsedRecord>> pair = ParsedRecord.parseRecords(networkCheckInfo);
            strId = pair.first;
            records = pair.second;

            // A result counts as valid only if it has both an id and at least one record;
            // otherwise only the failure image is shown.
            if (!TextUtils.isEmpty(strId) && records.size() > 0) {
                int totalReceived = 0;
                int totalSent = 0;

                for (int i = 0; i < records.size(); i++) {
                    ParsedRecord record = records.get(i);
                    // endTime is summed as the sent count and startTime as the received count,
                    // matching how bindItem labels the list rows.
                    totalSent += record.endTime;
                    totalReceived += record.startTime;
                }
                // A sent total of 0 skips the rating, which avoids dividing by zero; the state
                // label is then not made visible here.
                if (totalSent > 0) {
                    networkState.setVisibility(View.VISIBLE);
                    // Example: 90 received out of 100 sent gives 0.9, which rates good. The bands
                    // are 0.95 and up excellent, 0.8 to 0.95 good, 0.6 to 0.8 middle, and below
                    // 0.6 poor.
                    float rate = totalReceived * 1.0f / totalSent;
                    AntsLog.d("CameraNetworkMonitoringActivity", "getRate : " + rate);
                    if (rate >= 0.95) {
                        networkState.setText(R.string.camera_setting_camera_network_monitoring_excellet);
                    } else if (rate >= 0.8 && rate < 0.95) {
                        networkState.setText(R.string.camera_setting_camera_network_monitoring_good);
                    } else if (rate >= 0.6 && rate < 0.8) {
                        networkState.setText(R.string.camera_setting_camera_network_monitoring_middle);
                    } else {
                        networkState.setText(R.string.camera_setting_camera_network_monitoring_poor);
                    }
                }
                findView(R.id.networkDataLayout).setVisibility(View.VISIBLE);
                networkMonitoringId.setText("ID:" + strId);
                // The list is replaced before notifying, so the adapter counts and binds the new
                // records.
                checkResults = records;
                adapter.notifyDataSetChanged();
            } else {
                findView(R.id.networkMonitorFailImg).setVisibility(View.VISIBLE);
            }
            networkMonitoring.setVisibility(View.GONE);
        }

        @Override
        public void onError(int errno) {
            if (isFinishing()) {
                return;
            }
            rotatingView.stop();
            findView(R.id.networkMonitorFailImg).setVisibility(View.VISIBLE);
            networkMonitoring.setVisibility(View.GONE);
            networkMonitoringFailText.setVisibility(View.VISIBLE);
            // The camera's error number is formatted into the failure text.
            networkMonitoringFailText.setText(String.format(getString(R.string.camera_setting_camera_network_monitoring_detail_fail), errno));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_network_monitoring);
        setTitle(R.string.camera_setting_camera_network_monitoring_title);
        // Paints the toolbar, base line, title and back icon for this screen's colored header.
        toolbar.setBackgroundColor(getResources().getColor(R.color.color_61ADFD));
        setBaseLineColor(getResources().getColor(R.color.color_61ADFD));
        setTitleColor(getResources().getColor(R.color.white));
        setNavigationIconResource(R.drawable.ic_back_player);

        String uid = getIntent().getStringExtra("uid");
        DeviceInfo info = DevicesManager.getInstance().findDeviceByUid(uid);
        camera = CameraManagerProxy.getCamera(info.toP2PDevice());
        camera.connect();
        // The request is sent as soon as the camera is connected; the reply arrives through
        // networkCheckCallback.
        camera.getCommandHelper().getNetworkCheck(networkCheckCallback);

        networkState = (TextView) findView(R.id.networkState);
        networkMonitoring = (TextView) findView(R.id.networkMonitoring);
        networkMonitoringId = (TextView) findView(R.id.networkMonitoringId);
        rotatingView = (RotatingAnimationView) findView(R.id.rotatingView);
        networkMonitoringFailText = (TextView) findView(R.id.networkMonitoringFailText);
        TextView reportPrompt = (TextView) findView(R.id.reportPrompt);
        // The report prompt text is chosen by region.
        if (RegionHelper.isChina()) {
            reportPrompt.setText(R.string.camera_setting_camera_network_monitoring_detail_report_prompt);
        } else {
            reportPrompt.setText(R.string.camera_setting_camera_network_monitoring_detail_report_prompt2);
        }
        checkResults = new ArrayList<>();
        adapter = new BaseRecyclerAdapter(R.layout.item_camera_network_monitoring) {

            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                ParsedRecord record = checkResults.get(position);
                String sentPacket = String.format(getString(R.string.camera_setting_camera_network_monitoring_sent_packet), record.endTime);
                String receivedPacket = String.format(getString(R.string.camera_setting_camera_network_monitoring_received_packet), record.startTime);
                // Rows are numbered from 1, e.g. position 0 shows "1.".
                holder.getTextView(R.id.networkSn).setText((position + 1) + ".");
                holder.getTextView(R.id.networkIpPort).setText(record.key);
                holder.getTextView(R.id.networkSentPacket).setText(sentPacket);
                holder.getTextView(R.id.networkReceivedPacket).setText(receivedPacket);
            }

            @Override
            public int getItemCount() {
                // Counts the current checkResults, so the item count follows each replacement of
                // the list.
                return checkResults.size();
            }
        };
        RecyclerView networkRecyclerView = (RecyclerView) findView(R.id.networkRecyclerView);
        networkRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        networkRecyclerView.setAdapter(adapter);
    }
}
