/*
 * Shows a group's members as a read-only five-column grid, reusing the edit screen's layout
 * without its edit controls. The list is loaded on create, on restart and on pull-to-refresh. Each
 * load refills the adapter with the entries whose memState is 2. A failed load closes the refresh
 * header and shows an error dialog whose confirm button returns to the groups list.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.gson.GroupMembersInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.dorvania.yicamera.view.GridSpacingItemDecoration;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 只展示群组成员列表，不提供编辑功能
 */
public class UserGroupMemberOrdinaryActivity extends SimpleBarRootActivity {

    private RecyclerView recyclerView;
    private OrdinaryMemberAdapter adapter;
    private AlertPullToRefresh refreshLayout;

    /**
     * The same list instance is passed to the adapter, which clears and refills it on each load.
     */
    List<GroupMembersInfo.MembersBean> members = new ArrayList<>();
    private String groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the group id is read here, because this screen has no mode to switch on.
        groupId = getIntent().getStringExtra("USER_GROUP_GROUPID");

        //这里继续使用成员页面的布局
        setContentView(R.layout.activity_user_group_member_modify);
        setTitle(R.string.user_own_groups_member_setting_title_member);
        initViews();
        loadMembers(groupId);
    }


    /**
     * 返回该页面时重新加载群成员列表
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        loadMembers(groupId);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.refreshLayout);

        // Five columns with a 19 dp gap, matching the spacing passed to the item decoration below.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 5);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(5, DensityUtil.dip2px(19.0F), true));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new OrdinaryMemberAdapter(R.layout.item_user_group_member_setting, members, this);
        recyclerView.setAdapter(adapter);
        // Only the pull-down header refreshes the list. Footer loading is off, so every refresh
        // reloads the full list rather than adding more.
        refreshLayout.setIsHeaderLoad(true);
        refreshLayout.setIsFooterLoad(false);
        // Lets the user pull to refresh even while the grid has no children, so an empty or failed
        // first load can be retried.
        refreshLayout.setPermitToRefreshNoChildView(true);
        refreshLayout.setmHeaderTextId(R.string.alert_refresh_load);
        refreshLayout.setmFooterTextId(R.string.alert_refresh_load);
        setupRefreshListener();
    }

    private void setupRefreshListener() {
        refreshLayout.setOnHeaderRefreshListener(new AlertPullToRefresh.HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(AlertPullToRefresh view) {
                loadMembers(groupId);
            }
        });
    }

    private void loadMembers(final String groupId) {
        //获取群组成员列表
        UserGroupManager.getInstance().getUserGroupMembers(groupId, new CloudCallback<GroupMembersInfo>() {
            @Override
            public void onSuccess(int i, GroupMembersInfo membersInfo) {
                //刷新完毕
                refreshLayout.onHeaderRefreshComplete();
                List<GroupMembersInfo.MembersBean> remoteMembers = membersInfo.getMembers();
                //刷新成员列表
                adapter.updateMembers(remoteMembers);
            }

            @Override
            public void onError(int i, Bundle bundle) {
                refreshLayout.onHeaderRefreshComplete();
                showErrorDialog(i);
            }
        });
    }


    /**
     * Same mapping as the edit screen: 52302 picks the group-not-exist text, 52301 and 52304 keep
     * the member-not-exists text, and any other code picks the request-failed text. Confirming
     * clears back to the groups list.
     */
    private void showErrorDialog(int i) {
        int res = R.string.user_own_groups_member_not_exists;
        if (i == 52302)
            res = R.string.user_own_groups_not_exist;
        else if (i != 52304 && i != 52301)
            res = R.string.request_failed;

        getHelper().showDialog(res, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment simpleDialogFragment) {

            }

            @Override
            public void onConfirm(SimpleDialogFragment simpleDialogFragment) {
                Intent intents = new Intent(UserGroupMemberOrdinaryActivity.this, UserGroupsActivity.class);
                intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intents);
            }
        });
    }

    //普通成员列表的适配器
    public static class OrdinaryMemberAdapter extends BaseRecyclerAdapter {
        private List<GroupMembersInfo.MembersBean> members;
        private Context context;

        public OrdinaryMemberAdapter(int layoutId, List<GroupMembersInfo.MembersBean> members, Context context) {
            super(layoutId);
            this.members = members;
            this.context = context;
        }

        @Override
        public void bindItem(final BaseViewHolder holder, final int position) {


            final GroupMembersInfo.MembersBean member = members.get(position);
            holder.getTextView(R.id.tvNickName).setText(member.getMemNickName());
            // Glide loads the avatar as a bitmap with no animation and shows the default head
            // image until it arrives. This matters in a recycled grid, where a reused cell would
            // otherwise briefly show the previous avatar.
            Glide.with(context)
                    .load(member.getMemAvatarUrl())
                    .asBitmap()
                    .placeholder(R.drawable.user_group_default_head)
                    .dontAnimate()
                    .into(holder.getImageView(R.id.ivHead));
        }


        @Override
        public int getItemCount() {
            return members.size();
        }

        /**
         * Filters to entries whose memState is 2 in place on the shared list, then redraws the
         * whole grid. Entries in any other state are dropped from the grid.
         */
        public void updateMembers(List<GroupMembersInfo.MembersBean> remoteMembers) {
            members.clear();
            for (GroupMembersInfo.MembersBean removeMember : remoteMembers) {
                if (removeMember.getMemState() == 2) {
                    members.add(removeMember);
                }
            }
            notifyDataSetChanged();
        }

    }
}
