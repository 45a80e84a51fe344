/*
 * Shows a list of at most two notification rows, one for device-share invitations and one for
 * device logins, built from the local databases and refreshed from the cloud. refreshMessageItems
 * fills the two ChannelInfo entries in messageItems from the databases and copies those that have
 * content into visibleItems, which the adapter built in initViews renders; an empty visibleItems
 * shows a single placeholder row. loadData starts two cloud fetches: saveInvitations merges
 * invitations into the share database, and login records are paged in batches of 15 and inserted
 * into the message database. Each fetch sets its slot in loadFlags, and checkLoadComplete rebuilds
 * the rows and stops pull-to-refresh only once both slots are 1.
 */
package com.dorvania.yicamera.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareMessageActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter.BaseViewHolder;
import com.dorvania.yicamera.ads.DeviceShareDbManager;
import com.dorvania.yicamera.ads.MessageDbManager;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.base.LoginInfoManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.ChannelInfo;
import com.dorvania.yicamera.bean.LoginDevice;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceMessagePushInfo;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.view.RefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 *  通知页面
 *
 */
public class NotificationActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener, RefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private BaseRecyclerAdapter messageAdapter;
    // 消息数据源
    private List<ChannelInfo> messageItems = new ArrayList<>();
    /**
     * Subset of messageItems that currently has text to show, ordered share then login; the
     * adapter, bindItem and onItemClick index into this list, not into messageItems.
     */
    private List<ChannelInfo> visibleItems = new ArrayList<>();
    private RefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private UserInfo userInfo = UserManager.getInstance().getUser();
    /**
     * Seconds since the epoch; loadData resets it to the current time before each login fetch.
     */
    private long endTime = System.currentTimeMillis() / 1000L;
    /**
     * Default lower bound of the login query, 7948800 seconds before endTime at construction;
     * loadData replaces it with the stored login time when that is positive.
     */
    private long startTime = endTime - 7948800L;
    /**
     * Page of the login query; page n requests rows n*15 to (n+1)*15, e.g. page 2 asks for 30 to
     * 45.
     */
    private int pageIndex = 0;
    private LoginDevice loginRecord;
    /**
     * Completion marks of the current load: index 0 for invitations, index 1 for login records; 1
     * means that fetch has finished, and refreshMessageItems resets both to 0.
     */
    private int[] loadFlags = new int[2];
    private Intent intent;
    /**
     * True when visibleItems is empty; bindItem fills rows only while it is false.
     */
    private boolean showEmptyView = true;
    /**
     * Collects login records across pages until a short page ends the query; then they are all
     * inserted at once and the list is cleared.
     */
    private List<LoginDevice> tempLoginRecords = new ArrayList(); // 缓存云端查询的设备登录信息

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.camera_notification);
        setContentView(R.layout.activity_notification);
        // The rows are built from the databases before initViews, so the adapter's first layout
        // already has local data without waiting for the cloud.
        initMessageItems();
        refreshMessageItems();
        initViews();
        intent = getIntent();
        // A push-message extra opens the matching detail screen right away; the same intent is
        // reused through setClass so its extras, including the push info, reach that screen. Any
        // other type falls through and only this list shows.
        if (intent != null && intent.getSerializableExtra("DEVICE_PUSH_MESSAGE") != null) {
            DeviceMessagePushInfo deviceMessagePushInfo = (DeviceMessagePushInfo) intent.getSerializableExtra("DEVICE_PUSH_MESSAGE");
            if (deviceMessagePushInfo.getType().equals("share")) {
                intent.setClass(NotificationActivity.this, DeviceShareMessageActivity.class);
                startActivity(intent);
            } else if (deviceMessagePushInfo.getType().equals("login")) {
                intent.setClass(NotificationActivity.this, DeviceLoginMessageActivity.class);
                startActivity(intent);
            }
        }
        // The cloud refresh runs in every case, also after forwarding to a detail screen.
        loadData();
    }

    // 初始化消息列表(分享和登录两项)
    private void initMessageItems() {
        // Index 0 is the share row and index 1 the login row; refreshMessageItems and
        // loadLoginRecords rely on these fixed positions.
        for (int i = 0; i < 2; i++) {
            messageItems.add(new ChannelInfo(i));
        }
    }

    // 刷新数据
    private void refreshMessageItems() {
        // The list is rebuilt from scratch on each call, so a row disappears when its source has
        // no data; resetting loadFlags makes checkLoadComplete wait for both fetches of the next
        // load.
        visibleItems.clear();
        loadFlags[0] = 0;
        loadFlags[1] = 0;
        // 分享
        InvitationInfoInvitee latestInvitation = getLatestInvitation();
        messageItems.get(0).channelName = getString(R.string.camera_share_device_message_share_title);
        Calendar calendar = Calendar.getInstance();
        if (null != latestInvitation) {
            messageItems.get(0).selected = true;
            messageItems.get(0).channelType = R.drawable.device_share_msg_enable;
            // channelId carries the subtitle text and channelUid the date text, as bindItem puts
            // them into tvSubTitle and tvDate.
            messageItems.get(0).channelId = String.format(getString(R.string.camera_share_device_message_accept), latestInvitation.nickname);
            // 分享信息时间
            calendar.setTime(new Date(latestInvitation.timestamp * 1000L));
            messageItems.get(0).channelUid = String.format(getString(R.string.camera_device_message_share_data), (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.DAY_OF_MONTH) + "");
            visibleItems.add(messageItems.get(0));
        } else {
            messageItems.get(0).channelId = "";
            // With no unread invitation the row still appears, greyed, when the database holds any
            // invitation; selected is false on this path because latestInvitation is null.
            List<InvitationInfoInvitee> inviditations = DeviceShareDbManager.getInstance().getAllInvitations();
            messageItems.get(0).channelType = R.drawable.device_share_msg_disable;
            messageItems.get(0).selected = latestInvitation != null;
            if (0 != inviditations.size()) {
                messageItems.get(0).channelId = String.format(getString(R.string.camera_share_device_message_accept), inviditations.get(inviditations.size() - 1).nickname);
                // 分享信息时间
                calendar.setTime(new Date(inviditations.get(inviditations.size() - 1).timestamp * 1000L));
                messageItems.get(0).channelUid = String.format(getString(R.string.camera_device_message_share_data), (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.DAY_OF_MONTH) + "");
                visibleItems.add(messageItems.get(0));
            }
        }

        // 登录
        loginRecord = MessageDbManager.getInstance().getMessageDao().getLatestLoginRecord(userInfo.getUserName());
        messageItems.get(1).channelName = getString(R.string.camera_device_message_login_title);
        if (loginRecord != null) {
            if (loginRecord.flags == 0) {
                messageItems.get(1).selected = true;
            } else {
                messageItems.get(1).selected = false;
            }
            messageItems.get(1).channelType = R.drawable.device_login_msg_enable;
            // 登录信息内容
            calendar.setTime(new Date(loginRecord.loginTime * 1000L));
            // Pads minutes to two digits, e.g. hour 14 and minute 5 become 14:05.
            String minuteStr = (calendar.get(Calendar.MINUTE) < 10) ? "0" + calendar.get(Calendar.MINUTE) : calendar.get(Calendar.MINUTE) + "";
            String deviceName = loginRecord.devName;
            String deviceType = loginRecord.devType;
            String device;
            String deviceString = "";
            // Name and type together give name(type) plus a mobile or PC label; if either is
            // empty, the unknown-device text is used and the label stays empty.
            if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceType)) {
                device = deviceName + "(" + deviceType + ")";
                deviceString = loginRecord.mobile ? getString(R.string.camera_device_message_mobile) : getString(R.string.camera_device_message_pc);
            } else {
                device = getString(R.string.camera_device_message_unknown_dev);
            }
            // Five arguments fill the login text: month, day, the H:mm time, the device and the
            // mobile or PC label.
            String content = String.format(getString(R.string.camera_device_message_login_content),
                    (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.DAY_OF_MONTH) + "", calendar.get(Calendar.HOUR_OF_DAY) + ":" + minuteStr, device, deviceString);
            messageItems.get(1).channelId = content;
            messageItems.get(1).channelUid = String.format(getString(R.string.camera_device_message_share_data), (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.DAY_OF_MONTH) + "");
            visibleItems.add(messageItems.get(1));
        } else {
            messageItems.get(1).channelId = "";
            // This branch runs only when loginRecord was null, so selected is false, and the row
            // is added only if the second query returns a record.
            messageItems.get(1).selected = loginRecord != null;
            messageItems.get(1).channelType = R.drawable.device_login_msg_disable;
            loginRecord = MessageDbManager.getInstance().getMessageDao().getLatestLoginRecord(userInfo.getUserName());
            if (loginRecord != null) {
                calendar.setTime(new Date(loginRecord.loginTime * 1000L));
                String minuteStr = (calendar.get(Calendar.MINUTE) < 10) ? "0" + calendar.get(Calendar.MINUTE) : calendar.get(Calendar.MINUTE) + "";
                String deviceName = loginRecord.devName;
                String deviceType = loginRecord.devType;
                String device;
                String deviceString = "";
                if (!TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(deviceType)) {
                    device = deviceName + "(" + deviceType + ")";
                    deviceString = loginRecord.mobile ? getString(R.string.camera_device_message_mobile) : getString(R.string.camera_device_message_pc);
                } else {
                    device = getString(R.string.camera_device_message_unknown_dev);
                }
                // 登录信息内容
                String content = String.format(getString(R.string.camera_device_message_login_content),
                        (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.DAY_OF_MONTH) + "", calendar.get(Calendar.HOUR_OF_DAY) + ":" + minuteStr, device, deviceString);
                messageItems.get(1).channelId = content;
                messageItems.get(1).channelUid = String.format(getString(R.string.camera_device_message_share_data), (calendar.get(Calendar.MONTH) + 1) + "", calendar.get(Calendar.DAY_OF_MONTH) + "");
                visibleItems.add(messageItems.get(1));
            }
        }
        if (visibleItems.size() != 0) {
            showEmptyView = false;
        } else {
            showEmptyView = true;
        }
    }

    private void initViews() {
        refreshLayout = (RefreshLayout) findView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reads visibleItems directly, so callers must update that list and then
        // notify the adapter.
        messageAdapter = new BaseRecyclerAdapter(R.layout.item_device_message_main) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The layout is chosen from the current size of visibleItems rather than from
                // viewType: the empty-message layout when nothing is visible, otherwise the normal
                // row.
                RecyclerView.ViewHolder holder;
                if (visibleItems.size() == 0) {
                    showEmptyView = true;
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_notification_on_message, parent, false);
                    holder = new BaseViewHolder(view);
                } else {
                    showEmptyView = false;
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_message_main, parent, false);
                    holder = new BaseViewHolder(view);
                }

                return holder;
            }

            @Override
            public int getItemCount() {
                // At least one row is reported so the empty-message placeholder can be shown, e.g.
                // 0 items gives 1 and 2 items give 2.
                return visibleItems.size() != 0 ? visibleItems.size() : 1;
            }

            @Override
            public void bindItem(BaseViewHolder holder, final int index) {
                // The placeholder row needs no binding.
                if (visibleItems.size() == 0) return;
                if (holder == null) return;
                // 有数据时绑定列表项
                if (!showEmptyView) {
                    ImageView leftImage = holder.getImageView(R.id.ivLeft);
                    TextView centerUpImg = holder.getTextView(R.id.tvTitle);
                    TextView centerDownImg = holder.getTextView(R.id.tvSubTitle);
                    TextView rightImg = holder.getTextView(R.id.tvDate);
                    // The first row's bottom divider is hidden only when a second row follows it.
                    if (index == 0 && visibleItems.size() != 1) {
                        // 隐藏第一项底部的横线
                        holder.findView(R.id.lineBottomDeviceMsg).setVisibility(View.INVISIBLE);
                    }
                    if (leftImage != null) {
                        leftImage.setBackgroundResource(visibleItems.get(index).channelType);
                    }
                    if (centerUpImg != null) {
                        centerUpImg.setText(visibleItems.get(index).channelName);
                    }
                    if (centerDownImg != null) {
                        centerDownImg.setText(visibleItems.get(index).channelId);
                    }
                    if (rightImg != null) {
                        rightImg.setText(visibleItems.get(index).channelUid);
                    }
                    // Highlighted rows get a black title and date with the subtitle in
                    // color_FF9238; other rows use black50 for all three texts.
                    if (visibleItems.get(index).selected) {
                        if (centerUpImg != null)
                            centerUpImg.setTextColor(getResources().getColor(R.color.black));
                        if (centerDownImg != null)
                            centerDownImg.setTextColor(getResources().getColor(R.color.color_FF9238));
                        if (rightImg != null)
                            rightImg.setTextColor(getResources().getColor(R.color.black));
                    } else {
                        if (centerUpImg != null)
                            centerUpImg.setTextColor(getResources().getColor(R.color.black50));
                        if (centerDownImg != null)
                            centerDownImg.setTextColor(getResources().getColor(R.color.black50));
                        if (rightImg != null)
                            rightImg.setTextColor(getResources().getColor(R.color.black50));
                    }
                }
            }
        };
        messageAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(messageAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The rows are re-read on each return to the screen, so changes written to the databases
        // while it was hidden are shown.
        refreshMessageItems(); // 重新显示
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first unread invitation after sorting with InvitationComparator, or null when
     * none has read 0.
     */
    private InvitationInfoInvitee getLatestInvitation() {
        List<InvitationInfoInvitee> inviditations = DeviceShareDbManager.getInstance().getAllInvitations();
        List<InvitationInfoInvitee> pendingInviditations = new ArrayList<>();
        for (int i = 0; i < inviditations.size(); i++) {
            if (inviditations.get(i).read == 0) {
                pendingInviditations.add(inviditations.get(i));
            }
        }
        InvitationInfoInvitee latestInvitation = null;
        if (!pendingInviditations.isEmpty()) {
            Collections.sort(pendingInviditations, new InvitationInfoInvitee.InvitationComparator());
            latestInvitation = pendingInviditations.get(0);
        }
        return latestInvitation;
    }

    // 列表点击后,颜色变更,界面跳转(分享信息->分享信息界面,登录信息->登录信息界面)
    @Override
    public void onItemClick(View itemView, int position) {
        // 所有信息点击后,按钮变灰
        if (visibleItems.size() != 0) visibleItems.get(position).selected = false;
        // channelIndex picks the target screen: 0 opens the share messages and 1 the login
        // messages. A click on the placeholder does nothing because visibleItems is empty, and the
        // cleared selected flag lasts only until refreshMessageItems recomputes it from the
        // databases.
        if (visibleItems.size() != 0 && visibleItems.get(position).channelIndex == 0) {
            intent = new Intent(NotificationActivity.this, DeviceShareMessageActivity.class);
            startActivity(intent);
        } else if (visibleItems.size() != 0 && visibleItems.get(position).channelIndex == 1) {
            intent = new Intent(NotificationActivity.this, DeviceLoginMessageActivity.class);
            startActivity(intent);
        }
    }

    // 动态刷新
    @Override
    public void onRefresh() {
        // Pull-to-refresh starts the same two fetches as onCreate.
        loadData();
    }

    /**
     * Synchronized on the activity; each fetch callback calls this after setting its flag, and it
     * does nothing until both flags are 1.
     */
    private synchronized void checkLoadComplete() {
        // 分批次加载,两个接口加载完成后刷新界面
        if (loadFlags[0] == 1 && loadFlags[1] == 1) {
            refreshMessageItems();// 云端信息已存入本地数据库,重新从数据库中读取
            if (visibleItems.size() != 0) {
                showEmptyView = false;
            } else {
                showEmptyView = true;
            }
            // The adapter is set again before notifying; the refresh indicator stops here or when
            // a login fetch fails.
            recyclerView.setAdapter(messageAdapter);
            messageAdapter.notifyDataSetChanged();
            // 结束
            refreshLayout.setRefreshing(false);
            refreshLayout.updateRefreshTime();
        }
    }

    // 从云端读取分享消息,存入本地数据库
    private void loadInvitations() {
        DeviceShareManager.getInstance().getDeviceShareInvitationsByInvitee(new DeviceShareManager.ResultCallback<List<InvitationInfoInvitee>>() {
            @Override
            public void onResult(boolean isSuccess, int request_code, List<InvitationInfoInvitee> invitationInfoInvitee) {
                if (isSuccess) {
                    //保存到本地数据库
                    saveInvitations(invitationInfoInvitee);
                }
                // The flag is set even when the fetch fails, so a failed invitation fetch still
                // lets the list refresh from local data.
                loadFlags[0] = 1;
                checkLoadComplete();
            }
        });
    }

    private void loadData() {
        loadInvitations();
        // endTime moves to now and paging restarts at 0 on each load.
        endTime = System.currentTimeMillis() / 1000L;
        pageIndex = 0;
        // 从本地最新的登录记录时间开始查询云端登录信息
        long latestLoginTime = MessageDbManager.getInstance().getMessageDao().getLatestLoginTime(userInfo.getUserName());
        // With no stored login time (0 or less), the previous startTime is kept, which at first is
        // the window set at construction.
        if (0 < latestLoginTime) {
            startTime = latestLoginTime;
        }
        loadLoginRecords();
    }

    // 设备登录记录 本地,云端数据
    private void loadLoginRecords() {
        // Paging is recursive: each full page of 15 requests the next page, and a page with fewer
        // than 15 ends the query.
        LoginInfoManager.getInstance().getLoginInfos(
                "",
                startTime,
                endTime,
                pageIndex * 15,
                (pageIndex + 1) * 15,
                new LoginInfoManager.LoginInfosCallback<List<LoginDevice>>() {
                    @Override
                    public void onResult(boolean isSuccess, int request_code, List<LoginDevice> loginDevices) {
                        if (isSuccess) {
                            if (!loginDevices.isEmpty()) {// 标记有新的登录记录
                                messageItems.get(1).selected = true;
                            }
                            // Pages accumulate in tempLoginRecords; e.g. pages of 15, 15 and 10
                            // records insert 40 rows in one call and then set loadFlags[1].
                            tempLoginRecords.addAll(loginDevices);
                            if (loginDevices.size() < 15) {
                                MessageDbManager.getInstance().getMessageDao().insertLoginRecords(tempLoginRecords);
                                tempLoginRecords.clear();
                                loadFlags[1] = 1;
                                checkLoadComplete();
                            } else {
                                pageIndex++;
                                loadLoginRecords();
                            }
                        } else {
                            // On failure loadFlags[1] stays 0, so checkLoadComplete does not
                            // rebuild the rows for this load; only the refresh indicator is
                            // stopped.
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
    }

    /**
     * Rules: invitations whose status is not 1 are marked read; those with status 1 keep the local
     * read flag when a local row has the same id.
     */
    private void saveInvitations(List<InvitationInfoInvitee> invitations) {
        // A null list leaves the database untouched.
        if (null == invitations) return;
        List<InvitationInfoInvitee> localInvitations = DeviceShareDbManager.getInstance().getAllInvitations();
        for (int i = 0; i < invitations.size(); i++) {
            String inviteeId = invitations.get(i).id;
            if (invitations.get(i).status != 1) {
                invitations.get(i).read = 1;
            }
            // Each server invitation is compared by id with every local row; a status-1 invitation
            // with no local match keeps the read value it arrived with.
            for (int k = 0; k < localInvitations.size(); k++) {
                if (inviteeId.equals(localInvitations.get(k).id)) {
                    if (invitations.get(i).status == 1) {
                        invitations.get(i).read = localInvitations.get(k).read; // 沿用本地的状态
                    }
                }
            }
        }

        // The stored set is replaced, not merged: local rows missing from the server list are
        // removed.
        DeviceShareDbManager.getInstance().deleteAllMessages();
        DeviceShareDbManager.getInstance().insertOrUpdateInvitations(invitations);
    }
}
