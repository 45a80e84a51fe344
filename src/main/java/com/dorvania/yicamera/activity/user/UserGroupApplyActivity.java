/*
 * Shows a group's pending join requests and lets the user accept or refuse each one. The group id
 * comes from the USER_GROUP_GROUPID extra. Every load, including pull-to-refresh, fetches the full
 * member list through UserGroupManager, and the adapter keeps only members whose state is 1.
 * Accepting writes state 2 for a member and refusing deletes the member, and either success
 * reloads the list from the server. Any request failure shows a confirm dialog whose confirm
 * button closes the screen.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.gson.GroupMembersInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.dorvania.yicamera.view.ColorDividerDecoration;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class UserGroupApplyActivity extends SimpleBarRootActivity {
    private RecyclerView recyclerView;
    private AlertPullToRefresh refreshLayout;

    /**
     * The adapter holds this same list instance, so replaceMembers changes it in place and never
     * swaps the reference.
     */
    private List<GroupMembersInfo.MembersBean> members = new ArrayList<>();
    private GroupApplyAdapter adapter;

    private String groupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_group_apply);

        groupId = getIntent().getStringExtra("USER_GROUP_GROUPID");
        setTitle(R.string.user_own_groups_setting_join_request);

        initViews();
        // The same loadMembers call also serves the header pull-to-refresh set up in
        // initListeners.
        loadMembers(groupId);
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        refreshLayout = (AlertPullToRefresh) findViewById(R.id.refreshLayout);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(
                new ColorDividerDecoration(getResources().getColor(R.color.line_color)));
        adapter = new GroupApplyAdapter(R.layout.item_user_group_apply, members, this);
        recyclerView.setAdapter(adapter);
        // The header pull is the only way to trigger a reload, because footer loading is switched
        // off.
        refreshLayout.setIsHeaderLoad(true);
        refreshLayout.setIsFooterLoad(false);
        refreshLayout.setPermitToRefreshNoChildView(true);
        refreshLayout.setmHeaderTextId(R.string.alert_refresh_load);
        refreshLayout.setmFooterTextId(R.string.alert_refresh_load);

        initListeners();
    }

    private void initListeners() {
        refreshLayout.setOnHeaderRefreshListener(new AlertPullToRefresh.HeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(AlertPullToRefresh view) {
                loadMembers(groupId);
            }
        });
        adapter.setApplyListener(new GroupApplyAdapter.ApplyListener() {
            @Override
            public void onAccept(GroupMembersInfo.MembersBean member) {
                // The trailing 2 is the member state sent to the server. The adapter shows only
                // state 1, so once the server reports the new state, the accepted member drops out
                // on the reload that follows.
                approveMember(groupId, member.getMemUserId(), member.getMemNickName(),
                        member.getMemType(), 2);
            }

            @Override
            public void onRefuse(GroupMembersInfo.MembersBean member) {
                // Refusing removes the member from the group entirely and sends no new state.
                rejectMember(groupId, member.getMemUserId());

            }
        });
    }

    private void loadMembers(String groupId) {
        UserGroupManager.getInstance().getUserGroupMembers(groupId, new CloudCallback<GroupMembersInfo>() {
            @Override
            public void onSuccess(int requestCode, GroupMembersInfo data) {
                // The refresh header is closed on both outcomes so that the pull gesture works
                // again.
                refreshLayout.onHeaderRefreshComplete();
                List<GroupMembersInfo.MembersBean> members = data.getMembers();
                adapter.replaceMembers(members);
                dismissLoading();
            }

            @Override
            public void onError(int requestCode, Bundle args) {
                refreshLayout.onHeaderRefreshComplete();
                dismissLoading();
                showErrorDialog(requestCode);
            }
        });
    }

    private void approveMember(final String groupId, int memUserId, String memNickName, int memType, int memberState) {
        showLoading();
        // The id, type and state are sent as decimal strings, so a memUserId of 1057 is sent as
        // "1057".
        UserGroupManager.getInstance().updateGroupMember(groupId, memUserId + "", memNickName,
                memType + "", memberState + "", new CloudCallback() {
                    @Override
                    public void onSuccess(int requestCode, Object o) {
                        dismissLoading();
                        // Reloads the whole list and does not edit rows locally, so the screen
                        // reflects the server's data.
                        loadMembers(groupId);
                    }

                    @Override
                    public void onError(int requestCode, Bundle args) {
                        dismissLoading();
                        showErrorDialog(requestCode);
                    }
                });
    }

    private void rejectMember(final String groupId, int memUserId) {
        showLoading();
        UserGroupManager.getInstance().deleteGroupMembers(groupId, memUserId + "", new CloudCallback() {
            @Override
            public void onSuccess(int requestCode, Object o) {
                dismissLoading();
                loadMembers(groupId);
            }

            @Override
            public void onError(int requestCode, Bundle args) {
                dismissLoading();
                showErrorDialog(requestCode);
            }
        });
    }

    /**
     * Chooses a message from the callback's requestCode. 52302 selects user_own_groups_not_exist,
     * 52304 selects user_own_groups_member_not_exists, and any other value selects request_failed.
     */
    private void showErrorDialog(int requestCode) {
        int message = R.string.request_failed;
        if (requestCode == 52302) {
            message = R.string.user_own_groups_not_exist;
        } else if (requestCode == 52304) {
            message = R.string.user_own_groups_member_not_exists;
        }
        getHelper().showConfirmDialog(message, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment dialog) {
            }

            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                // Confirming closes the screen, while cancelling leaves it open.
                finish();
            }
        });
    }

    /**
     * Adapter over the list it shares with the activity. Row taps are passed through
     * ApplyListener, so the activity decides what accepting or refusing does.
     */
    public static class GroupApplyAdapter extends BaseRecyclerAdapter {
        List<GroupMembersInfo.MembersBean> members;
        private Context context;

        public GroupApplyAdapter(int layoutId, List<GroupMembersInfo.MembersBean> members, Context context) {
            super(layoutId);
            this.members = members;
            this.context = context;
        }

        @Override
        public void bindItem(BaseViewHolder holder, final int position) {
            holder.getImageView(R.id.ivHead);
            // Loads the avatar as a bitmap with no animation and shows the default head drawable
            // until it arrives.
            Glide.with(context)
                    .load(members.get(position).getMemAvatarUrl())
                    .asBitmap()
                    .placeholder(R.drawable.user_group_default_head)
                    .dontAnimate()
                    .into(holder.getImageView(R.id.ivHead));
            holder.getTextView(R.id.tvNick).setText(members.get(position).getMemNickName());
            holder.getTextView(R.id.tvDes).setText(members.get(position).getMemMemo());
            holder.getImageView(R.id.ivRefuse).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRefuse(members.get(position));
                    }
                }
            });
            holder.getImageView(R.id.ivAccept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAccept(members.get(position));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return members.size();
        }

        private ApplyListener listener;

        public void setApplyListener(ApplyListener listener) {
            this.listener = listener;
        }

        /**
         * Clears the list first, then keeps only members whose state is 1. For example, incoming
         * states 1, 2, 1 leave two rows.
         */
        public void replaceMembers(List<GroupMembersInfo.MembersBean> data) {
            members.clear();
            for (GroupMembersInfo.MembersBean member : data) {
                if (member.getMemState() == 1) {
                    members.add(member);
                }
            }
            // Without this notification the RecyclerView would keep drawing the old rows over the
            // changed list.
            notifyDataSetChanged();
        }

        /**
         * Each callback receives the member bean itself, not its row position.
         */
        public interface ApplyListener {
            void onAccept(GroupMembersInfo.MembersBean member);

            void onRefuse(GroupMembersInfo.MembersBean member);
        }
    }
}
