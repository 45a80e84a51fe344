/*
 * Lists the cameras of one user group, each with a locally stored picture, and routes taps to
 * cloud video playback, group settings or device association. onCreate reads the group name and id
 * from the launching intent and subscribes to RefreshEvent. Every onResume and every header pull
 * reloads the device list, and each successful load then fetches the group settings to set the
 * title and pick which empty-state view to show. devicesResponse is the state shared by the
 * adapter, the tap handler and the association screens. Load errors show a dialog whose confirm
 * button closes the activity.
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
import com.dorvania.yicamera.activity.cloud.CloudVideoActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.gson.GetGroupAuthResponse;
import com.dorvania.yicamera.bean.gson.GetGroupDevicesResponse;
import com.dorvania.yicamera.bean.gson.GetGroupSettingInfoResponse;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.RefreshEvent;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.syvolin.log.AntsLog;

import java.io.File;

import rx.Subscription;

public class UserGroupsDevicesActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener {
    /**
     * Held so onDestroy can unsubscribe from the RxBus RefreshEvent stream; it lives from onCreate
     * to onDestroy.
     */
    Subscription subscription;

    private RecyclerView recyclerView;/*设备*/
    private BaseRecyclerAdapter adapter;
    private AlertPullToRefresh refreshLayout;
    private TextView memberEmptyText;
    private LinearLayout masterEmptyLayout;
    private TextView associateView;

    private String groupId;/*组ID*/
    /**
     * Last device list received; null until the first successful load, and while null the adapter
     * reports zero rows.
     */
    private GetGroupDevicesResponse devicesResponse;
    /**
     * The launching intent, reused as the base intent for the settings and association screens so
     * the group name and id extras go with them.
     */
    private Intent intent;
    /**
     * Member type from the group settings response; in loadGroupSettingInfo the value 3 picks
     * masterEmptyLayout instead of the member empty text.
     */
    private int memberType;/*群/设备成员管理类型*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        // The flag is set on the stored intent, which is later reused to launch other screens, so
        // those launches carry single-top too.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (intent != null) {
            String titleName = intent.getStringExtra("USER_GROUP_NAME");
            groupId = intent.getStringExtra("USER_GROUP_GROUPID");
            setTitle(titleName);
        }
        setContentView(R.layout.activity_user_groups_devices);
        addImageMenuItem(R.id.group_setting, R.drawable.ic_setting_black_normal);
        initViews();
        // Subscribing in onCreate pairs with the unsubscribe in onDestroy.
        subscribeRefreshEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume refreshes the list each time the user comes back from the
        // settings, association or playback screens.
        loadDevices();
    }

    @Override
    public void onDestroy() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * 初始化布局控件
     */
    private void initViews() {
        masterEmptyLayout = (LinearLayout) findViewById(R.id.llMasterEmpty);
        memberEmptyText = (TextView) findViewById(R.id.tvMemberEmpty);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        associateView = (TextView) findViewById(R.id.tvAssociate);
        refreshLayout = (AlertPullToRefresh) findViewById(R.id.refreshLayout);
        // The activity itself is the click listener; onClick dispatches on the view id.
        associateView.setOnClickListener(this);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new BaseRecyclerAdapter(R.layout.item_user_groups_devices) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void bindItem(BaseViewHolder holder, final int position) {
                // Binding does nothing until a non-empty list is stored.
                if (devicesResponse != null && devicesResponse.getDevices() != null && devicesResponse.getDevices().size() > 0) {
                    final GetGroupDevicesResponse.DevicesBean devicesBean = devicesResponse.getDevices().get(position);
                    holder.getTextView(R.id.tvCameraName).setText(devicesBean.getDevName());
                    final ImageView imageView = holder.getImageView(R.id.ivCameraPic);
                    // The picture path is built from the group id and the device uid; a file
                    // present on disk is decoded, otherwise the default camera image is shown.
                    String pathUrl = CloudApi2.getGroupDevicePicPath(groupId, devicesResponse.getDevices().get(position).getDevUid());
                    if (new File(pathUrl).exists()) {
                        // With the memory and disk caches both off, a picture replaced at the same
                        // path shows on the next bind, for example after a RefreshEvent; a
                        // half-size thumbnail is requested first.
                        com.bumptech.glide.Glide.with(UserGroupsDevicesActivity.this).load(pathUrl).asBitmap().thumbnail(0.5F)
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
                // Rows come straight from the stored response, so the list is empty before the
                // first load.
                return devicesResponse == null ? 0 : devicesResponse.getDevices().size();
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // Footer pulls and header text updates have no action; only a header pull reloads the
        // list.
        refreshLayout.setOnFooterRefreshListener(new AlertPullToRefresh.FooterRefreshListener() {
            @Override
            public void onFooterRefresh(AlertPullToRefresh refreshView) {

            }
        });
        refreshLayout.setOnHeaderRefreshListener(new AlertPullToRefresh.HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(AlertPullToRefresh refreshView) {
                loadDevices();
            }
        });
        refreshLayout.setonHeaderUpdateTextListener(new AlertPullToRefresh.OnHeaderUpdateTextListener() {
            @Override
            public void onUpdateText() {

            }
        });

        refreshLayout.setIsHeaderLoad(true);
        refreshLayout.setPermitToRefreshNoChildView(true);
        refreshLayout.setmHeaderTextId(R.string.alert_refresh_load);
        refreshLayout.setmFooterTextId(R.string.alert_refresh_load);
    }

    @Override
    public void onItemClick2(View itemView, int position) {
        if (devicesResponse != null && devicesResponse.getDevices() != null && devicesResponse.getDevices().size() > 0) {
            String devUid = devicesResponse.getDevices().get(position).getDevUid();
            // The group id passed to playback comes from the tapped device, turned into text, and
            // shadows the field of the same name.
            String groupId = "" + devicesResponse.getDevices().get(position).getGroupId();
            String devNickname = devicesResponse.getDevices().get(position).getDevName();

            AntsLog.d("UserGroupsDevicesActivity", "onItemClick" + " devUid=" + devUid + " groupId=" + groupId);
            // A fresh intent is used here, so the launching extras are not carried into playback.
            Intent intent = new Intent(this, CloudVideoActivity.class);
            intent.putExtra("chooseDeviceNickname", devNickname);
            intent.putExtra("USER_GROUP_GROUPID", groupId);
            intent.putExtra("USER_GROUP_DEV_UID", devUid);
            startActivity(intent);
        }
    }

    /**
     * Does nothing until a device list has loaded; otherwise the list is added to the stored
     * intent, and the association list receives the group extras too.
     */
    private void openAssociateDevList() {
        if (devicesResponse != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("USER_GROUP_DEV_GROUP_DEVICES", devicesResponse);
            intent.putExtras(bundle);
            intent.setClass(UserGroupsDevicesActivity.this, UserGroupsAssociateDevListActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onMenuItemClick(View view) {
        switch (view.getId()) {
            case R.id.group_setting:
                AntsLog.d("UserGroupsDevicesActivity", "settingGroups");
                // Needs both a group id and the stored intent; the settings screen receives the
                // launching extras, including the group id.
                if (!TextUtils.isEmpty(groupId) && intent != null) {
                    intent.setClass(this, UserGroupsSettingActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * 关联新设备
     */
    public void requestAssociate() {
        // The auth lookup acts as a gate: success opens the association list, error code 52306
        // opens the authentication screen with the current device list, and any other error is
        // dropped.
        UserGroupManager.getInstance().getGroupAuthInfo(groupId, new CloudCallback<GetGroupAuthResponse>() {
            @Override
            public void onSuccess(int code, GetGroupAuthResponse organization) {
                openAssociateDevList();
            }

            @Override
            public void onError(int errCode, Bundle errMsg) {
                if (errCode == 52306) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("USER_GROUP_DEV_GROUP_DEVICES", devicesResponse);
                    intent.putExtras(bundle);
                    intent.setClass(UserGroupsDevicesActivity.this, UserGroupsAuthActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 群组设备列表
     */
    private void loadDevices() {
        // Without a group id no request is made.
        if (!TextUtils.isEmpty(groupId)) {
            UserGroupManager.getInstance().getGroupDevices(groupId, new CloudCallback<GetGroupDevicesResponse>() {
                @Override
                public void onSuccess(int code, GetGroupDevicesResponse response) {
                    // A response with null devices is not stored, so the previous list and empty
                    // state stay, but the refresh indicator is still ended.
                    if (response.getDevices() != null) {
                        devicesResponse = response;
                        // The settings fetch is started after devicesResponse is stored, because
                        // its callback reads that list to choose the empty-state views.
                        loadGroupSettingInfo();
                        adapter.notifyDataSetChanged();
                    }
                    refreshLayout.onRefreshComplete();
                }

                @Override
                public void onError(int errCode, Bundle errMsg) {
                    // Errors end the refresh and show a dialog; confirming it closes the activity.
                    refreshLayout.onRefreshComplete();
                    showLoadError(errCode);
                }
            });
        }
    }

    /**
     * 加载群名称
     */
    public void loadGroupSettingInfo() {
        if (!TextUtils.isEmpty(groupId)) {
            UserGroupManager.getInstance().getGroupSettingInfo(groupId, new CloudCallback<GetGroupSettingInfoResponse>() {

                @Override
                public void onSuccess(int code, GetGroupSettingInfoResponse response) {
                    // Replaces the title taken from the intent with the group name from the
                    // server.
                    setTitle(response.getGroup().getGroupName());
                    memberType = response.getMember().getMemType();
                    // A non-empty list hides both empty views; otherwise memberType 3 shows
                    // masterEmptyLayout and any other type shows the member empty text, so an
                    // empty list with memberType 2 shows only memberEmptyText.
                    if (devicesResponse != null && devicesResponse.getDevices() != null && devicesResponse.getDevices().size() > 0) {
                        masterEmptyLayout.setVisibility(View.GONE);
                        memberEmptyText.setVisibility(View.GONE);
                    } else if (memberType == 3) {
                        masterEmptyLayout.setVisibility(View.VISIBLE);
                        memberEmptyText.setVisibility(View.GONE);
                    } else {
                        masterEmptyLayout.setVisibility(View.GONE);
                        memberEmptyText.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(int errCode, Bundle errMsg) {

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

    private void subscribeRefreshEvent() {
        // Events are observed on the main thread because the handler touches the adapter; each
        // RefreshEvent rebinds every row, rereading pictures from disk without fetching the list
        // again.
        subscription = RxBus.getInstance().observe(RefreshEvent.class)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<RefreshEvent>() {
                    @Override
                    public void call(RefreshEvent refreshEvent) {
                        AntsLog.d("UserGroupsDevicesActivity", "rxbus call RefreshDevicePicEvent");
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private void showLoadError(int retCode) {
        int msgId = R.string.user_own_groups_member_not_exists;
        // Code 52302 picks the group-not-exist message, 52304 and 52301 the member message, and
        // any other code the generic request-failed message.
        if (retCode == 52302) {
            msgId = R.string.user_own_groups_not_exist;
        } else if (retCode == 52304 || retCode == 52301) {
            msgId = R.string.user_own_groups_member_not_exists;
        } else {
            msgId = R.string.request_failed;
        }
        // Confirming closes the activity; cancelling leaves it open.
        getDialogHelper().showMessageDialog(msgId, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialogFragment) {
                finish();
            }

            @Override
            public void onCancel(SimpleDialogFragment dialogFragment) {
            }
        });
    }
}
