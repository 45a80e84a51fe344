/*
 * Manages the devices of one user group: lists them with pictures, opens a per-device screen for a
 * result, and starts device association. The group id comes from the launching intent, and the
 * first load is requested in onCreate before the views are bound. A header pull reloads quietly,
 * while coming back from the per-device screen reloads with a progress dialog. devicesResponse
 * holds the last list and feeds the adapter, the tap handler and the association screens. The
 * stored launching intent is the base for every screen this activity opens.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.gson.GetGroupAuthResponse;
import com.dorvania.yicamera.bean.gson.GetGroupDevicesResponse;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.syvolin.log.AntsLog;

import java.io.File;

public class UserGroupsDevicesManageActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener {

    private RecyclerView recyclerView;/*设备*/
    private BaseRecyclerAdapter adapter;
    private AlertPullToRefresh refreshLayout;
    private TextView memberEmptyText;
    private LinearLayout masterEmptyLayout;
    private TextView associateView;

    private String groupId;/*组ID*/
    private GetGroupDevicesResponse devicesResponse;
    /**
     * Reused for every launch, so extras put on it for one screen, such as the tapped device's
     * uid, are still on it when the next screen opens.
     */
    private Intent intent;
    private int selectedPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        if (intent != null) {
            groupId = intent.getStringExtra("USER_GROUP_GROUPID");
        }
        setTitle(R.string.user_own_groups_setting_devices_manage_title);
        setContentView(R.layout.activity_user_groups_devices_manager);
        addImageMenuItem(R.id.add, R.drawable.ic_add_camera);
        // The load is requested before initViews; its callback uses the views and the adapter that
        // initViews sets up.
        loadDevices(false);
        initViews();

    }

    private void initViews() {
        memberEmptyText = (TextView) findViewById(R.id.tvMemberEmpty);
        masterEmptyLayout = (LinearLayout) findViewById(R.id.llMasterEmpty);
        associateView = (TextView) findViewById(R.id.tvAssociate);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        refreshLayout = (AlertPullToRefresh) findViewById(R.id.refreshLayout);
        associateView.setOnClickListener(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new BaseRecyclerAdapter(R.layout.item_user_groups_devices_manage) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void bindItem(BaseViewHolder holder, final int position) {
                if (devicesResponse != null && devicesResponse.getDevices() != null && devicesResponse.getDevices().size() > 0) {
                    final GetGroupDevicesResponse.DevicesBean devicesBean = devicesResponse.getDevices().get(position);
                    holder.getTextView(R.id.tvDeviceName).setText(devicesBean.getDevName());
                    // Rows after the first show the inset top line, the first row shows the full
                    // top line, and the last row also shows the bottom line; with one device, that
                    // single row gets both the full top line and the bottom line.
                    if (position != 0) {
                        holder.findView(R.id.topLineLeftMargin).setVisibility(View.VISIBLE);
                    } else {
                        holder.findView(R.id.topLine).setVisibility(View.VISIBLE);
                    }
                    if (position == devicesResponse.getDevices().size() - 1) {
                        holder.findView(R.id.bottomLine).setVisibility(View.VISIBLE);
                    }

                    final ImageView imageView = holder.getImageView(R.id.ivDevice);
                    // As in the group device list, the picture comes from the per-group path when
                    // the file exists, with Glide caches off, and the default image otherwise.
                    String pathUrl = CloudApi2.getGroupDevicePicPath(groupId, devicesResponse.getDevices().get(position).getDevUid());
                    if (new File(pathUrl).exists()) {
                        com.bumptech.glide.Glide.with(UserGroupsDevicesManageActivity.this).load(pathUrl).asBitmap().thumbnail(0.5F)
                                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.drawable.img_camera_pic_def).dontAnimate()
                                .into(new SimpleTarget<Bitmap>() {

                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                                        imageView.setImageBitmap(resource);
                                    }
                                });
                    } else {
                        imageView.setImageResource(R.drawable.img_camera_pic_def);
                    }
                }
            }

            @Override
            public int getItemCount() {
                // Rows come from the stored response, so the list is empty before the first load.
                return devicesResponse == null ? 0 : devicesResponse.getDevices().size();
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // Footer loading is off and its listener is empty; a header pull reloads the list without
        // the progress dialog.
        refreshLayout.setOnFooterRefreshListener(new AlertPullToRefresh.FooterRefreshListener() {
            @Override
            public void onFooterRefresh(AlertPullToRefresh refreshView) {

            }
        });
        refreshLayout.setOnHeaderRefreshListener(new AlertPullToRefresh.HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(AlertPullToRefresh refreshView) {
                loadDevices(false);
            }
        });
        refreshLayout.setonHeaderUpdateTextListener(new AlertPullToRefresh.OnHeaderUpdateTextListener() {
            @Override
            public void onUpdateText() {

            }
        });
        refreshLayout.setIsHeaderLoad(true);
        refreshLayout.setIsFooterLoad(false);
        refreshLayout.setPermitToRefreshNoChildView(true);
        refreshLayout.setmHeaderTextId(R.string.alert_refresh_load);
        refreshLayout.setmFooterTextId(R.string.alert_refresh_load);
    }

    @Override
    public void onItemClick2(View itemView, int position) {
        // Taps come only from bound rows, which exist only once devicesResponse holds devices.
        selectedPosition = position;
        String devUid = devicesResponse.getDevices().get(position).getDevUid();
        String devName = devicesResponse.getDevices().get(position).getDevName();
        int devState = devicesResponse.getDevices().get(position).getDevState();

        // The stored intent gets the device uid, state and name on top of the group id, and
        // request code 8001 lets onActivityResult reload the list afterwards.
        intent.setClass(this, UserGroupsDevicesManageSelectedActivity.class);
        intent.putExtra("USER_GROUP_DEV_UID", devUid);
        intent.putExtra("USER_GROUP_DEV_STATE", devState);
        intent.putExtra("USER_GROUP_DEV_NAME", devName);
        startActivityForResult(intent, 8001);
    }

    @Override
    public void onMenuItemClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                AntsLog.d("UserGroupsDevicesManageActivity", "settingGroups");
                // The add menu item and the associate view both go through the same auth check.
                requestAssociate();
                break;
        }
    }

    /**
     * 关联新设备
     */
    public void requestAssociate() {
        // Auth gate: success opens the association list when a group id, the intent and a loaded
        // list are present; error code 52306 opens the authentication screen with the current
        // list; any other error is dropped.
        UserGroupManager.getInstance().getGroupAuthInfo(groupId, new CloudCallback<GetGroupAuthResponse>() {
            @Override
            public void onSuccess(int code, GetGroupAuthResponse organization) {
                if (!TextUtils.isEmpty(groupId) && intent != null && devicesResponse != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("USER_GROUP_DEV_GROUP_DEVICES", devicesResponse);
                    intent.putExtras(bundle);
                    intent.setClass(UserGroupsDevicesManageActivity.this, UserGroupsAssociateDevListActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(int errCode, Bundle errMsg) {
                if (errCode == 52306) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("USER_GROUP_DEV_GROUP_DEVICES", devicesResponse);
                    intent.putExtras(bundle);
                    intent.setClass(UserGroupsDevicesManageActivity.this, UserGroupsAuthActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 用于显示进度
     */
    public void loadDevices(final boolean isResetRequest) {
        // When isResetRequest is true the fetch is wrapped in the progress dialog, which is
        // dismissed on success and on error; a header pull passes false so only the refresh header
        // shows.
        if (!TextUtils.isEmpty(groupId)) {
            if (isResetRequest) {
                showLoading();
            }
            UserGroupManager.getInstance().getGroupDevices(groupId, new CloudCallback<GetGroupDevicesResponse>() {
                @Override
                public void onSuccess(int code, GetGroupDevicesResponse response) {
                    if (response.getDevices() != null) {
                        devicesResponse = response;
                        // A non-empty list hides both empty views and an empty one shows
                        // masterEmptyLayout; the member type is not consulted here, so
                        // memberEmptyText always ends up hidden.
                        if (devicesResponse != null && devicesResponse.getDevices() != null && devicesResponse.getDevices().size() > 0) {
                            memberEmptyText.setVisibility(View.GONE);
                            masterEmptyLayout.setVisibility(View.GONE);
                        } else {
                            masterEmptyLayout.setVisibility(View.VISIBLE);
                            memberEmptyText.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    if (isResetRequest) {
                        dismissLoading();
                    }
                    refreshLayout.onRefreshComplete();
                }

                @Override
                public void onError(int errCode, Bundle errMsg) {
                    // On error the progress dialog from a reset request is dismissed as well.
                    if (isResetRequest) {
                        dismissLoading();
                    }
                    refreshLayout.onRefreshComplete();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAssociate:
                requestAssociate();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the per-device screen, whatever its result code, reloads the list with
        // the progress dialog so that changes made there show up.
        if (requestCode == 8001) {
            loadDevices(true);
        }
    }
}
