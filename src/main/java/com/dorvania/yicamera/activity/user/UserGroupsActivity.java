/*
 * Shows the user's groups, reloading them on every resume and on each pull-down, and opens
 * UserGroupsDevicesActivity either for a tapped group or for a group just created from the add
 * dialog. setupList runs once in onCreate. It scans DevicesManager and sets hasOwnedDevice if any
 * device reports isShared(). That flag decides whether the add menu item exists and whether an
 * empty group list shows the empty layout. refreshGroups is the only writer of groupsInfo, and the
 * adapter and the click handler read it, so the list shows nothing until a fetch succeeds.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.gson.CreateGroupResponse;
import com.dorvania.yicamera.bean.gson.GroupsInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.dorvania.yicamera.view.DisTouchLinearLayout;
import com.syvolin.log.AntsLog;

import java.util.List;

public class UserGroupsActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener{
    private RecyclerView recyclerView;
    private DisTouchLinearLayout emptyLayout;
    private LinearLayoutManager layoutManager;
    private BaseRecyclerAdapter adapter;
    private GroupsInfo groupsInfo;
    private String groupName;
    private AlertPullToRefresh refreshLayout;
    /**
     * Set at most once, in setupList, and never cleared. Devices added later while this activity
     * lives do not change it.
     */
    private boolean hasOwnedDevice = false;

    /**
     * Public key that UserGroupsAssociateDevActivity reads to get the group name for its title.
     */
    public static String groupNameExtraKey = "CREATE_GROUP_NAME";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_groups);
        setTitle(R.string.user_own_groups);
        setBaseLineVisible(false);

        emptyLayout = (DisTouchLinearLayout) findViewById(R.id.groupsEmptyLayout);
        refreshLayout = (AlertPullToRefresh) findViewById(R.id.recyclerRefresh);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        // Must run after the three findViewById calls, because setupList configures refreshLayout
        // and recyclerView directly.
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume means that a group created or changed in a screen opened from
        // here shows up when the user comes back.
        refreshGroups();
    }

    private void setupList() {
        List<DeviceInfo> deviceInfoList = DevicesManager.getInstance().getDevices();
        // The loop stops at the first device whose isShared() returns true; one such device is
        // enough to set the flag.
        for (DeviceInfo deviceInfo:deviceInfoList) {
            if (deviceInfo.isShared()) {
                hasOwnedDevice = true;
                break;
            }
        }
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        refreshLayout.setIsHeaderLoad(true);
        refreshLayout.setPermitToRefreshNoChildView(true);
        refreshLayout.setOnHeaderRefreshListener(new HeaderRefreshListener());
        refreshLayout.setonHeaderUpdateTextListener(new HeaderTextUpdater());
        if (hasOwnedDevice) {
            addImageMenuItem(R.id.add, R.drawable.ic_add_camera);
        }
        // The anonymous adapter reads the activity's groupsInfo field directly. Any new assignment
        // to that field only appears after notifyDataSetChanged.
        adapter = new BaseRecyclerAdapter(R.layout.item_user_groups) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
                return holder;
            }

            @Override
            public int getItemCount() {
                // Returns 0 until the first successful refresh assigns groupsInfo, so bindItem
                // never runs against a null groupsInfo.
                return groupsInfo == null ? 0 : groupsInfo.getGroups().size();
            }

            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                // Position 0 turns on the top divider so that a line sits above the first row.
                if (position == 0) {
                    holder.findView(R.id.topLine).setVisibility(View.VISIBLE);
                }
                GroupsInfo.GroupsBean groupsBean = groupsInfo.getGroups().get(position);
                holder.getTextView(R.id.tvGroupName).setText(groupsBean.getGroupName());
                // The member count is put into the localized format string, for example a count of
                // 3 fills the resource's placeholder with 3.
                String text = String.format(getString(R.string.user_own_groups_member_num), groupsBean.getGroupMemCnt());
                holder.getTextView(R.id.tvGroupMemCnt).setText(text);
                // Glide loads the avatar URL as a bitmap. The default head image shows while it
                // loads, and there is no fade-in.
                com.bumptech.glide.Glide.with(UserGroupsActivity.this).load(groupsBean.getGroupAvatarUrl()).
                    asBitmap().
                    placeholder(R.drawable.user_group_default_head).
                    dontAnimate().
                    into(holder.getImageView(R.id.ivGroupImg));
            }
        };
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick2(View view, int position) {
        Intent intent = new Intent(this, UserGroupsDevicesActivity.class);
        intent.putExtra("USER_GROUP_NAME", groupsInfo.getGroups().get(position).getGroupName());
        // Appending "" turns the numeric id into a String, because the screens that receive it
        // read it with getStringExtra.
        intent.putExtra("USER_GROUP_GROUPID", groupsInfo.getGroups().get(position).getId() + "");
        startActivity(intent);
    }

    @Override
    public void onMenuItemClick(View view) {
        super.onMenuItemClick(view);
        // Only the add item is handled here. That item exists only when hasOwnedDevice was true in
        // setupList.
        switch (view.getId()) {
            case R.id.add:
                showCreateGroupDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the create-group layout into a custom dialog. Confirm trims the typed name and
     * either shows a toast for an empty name or calls createGroup, which on success opens the
     * devices screen of the new group.
     */
    private void showCreateGroupDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_create_group, null);
        final EditText inputText = (EditText)dialogView.findViewById(R.id.inputText);
        getDialogHelper().showCustomDialog(dialogView, false, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                // The dialog closes before the name is checked, so after an empty name the user
                // has to tap add again to retry.
                dialog.dismiss();
                showLoading();
                // The name is kept in a field because the asynchronous success callback below
                // needs it for the intent extra.
                groupName = inputText.getText().toString().trim();
                if (TextUtils.isEmpty(groupName)) {
                    getDialogHelper().showToast(R.string.user_own_groups_create_group_empty);
                    // Loading is hidden on each path: here, in onSuccess and in onError.
                    hideLoading();
                } else {
                    UserGroupManager.getInstance().createGroup(groupName, new CloudCallback<CreateGroupResponse>() {
                        @Override
                        public void onSuccess(int resultCode, CreateGroupResponse resultData) {
                            hideLoading();
                            // If the response has no group, the spinner is simply hidden and the
                            // user stays on the list.
                            if (resultData.getGroup()!=null) {
                                Intent intent = new Intent();
                                intent.putExtra("USER_GROUP_NAME", groupName);
                                intent.putExtra("USER_GROUP_GROUPID", resultData.getGroup().getId()+"");
                                intent.setClass(UserGroupsActivity.this, UserGroupsDevicesActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onError(int resultCode, Bundle resultData) {
                            hideLoading();
                            // A failure is only logged; the user sees no message.
                            AntsLog.d("UserGroupsActivity", "createGroup failure");
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks UserGroupManager for the groups and, when they arrive, replaces groupsInfo, updates the
     * empty layout and redraws the list. Both callbacks end the header refresh animation.
     */
    public void refreshGroups(){
        UserGroupManager.getInstance().getUserGroupInfo(true, true, new CloudCallback<GroupsInfo>() {
            @Override
            public void onSuccess(int resultCode, GroupsInfo resultData) {
                // A null groups list leaves the earlier groupsInfo and the empty-layout visibility
                // as they were.
                if (resultData.getGroups() != null) {
                    groupsInfo = resultData;
                    // An empty list shows the empty layout only when hasOwnedDevice is set;
                    // otherwise the layout's visibility is left unchanged.
                    if (groupsInfo.getGroups().size() == 0) {
                        if (hasOwnedDevice) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }else{
                        emptyLayout.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Called on both success and error so that the pull-to-refresh header always stops
                // spinning.
                refreshLayout.onHeaderRefreshComplete();
            }

            @Override
            public void onError(int resultCode, Bundle resultData) {
                refreshLayout.onHeaderRefreshComplete();
            }
        });
    }

    /**
     * A pull-down runs the same fetch that onResume runs.
     */
    private class HeaderRefreshListener implements AlertPullToRefresh.HeaderRefreshListener {
        @Override
        public void onHeaderRefresh(AlertPullToRefresh view) {
            refreshGroups();
        }
    }

    private class HeaderTextUpdater implements AlertPullToRefresh.OnHeaderUpdateTextListener {
        @Override
        public void onUpdateHeaderText() {
            refreshLayout.setmHeaderTextId(R.string.alert_refresh_update_header_text);
        }
    }
}
