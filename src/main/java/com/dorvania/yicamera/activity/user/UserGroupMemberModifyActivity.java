/*
 * Shows a group's members in a five-column grid and lets the user either remove members or hand
 * group ownership to one of them, depending on the mode string passed in the starting intent. The
 * activity and its adapter share one members list: the adapter filters and refills it on each
 * load, and the activity reads positions from it when the menu button is pressed. The flow runs
 * from the menu button to a confirm dialog, then to removeMembers or transferHolder, and each
 * request ends in a reload, a redirect or an error dialog. Members are loaded on create, on
 * restart and on pull-to-refresh.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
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
 * 控制所有群组成员的编辑：删除群成员 / 给群成员转移拥有者
 */
public class UserGroupMemberModifyActivity extends SimpleBarRootActivity {

    /**
     * Member grid. Its adapter appends one extra action cell after the members.
     */
    private RecyclerView recyclerView;
    private MemberSelectAdapter adapter;

    private AlertPullToRefresh refreshLayout;
    private TextView emptyText;
    private TextView removeButton;
    private TextView holderTipText;


    /**
     * The same list instance is handed to the adapter, which clears, filters and prunes it.
     * Indexes from the adapter's selection therefore line up with members.get(...) here.
     */
    private List<GroupMembersInfo.MembersBean> members = new ArrayList<>();
    private String groupId;
    /**
     * Mode string from the intent. It selects member removal or ownership transfer, both here and
     * in the adapter.
     */
    private String settingKey;

    /**
     * The extras are read before initViews and the adapter are built, because both branch on
     * settingKey and need groupId for the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingKey = getIntent().getStringExtra("USER_GROUP_SETTING_MEMBER_KEY");
        groupId = getIntent().getStringExtra("USER_GROUP_GROUPID");

        setContentView(R.layout.activity_user_group_member_modify);
        //删除成员或拥有者变更的按钮
        addTextMenuItemWithColor(R.id.remove, R.string.remove, 17.0F, R.color.color_242424);

        initViews();
        loadMembers(groupId);
    }

    /**
     * 返回该页面时重新加载群成员列表
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Any change made on a screen opened from here (for example the member info page) is
        // picked up by reloading from the server.
        loadMembers(groupId);
    }

    private void initViews() {
        removeButton = findViewById(R.id.remove);
        holderTipText = findViewById(R.id.tv_group_holder_tip);


        // In removal mode the menu button stays hidden until the user taps the remove icon in the
        // adapter's action cell. The adapter then makes this view visible through its tipView
        // reference.
        if ("USER_GROUP_MEMBER_OPRATE".equals(settingKey)) {
            removeButton.setText(R.string.remove);
            removeButton.setVisibility(View.GONE);
            setTitle(R.string.user_own_groups_member_setting_title_member);
        } else if ("USER_GROUP_STTTING_HOLDER_TRANSFER".equals(settingKey)) {
            removeButton.setText(R.string.finish);
            setTitle(R.string.user_own_groups_member_setting_title_group_holder);
            holderTipText.setVisibility(View.VISIBLE);
        }

        emptyText = findViewById(R.id.emptyText);
        recyclerView = findViewById(R.id.recyclerView);
        refreshLayout = findViewById(R.id.refreshLayout);

        //设置recycleview，5列，每个之间间隔DensityUtil.dip2px(19)，true
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 5);
        // Passes the same column count, 5, as the layout manager, so spacing is computed per
        // column. The 19 dp gap is converted to pixels for the current screen density.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(5, DensityUtil.dip2px(19.0F), true));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new MemberSelectAdapter(R.layout.item_user_group_member_setting, settingKey, removeButton, members, this);
        recyclerView.setAdapter(adapter);
        refreshLayout.setIsHeaderLoad(true);
        refreshLayout.setIsFooterLoad(false);
        refreshLayout.setPermitToRefreshNoChildView(true);
        refreshLayout.setmHeaderTextId(R.string.alert_refresh_load);
        refreshLayout.setmFooterTextId(R.string.alert_refresh_load);
        // Always true at this point, because members is still empty before the first load. The
        // empty hint shows until loadMembers succeeds.
        if (adapter.getItemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }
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

    /**
     * Handles only the menu button, and its meaning depends on the mode.
     */
    @Override
    public void onMenuItemClick(View v) {
        switch (v.getId()) {
            // 删除或者转移按钮
            case R.id.remove:
                // 如果是转移拥有者
                if ("USER_GROUP_STTTING_HOLDER_TRANSFER".equals(settingKey)) {
                    // The adapter reports -1 when no member is selected or when the only selection
                    // was toggled off again.
                    int pos = adapter.getCheckedPosition();
                    if (pos == -1) {
                        getHelper().showToast(R.string.user_own_groups_member_please_select);
                    } else {
                        //如果不是目前的holder
                        if (members.get(pos).getMemType() != 3) {
                            if (members.get(pos).getMemType() == 1) {
                                // The nickname is wrapped in double quotes before it is inserted
                                // into the formatted tip, for example "Tom".
                                showConfirmDialog(String.format(getString(R.string.user_own_groups_member_update_group_holer_tip), "\"" + members.get(pos).getMemNickName() + "\""), true);
                            }
                        }
                    }
                } else if ("USER_GROUP_MEMBER_OPRATE".equals(settingKey)) {
                    // Ids of all checked members, each followed by a comma. With no member checked
                    // the string is empty, and the toast below is shown instead.
                    String selectMemmberids = adapter.getSelectedMemberIds();
                    if ("".equals(selectMemmberids)) {
                        getHelper().showToast(R.string.user_own_groups_member_please_select);
                    } else {
                        showConfirmDialog(getString(R.string.user_own_groups_member_remove_tip), true);
                    }
                }

                break;
        }
    }

    /**
     * 弹窗。如果是移除成员，则显示删除； 如果是拥有者转移，则询问是否确认
     */
    protected void showConfirmDialog(final String tip, final boolean simple) {
        final SimpleDialogCallback callback = new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment dialog) {
            }

            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                if ("USER_GROUP_STTTING_HOLDER_TRANSFER".equals(settingKey)) {
                    // The selection is read again at confirm time instead of being captured when
                    // the dialog opens, so it relies on the selection staying unchanged while the
                    // dialog is up.
                    GroupMembersInfo.MembersBean checkedBean = members.get(adapter.getCheckedPosition());
                    UserInfo userInfo = UserManager.getInstance().getUser();
                    // The current user's user name is sent as the owner id, and the chosen
                    // member's numeric user id is converted to a string as the new owner.
                    transferHolder(groupId, userInfo.getUserName(), checkedBean.getMemUserId() + "");
                } else if ("USER_GROUP_MEMBER_OPRATE".equals(settingKey)) {
                    // Sends the whole comma-separated id string to the delete request in a single
                    // call.
                    String chooseMemmberids = adapter.getSelectedMemberIds();
                    removeMembers(groupId, chooseMemmberids);
                }
            }
        };

        if (simple) getHelper().showDialog(tip, callback);
        else getHelper().showDialog(tip, 0, callback);
    }

    /**
     * Fetches the members, then lets the adapter filter them and reset all selection state. On
     * success and on failure alike, the pull-to-refresh header is closed first so the spinner
     * never stays open.
     */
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
                // Evaluated after updateMembers, so it reflects the filtered list. Because
                // getItemCount is 0 only when no members remain, the hint appears exactly when the
                // list is empty.
                emptyText.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(int i, Bundle bundle) {
                refreshLayout.onHeaderRefreshComplete();
                showErrorDialog(i);
            }
        });
    }

    /**
     * A loading indicator covers the request. On success the screen drops back to view mode: the
     * action cell's head is shown again, the menu button is hidden, editing is turned off, and the
     * list is reloaded.
     */
    private void removeMembers(String groupId, String memberIds) {
        showLoading();
        UserGroupManager.getInstance().deleteGroupMembers(groupId, memberIds, new CloudCallback<GroupMembersInfo>() {
            @Override
            public void onSuccess(int i, GroupMembersInfo membersInfo) {
                dismissLoading();
                // headLayout is the action cell's head, which the adapter hid when editing began.
                // Showing it again restores the remove icon for the next round.
                adapter.getHeadLayout().setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.GONE);
                adapter.setEditable(false);
                loadMembers(groupId);
            }

            @Override
            public void onError(int i, Bundle bundle) {
                dismissLoading();
                getHelper().showToast(R.string.delete_failed);
            }
        });

    }

    /**
     * On success the activity's own intent is reused, keeping its extras, and retargeted at the
     * devices screen. CLEAR_TOP removes the screens above that screen if it is already in the back
     * stack.
     */
    private void transferHolder(String groupId, String ownerId, String assignUserId) {
        UserGroupManager.getInstance().ownerTransfer(groupId, ownerId, assignUserId, new CloudCallback<Object>() {
            @Override
            public void onSuccess(int i, Object o) {
                Intent intent = getIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(UserGroupMemberModifyActivity.this, UserGroupsDevicesActivity.class);
                startActivity(intent);
            }

            @Override
            public void onError(int i, Bundle bundle) {
                showErrorDialog(i);
            }
        });
    }

    /**
     * Maps a server code to a message. 52302 shows the group-not-exist text, 52301 and 52304 keep
     * the member-not-exists text, and any other code shows the generic request-failed text.
     * Confirming the dialog returns to the groups list with CLEAR_TOP.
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
                Intent intents = new Intent(UserGroupMemberModifyActivity.this, UserGroupsActivity.class);
                intents.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intents);
            }
        });
    }

    /**
     * 群成员页面的具体Recyclerview设置
     */
    public static class MemberSelectAdapter extends BaseRecyclerAdapter {
        /**
         * The same list instance that the activity holds. updateMembers and initCheckedStates
         * change it in place.
         */
        private List<GroupMembersInfo.MembersBean> members;
        /**
         * Checked flag per adapter position, filled with false for every member index by
         * initCheckedStates.
         */
        private SparseArray<Boolean> checkedStates;
        /**
         * The activity's menu button. It is made visible when removal editing starts.
         */
        private TextView tipView;
        private boolean editable;
        private Context context;
        /**
         * The check icon of the current single selection in transfer mode. Keeping it lets that
         * icon be hidden when another member is picked.
         */
        private ImageView lastCheckedView;
        /**
         * Position of the single selection in transfer mode, or -1 when nothing is selected.
         */
        private int checkedPosition = -1;
        private String mode;
        /**
         * Head area of the action cell, captured in removal mode so the activity can show it again
         * after a delete.
         */
        private View headLayout;

        /**
         * In transfer mode the adapter starts editable, so taps select members at once. In removal
         * mode it starts in view mode, and taps open member details until the remove icon is
         * tapped.
         */
        public MemberSelectAdapter(int layoutId, String mode, TextView tip, List<GroupMembersInfo.MembersBean> members, Context context) {
            super(layoutId);
            this.mode = mode;
            this.tipView = tip;
            this.members = members;
            this.context = context;
            //switch 模式成员管理  or 群主转交
            if ("USER_GROUP_STTTING_HOLDER_TRANSFER".equals(mode)) {
                //群主转交直接进入编辑模式
                editable = true;
            }

            //初始化复用状态
            initCheckedStates();
        }

        //最后一个item与其他条目类型不同
        @Override
        public int getItemViewType(int position) {
            // With 4 members the count is 5, so positions 0–3 are type 2 member cells and position
            // 4 is the type 1 action cell.
            return position == getItemCount() - 1 ? 1 : 2;
        }

        @Override
        public void bindItem(final BaseViewHolder holder, final int position) {
            //正常逻辑。不绘制最后一个条目
            if (getItemViewType(position) == 2) {
                // Only type 2 positions reach here. Their position is always below members.size(),
                // so get(position) stays in range.
                final GroupMembersInfo.MembersBean member = members.get(position);
                final ImageView checkView = holder.getImageView(R.id.ivCheck);
                // Restores the icon from the stored state, because a recycled view may still show
                // another position's check.
                setItemChecked(checkView, checkedStates.get(position), position);
                holder.getTextView(R.id.tvNickName).setText(member.getMemNickName());
                Glide.with(context)
                        .load(member.getMemAvatarUrl())
                        .asBitmap()
                        .placeholder(R.drawable.user_group_default_head)
                        .dontAnimate()
                        .into(holder.getImageView(R.id.ivHead));
                // Re-binding the selected position refreshes lastCheckedView to the view that now
                // shows it, so a later deselect hides the right icon.
                if (checkedPosition == position) {
                    lastCheckedView = checkView;
                }

                //点击头像
                holder.findView(R.id.flHead).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editable) {
                            // Members of type 3 ignore taps in edit mode and cannot be checked.
                            if (members.get(position).getMemType() != 3) {
                                //移除成员操作
                                if ("USER_GROUP_MEMBER_OPRATE".equals(mode)) {
                                    //反向点击
                                    if (checkedStates.get(position)) {
                                        setItemChecked(checkView, false, position);
                                    } else {
                                        setItemChecked(checkView, true, position);
                                    }

                                    //转移拥有者操作
                                } else if ("USER_GROUP_STTTING_HOLDER_TRANSFER".equals(mode)) {
                                    //如果点击新Item
                                    if (position != checkedPosition) {
                                        // Example: with 1 selected, tapping 3 first hides the
                                        // check on 1 and clears its state. The code below then
                                        // checks 3 and records it as the new selection.
                                        if (checkedPosition >= 0 && lastCheckedView != null) {
                                            //去掉前面一个选择的
                                            setItemChecked(lastCheckedView, false, checkedPosition);
                                        }
                                    }

                                    //反向点击
                                    if (checkedStates.get(position)) {
                                        setItemChecked(checkView, false, position);
                                    } else {
                                        setItemChecked(checkView, true, position);
                                    }

                                    checkedPosition = position;
                                    lastCheckedView = checkView;

                                    //如果反复点击一个，去掉选择记录
                                    if (position == checkedPosition && !checkedStates.get(position)) {
                                        checkedPosition = -1;
                                    }
                                }
                            }
                        } else {
                            Intent intent = new Intent(context, UserGroupMemberInfoActivity.class);
                            GroupMembersInfo.MembersBean bean = members.get(position);
                            //memberId为用户id，而不是关联id
                            intent.putExtra("GROUP_MEMUSERID_KEY", bean.getMemUserId());
                            intent.putExtra("GROUP_ID_KEY", bean.getMemGroupId());
                            context.startActivity(intent);
                        }
                    }
                });
            }
            if (getItemViewType(position) == 1) {
                //群主转交的功能
                if ("USER_GROUP_STTTING_HOLDER_TRANSFER".equals(mode)) {
                    holder.getTextView(R.id.tvNickName).setVisibility(View.GONE);
                    holder.getImageView(R.id.ivCheck).setVisibility(View.GONE);
                    holder.findView(R.id.flHead).setVisibility(View.GONE);
                    //管理成员列表功能，显示删除按钮
                } else if ("USER_GROUP_MEMBER_OPRATE".equals(mode)) {
                    holder.getTextView(R.id.tvNickName).setVisibility(View.GONE);
                    holder.getImageView(R.id.ivCheck).setVisibility(View.GONE);
                    holder.getImageView(R.id.ivHead).setVisibility(View.GONE);
                    holder.getImageView(R.id.ivEdit).setImageResource(R.drawable.user_member_remove);
                    holder.getImageView(R.id.ivEdit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Switches the whole adapter into edit mode without rebinding. Later
                            // taps on member heads toggle selection instead of opening details.
                            editable = true;
                            holder.findView(R.id.flHead).setVisibility(View.GONE);
                            tipView.setVisibility(View.VISIBLE);
                        }
                    });

                    headLayout = holder.findView(R.id.flHead);
                }
            }
        }

        @Override
        public int getItemCount() {
            //列表非空时多出最后一个操作条目
            return members.size() == 0 ? 0 : members.size() + 1;
        }

        /**
         * In transfer mode, members of type 3 are removed from the shared list before states are
         * created. Every remaining index then starts unchecked, so keys run from 0 to size-1 with
         * no gaps.
         */
        private void initCheckedStates() {
            checkedStates = new SparseArray<>();
            if ("USER_GROUP_STTTING_HOLDER_TRANSFER".equals(mode)) {
                //将owner移除成员列表
                for (int i = 0; i < members.size(); i++) {
                    // After remove(i) the next element shifts into index i while i still advances,
                    // so an element right after a removed one is not checked in this pass.
                    if (members.get(i).getMemType() == 3)
                        members.remove(i);
                }

                for (int i = 0; i < members.size(); i++) {
                    checkedStates.put(i, false);
                }

            } else if ("USER_GROUP_MEMBER_OPRATE".equals(mode)) {
                for (int i = 0; i < members.size(); i++) {
                    checkedStates.put(i, false);
                }
            }
        }

        /**
         * Keeps the icon and the stored state in step. Every selection change goes through here.
         */
        private void setItemChecked(ImageView checkView, boolean checked, int pos) {
            if (checked) {
                checkView.setVisibility(View.VISIBLE);
            } else {
                checkView.setVisibility(View.GONE);
            }
            checkedStates.put(pos, checked);
        }

        public View getHeadLayout() {
            return headLayout;
        }

        public int getCheckedPosition() {
            return checkedPosition;
        }


        public String getSelectedMemberIds() {
            StringBuilder chooseMemmbers = new StringBuilder();
            // Relies on the keys running from 0 to size-1, so the loop index is also the position.
            // Example: positions 0 and 2 checked, with user ids 11 and 33, gives "11,33,".
            for (int i = 0; i < checkedStates.size(); i++) {
                if (checkedStates.get(i)) {
                    chooseMemmbers.append(members.get(i).getMemUserId() + ",");
                }
            }
            return chooseMemmbers.toString();
        }

        /**
         * Keeps only entries whose memState is 2. It then rebuilds the checked states and drops
         * the selection and its view reference, because old positions no longer match the new
         * list.
         */
        public void updateMembers(List<GroupMembersInfo.MembersBean> remoteMembers) {
            members.clear();
            for (GroupMembersInfo.MembersBean removeMember : remoteMembers) {
                if (removeMember.getMemState() == 2) {
                    members.add(removeMember);
                }
            }
            initCheckedStates();
            checkedPosition = -1;
            lastCheckedView = null;
            notifyDataSetChanged();
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }
    }
}
