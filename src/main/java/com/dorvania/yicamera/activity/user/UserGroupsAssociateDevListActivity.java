/*
 * Lets the user choose a device to add to a group. The candidate devices are those that report
 * isShared() in DevicesManager. Each device becomes a LevelConfig: firstText holds the uid,
 * secondText the group id and thirdText the nickname. defaultLevel holds the row state: LEVEL_NONE
 * is unselected, LEVEL_LOW is selected, and LEVEL_MEDIUM marks a device already in the group
 * (taken from the groupDevices extra), which cannot be toggled. onItemClick2 changes these states,
 * bindItem draws them, and associateSelectedDevices sends the LEVEL_LOW rows to addGroupDev.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.config.LevelConfig;
import com.dorvania.yicamera.bean.gson.GetGroupDevicesResponse;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class UserGroupsAssociateDevListActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener{
    private AlertPullToRefresh refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView emptyText;
    private BaseRecyclerAdapter adapter;
    private String groupId;

    /**
     * Built once in setupViews and then changed only by onItemClick2; the adapter reads it for the
     * count and for each row.
     */
    private List<LevelConfig> devices = new LinkedList<>();
    private Button associateButton;
    private Intent intent;
    private GetGroupDevicesResponse groupDevices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_groups_associate_dev_list);
        setTitle(R.string.user_own_groups_associate_dev);
        intent = getIntent();
        groupId = intent.getStringExtra("USER_GROUP_GROUPID");
        // Null when the caller put no such extra; setupViews then marks no device as already
        // associated.
        groupDevices = (GetGroupDevicesResponse) intent.getSerializableExtra("USER_GROUP_DEV_GROUP_DEVICES");
        setupViews();
    }

    private void setupViews() {
        associateButton = (Button) findViewById(R.id.btnAssociate);
        refreshLayout = (AlertPullToRefresh) findViewById(R.id.recyclerRefresh);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyText = (TextView) findViewById(R.id.tvDevEmpty);
        List<DeviceInfo> deviceInfoList = DevicesManager.getInstance().getDevices();
        // Only devices whose isShared() returns true are listed, and each starts unselected.
        for (int i=0; i<deviceInfoList.size(); i++) {
            if (deviceInfoList.get(i).isShared()) {
                LevelConfig devConfig = new LevelConfig();
                devConfig.thirdText = deviceInfoList.get(i).nickName;
                devConfig.firstText = deviceInfoList.get(i).uid;
                devConfig.secondText = groupId;
                devConfig.defaultLevel = LevelConfig.LEVEL_NONE;
                devices.add(devConfig);
            }
        }
        // Devices already in the group are marked as associated
        if (groupDevices != null) {
            // For each device already in the group, every listed row with the same uid is locked
            // as LEVEL_MEDIUM. Uids of the group that are not in the local list are ignored.
            for (int j=0; j< groupDevices.getDevices().size(); j++) {
                String tempUid = groupDevices.getDevices().get(j).getDevUid();
                for (int k=0; k<devices.size();k++) {
                    if (devices.get(k).firstText.equals(tempUid)) {
                        devices.get(k).defaultLevel = LevelConfig.LEVEL_MEDIUM;
                    }
                }
            }
        }
        // With no candidate devices, the empty text replaces the associate button.
        if (devices.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            associateButton.setVisibility(View.GONE);
        }else{
            emptyText.setVisibility(View.GONE);
            associateButton.setVisibility(View.VISIBLE);
        }
        associateButton.setOnClickListener(this);
        recyclerView.setHasFixedSize(true);
        // Both pull gestures are turned off, since the list is built locally and never reloaded.
        refreshLayout.setIsHeaderLoad(false);
        refreshLayout.setIsFooterLoad(false);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BaseRecyclerAdapter(R.layout.item_group_associate_dev) {
            @Override
            public int getItemCount() {
                return devices.size();
            }

            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                String snapPath = "";
                ImageView selectImage = holder.getImageView(R.id.ivLeft);
                TextView stateText = holder.getTextView(R.id.tvAssociateState);
                TextView nameText = holder.getTextView(R.id.tvRoomName);
                // Rows already in the group get a disabled check image, and their picture path
                // comes from CloudApi2 using the group id and uid. Other rows use the local
                // device's snapshot path, which stays empty if the uid is no longer in
                // DevicesManager.
                if (devices.get(position).defaultLevel == LevelConfig.LEVEL_MEDIUM) {
                    selectImage.setEnabled(false);
                    stateText.setText(R.string.user_own_groups_associate_dev_state_used);
                    snapPath = CloudApi2.getGroupDevicePicPath(devices.get(position).secondText, devices.get(position).firstText);
                }else{
                    selectImage.setEnabled(true);
                    stateText.setText(R.string.user_own_groups_associate_dev_state_unused);
                    DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(devices.get(position).firstText);
                    if (deviceInfo != null) {
                        snapPath = deviceInfo.getSnapshotPath();
                    }
                }
                // The selected state is set only for LEVEL_LOW and LEVEL_NONE; a LEVEL_MEDIUM row
                // keeps whatever selected state its view already had.
                if (devices.get(position).defaultLevel == LevelConfig.LEVEL_LOW) {
                    selectImage.setSelected(true);
                }else if (devices.get(position).defaultLevel == LevelConfig.LEVEL_NONE) {
                    selectImage.setSelected(false);
                }
                nameText.setText(devices.get(position).thirdText);
                // The first row gets the full-width top line, and later rows get the indented one.
                // The bottom line appears only on the last row.
                if (position == 0){
                    holder.findView(R.id.lineTopDevice).setVisibility(View.VISIBLE);
                    holder.findView(R.id.lineTopDeviceMarginLeft).setVisibility(View.INVISIBLE);
                }else{
                    holder.findView(R.id.lineTopDevice).setVisibility(View.INVISIBLE);
                    holder.findView(R.id.lineTopDeviceMarginLeft).setVisibility(View.VISIBLE);
                }
                if (position == devices.size() - 1) {
                    holder.findView(R.id.lineBottomDevice).setVisibility(View.VISIBLE);
                }else{
                    holder.findView(R.id.lineBottomDevice).setVisibility(View.INVISIBLE);
                }
                final ImageView deviceImage = holder.getImageView(R.id.ivDevice);
                // A path that exists on disk is loaded, a missing file shows the default camera
                // image, and an empty path leaves the image view as it is.
                if (!TextUtils.isEmpty(snapPath)) {
                    final File fileSnapPath = new File(snapPath);
                    if (fileSnapPath.exists()) {
                        // The disk cache and the memory cache are both skipped, so each bind
                        // decodes the file again. The 0.5 thumbnail shows a half-size version
                        // first, and the error drawable covers a decode failure.
                        com.bumptech.glide.Glide.with(UserGroupsAssociateDevListActivity.this)
                                .load(snapPath)
                                .asBitmap()
                                .thumbnail(0.5f)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .error(R.drawable.img_camera_pic_def)
                                .dontAnimate()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation) {
                                        deviceImage.setImageBitmap(resource);
                                    }
                                });
                    } else {
                        deviceImage.setImageResource(R.drawable.img_camera_pic_def);
                    }
                }
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAssociate:
                associateSelectedDevices();
                break;
            default:
                break;
        }
    }

    /**
     * Collects the names and uids of LEVEL_LOW rows into two comma-joined strings. For example,
     * selected rows ("Hall", "u1") and ("Door", "u2") give "Hall,Door" and "u1,u2". Selection
     * rules allow one at a time, but the loop accepts several.
     */
    private void associateSelectedDevices() {
        String mDevNames="",mDevUids="";
        for (int i=0; i<devices.size(); i++) {
            if (devices.get(i).defaultLevel == LevelConfig.LEVEL_LOW) {
                mDevNames += devices.get(i).thirdText + ",";
                mDevUids += devices.get(i).firstText + ",";
            }
        }
        // Only a non-empty string has a trailing comma to drop; substring on "" would get an end
        // index of -1.
        if (!TextUtils.isEmpty(mDevNames) && !TextUtils.isEmpty(mDevUids)) {
            mDevNames = mDevNames.substring(0, mDevNames.length() - 1);
            mDevUids = mDevUids.substring(0, mDevUids.length() - 1);
        }
        AntsLog.d("UserGroupsAssociateDevListActivity", "mDevNames=" + mDevNames + " mDevUids=" + mDevUids);
        // A missing group id or an empty selection shows the select-a-device tip and makes no
        // request.
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(mDevNames) || TextUtils.isEmpty(mDevUids)) {
            getDialogHelper().showTip(R.string.user_own_groups_associate_dev_select_note);
        }else{
            showLoading();
            // The uid string is split before the call so the success callback can queue a sync for
            // each added device.
            final String[] tempDevUids =  mDevUids.split(",");
            UserGroupManager.getInstance().addGroupDev(groupId, mDevUids, mDevNames, new CloudCallback<String>() {
                @Override
                public void onSuccess(int resultCode, String resultData) {
                    hideLoading();
                    for (int i=0; i<tempDevUids.length; i++) {
                        AntsLog.d("UserGroupsAssociateDevListActivity", "mTempDevUids[" + i + "]=" + tempDevUids[i]);
                        DevicesManager.getInstance().queueDeviceSync(tempDevUids[i]);
                    }
                    // Only the result string "2" leads to the devices screen; any other result
                    // leaves the user on this list.
                    if ((resultData != null) && (resultData.equals("2")) ) {
                        // CLEAR_TOP with the reused intent returns to a UserGroupsDevicesActivity
                        // already in the task, dropping the screens above it, and passes the same
                        // group extras.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(UserGroupsAssociateDevListActivity.this, UserGroupsDevicesActivity.class);
                        startActivity(intent);
                    }
                }

                @Override
                public void onError(int resultCode, Bundle resultData) {
                    hideLoading();
                    // Two specific result codes map to localized tips; any other code is shown to
                    // the user as its raw number.
                    if (resultCode == 52305) {
                        getDialogHelper().showTip(R.string.user_own_groups_associate_dev_state_used_other);
                    }else if (resultCode == 52307) {
                        getDialogHelper().showTip(R.string.user_own_groups_associate_dev_not_support);
                    } else {
                        getDialogHelper().showMessage(resultCode + "");
                    }
                }
            });
        }
    }

    /**
     * Toggles the tapped row between LEVEL_NONE and LEVEL_LOW and leaves LEVEL_MEDIUM rows
     * unchanged. When the tap selects a row, every other row that is not LEVEL_MEDIUM is cleared.
     * For example, [NONE, LOW, MEDIUM] with position 0 tapped becomes [LOW, NONE, MEDIUM].
     */
    @Override
    public void onItemClick2(View view, int position) {
        int checkLevel = devices.get(position).defaultLevel;
        if (checkLevel == LevelConfig.LEVEL_LOW) {
            devices.get(position).defaultLevel = LevelConfig.LEVEL_NONE;
        }else if (checkLevel == LevelConfig.LEVEL_NONE) {
            devices.get(position).defaultLevel = LevelConfig.LEVEL_LOW;
        }
        // Only one unassociated device can be selected at a time
        if (devices.get(position).defaultLevel == LevelConfig.LEVEL_LOW) {
            for (int j=0; j<devices.size(); j++) {
                if ((position != j) && (devices.get(j).defaultLevel != LevelConfig.LEVEL_MEDIUM)) {
                    devices.get(j).defaultLevel = LevelConfig.LEVEL_NONE;
                }
            }
        }
        // A full redraw, because one tap can change several rows.
        adapter.notifyDataSetChanged();
    }
}
