/*
 * Group settings screen: loads the group's details and the current member's info for the group id
 * passed in the intent, then shows the group name, nickname, member count and a pending-request
 * badge. Settings are fetched on every resume and on pull-to-refresh. The response is kept in
 * settingInfo, and most tap handlers do nothing until it has loaded. Member type 3 unlocks join
 * requests, device management, transfer, authorisation and group-name editing, and makes the
 * bottom button dissolve the group rather than leave it. Edits, dissolve and exit each call the
 * group manager behind a loading indicator, and server errors on edits and loads open a message
 * dialog that leads back to the groups list.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.gson.GetGroupSettingInfoResponse;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.EmojiUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.RefreshLayout;

/**
 * 群组设置
 */

public class UserGroupsSettingActivity extends SimpleBarRootActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener {
    private RefreshLayout refreshLayout;
    private LabelLayout memberLayout;
    private LabelLayout nicknameLayout;
    private LabelLayout groupNameLayout;
    private LabelLayout businessNameLayout;
    private LabelLayout joinRequestLayout;
    private LabelLayout deviceManageLayout;
    private LabelLayout transferLayout;
    private LabelLayout authLayout;
    private Button removeButton;

    /**
     * Description views of the label rows; createCountView doubles as the join-request count
     * badge.
     */
    private TextView memberCountView;
    private TextView nicknameView;
    private TextView groupNameView;
    private TextView createCountView;
    private String groupId;
    /**
     * Last successful settings response; null until the first load returns.
     */
    private GetGroupSettingInfoResponse settingInfo;
    /**
     * Last values typed in the edit dialogs; the success callbacks read these fields to update the
     * text views.
     */
    private String newNickName;
    private String newGroupName;

    /**
     * The launching intent is reused for every child screen: setClass retargets it, and extras put
     * on it stay there, so each screen opened gets USER_GROUP_GROUPID plus any extra added by an
     * earlier tap.
     */
    private Intent intent;

    //红点是否第一次显示
    private boolean firstBadge = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_groups_setting);
        setTitle(R.string.user_own_groups_setting_title);
        // groupId stays null without an intent, and then loadSettingInfo sends nothing.
        intent = getIntent();
        if(intent != null)
        {
            groupId = intent.getStringExtra("USER_GROUP_GROUPID");
        }
        initViews();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate updates the screen each time a child screen returns
        // to it.
        loadSettingInfo();
    }

    /**
     * 初始化控件
     */
    private void initViews()
    {
        refreshLayout = (RefreshLayout) findContentView(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(this);

        memberLayout = (LabelLayout) findContentView(R.id.llGroupMember);
        memberLayout.setOnClickListener(this);

        nicknameLayout = (LabelLayout) findContentView(R.id.llNickname);
        nicknameLayout.setOnClickListener(this);

        groupNameLayout = (LabelLayout) findContentView(R.id.llGroupName);
        groupNameLayout.setOnClickListener(this);

        businessNameLayout = (LabelLayout) findContentView(R.id.llGroupBusinessName);
        businessNameLayout.setOnClickListener(this);

        joinRequestLayout = (LabelLayout) findContentView(R.id.llGroupJoinRequest);
        joinRequestLayout.setOnClickListener(this);

        deviceManageLayout = (LabelLayout) findContentView(R.id.llGroupDeviceManage);
        deviceManageLayout.setOnClickListener(this);

        transferLayout = (LabelLayout) findContentView(R.id.llGroupTransfer);
        transferLayout.setOnClickListener(this);

        authLayout = (LabelLayout)findContentView(R.id.llGroupAuth);
        authLayout.setOnClickListener(this);

        removeButton = (Button) findContentView(R.id.btnRemove);
        removeButton.setOnClickListener(this);

        // These text views are the label rows' description views, so row values are set through
        // these references.
        createCountView = (TextView)joinRequestLayout.getDescriptionView();
        memberCountView = (TextView) memberLayout.getDescriptionView();
        nicknameView = (TextView) nicknameLayout.getDescriptionView();
        groupNameView = (TextView) groupNameLayout.getDescriptionView();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRemove://退出、解散
                // Which dialog opens depends on the loaded member type; before the first load
                // returns the button does nothing.
                if(settingInfo != null && settingInfo.getMember() != null)
                {
                    if(settingInfo.getMember().getMemType() == 3)
                    {
                        showDissolveDialog();

                    }else{
                        showExitDialog();
                    }
                }
                break;
            case R.id.llGroupAuth: //授权
                if(!TextUtils.isEmpty(groupId)  && intent != null)
                {
                    intent.setClass(this,UserGroupsAuthShowActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.llGroupBusinessName://群二维码
                if (settingInfo != null && settingInfo.getGroup() != null) {
                    intent.setClass(this, UserGroupJoinQRCodeActivity.class);
                    // The current group name is passed along for the QR code screen.
                    intent.putExtra("USER_GROUP_NAME", settingInfo.getGroup().getGroupName());
                    startActivity(intent);
                }
                break;
            case R.id.llGroupDeviceManage: //群内设备管理
                if(!TextUtils.isEmpty(groupId)  && intent != null)
                {
                    intent.setClass(this,UserGroupsDevicesManageActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.llGroupJoinRequest://入群申请
                if(!TextUtils.isEmpty(groupId)  && intent != null)
                {
                    intent.setClass(this,UserGroupApplyActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.llGroupMember://群成员
                if(!TextUtils.isEmpty(groupId)   && intent != null && settingInfo != null && settingInfo.getMember() != null)
                {
                    // Member type 3 opens the modify screen in operate mode; other types get the
                    // plain member list.
                    if(settingInfo.getMember().getMemType() == 3)
                    {
                        intent.setClass(this,UserGroupMemberModifyActivity.class);
                        intent.putExtra("USER_GROUP_SETTING_MEMBER_KEY",
                                "USER_GROUP_MEMBER_OPRATE");
                    }else{
                        intent.setClass(this,UserGroupMemberOrdinaryActivity.class);
                    }
                    startActivity(intent);
                }
                break;
            case R.id.llGroupName: //群名称编辑
                // Name editing is only offered to member type 3, matching the indicator that
                // bindSettingInfo shows.
                if (settingInfo != null && settingInfo.getMember() != null
                        && settingInfo.getMember().getMemType() == 3 && !TextUtils.isEmpty(groupId) ) {

                    showEditGroupNameDialog();

                }
                break;
            case R.id.llGroupTransfer: //转让群主
                if(!TextUtils.isEmpty(groupId)  && intent != null)
                {
                    // Opens the same modify screen as the member row, but in holder-transfer mode
                    // through a different key value.
                    intent.setClass(this, UserGroupMemberModifyActivity.class);
                    intent.putExtra("USER_GROUP_SETTING_MEMBER_KEY",
                            "USER_GROUP_STTTING_HOLDER_TRANSFER");
                    startActivity(intent);
                }
                break;
            case R.id.llNickname: //群内昵称
                if (!TextUtils.isEmpty(groupId) && settingInfo != null && settingInfo.getMember() != null) {
                    showEditNicknameDialog();
                }
                break;
        }
    }

    /**
     * 只群主有，群名称编辑
     */
    private void showEditGroupNameDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_create_group, null);
        final EditText inputText = (EditText) dialogView.findViewById(R.id.inputText);
        TextView mTitle = (TextView)dialogView.findViewById(R.id.mTitle);
        mTitle.setText(R.string.user_own_groups_setting_group_name_modify);
        // The current name is only a hint, so the field starts empty and confirming without typing
        // is rejected.
        inputText.setHint(groupNameView.getText().toString());
        getHelper().showViewDialog(dialogView, false, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                // Input is trimmed; e.g. "  " becomes empty and triggers the empty-name toast
                // while the dialog stays open, and only an accepted name dismisses it.
                newGroupName = inputText.getText().toString().trim();
                if (TextUtils.isEmpty(newGroupName)) {
                    getHelper().showErrorToast(R.string.user_own_groups_member_nick_empty);
                } else if (EmojiUtil.containsEmoji(newGroupName)) {
                    getHelper().showErrorToast(R.string.user_own_groups_member_emoji);
                } else {
                    fragment.dismiss();
                    // The update call takes name and notification together, so the loaded
                    // notification is sent back unchanged.
                    updateGroupName(groupId,newGroupName,settingInfo.getGroup().getGroupNotification());
                }
            }
        });
    }

    private void showEditNicknameDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_create_group, null);
        final EditText inputText = (EditText) dialogView.findViewById(R.id.inputText);
        TextView mTitle = (TextView)dialogView.findViewById(R.id.mTitle);
        mTitle.setText(R.string.user_own_groups_setting_group_nick_name_modify);
        inputText.setHint(nicknameView.getText().toString());
        getHelper().showViewDialog(dialogView, false, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                // Same trim, empty and emoji checks as the group-name dialog.
                newNickName = inputText.getText().toString().trim();
                if (TextUtils.isEmpty(newNickName)) {
                    getHelper().showErrorToast(R.string.user_own_groups_member_nick_empty);
                } else if (EmojiUtil.containsEmoji(newNickName)) {
                    getHelper().showErrorToast(R.string.user_own_groups_member_emoji);
                } else {
                    fragment.dismiss();
                    // The member's id, type and state from the loaded settings are sent back
                    // unchanged; only the nickname is new.
                    updateMemberInfo(groupId+"",settingInfo.getMember().getMemUserId(),
                            newNickName,
                            settingInfo.getMember().getMemType(),
                            settingInfo.getMember().getMemState());
                }
            }
        });
    }

    private void updateMemberInfo(String groupId,int userId,String memNickName,
                                  int memType ,
                                  int state )
    {
        showLoading();
        // Numeric fields are sent as strings; e.g. userId 42 and memType 3 become "42" and "3".
        UserGroupManager.getInstance().updateGroupMember(groupId,userId+"",
                memNickName,
                memType +"",
                state+"",
                new CloudCallback(){
                    @Override
                    public void onSuccess(int resultCode, Object responseData) {
                        dismissLoading();
                        getHelper().showToast(R.string.set_success);
                        // The view shows newNickName from the field, which the dialog set just
                        // before this request.
                        nicknameView.setText(newNickName);
                    }

                    @Override
                    public void onError(int errorId, Bundle bundle) {
                        dismissLoading();
                        handleErrorCode(errorId);
                    }
                });
    }


    /**
     * 根据错误码处理异常
     */
    private void handleErrorCode(int errorId)
    {
        int errorStringId ;
        // Server error codes map to a message: 52302 gets one specific string, 52301 and 52304
        // share another, and any other code gets the generic request-failed text.
        if(errorId == 52302)
        {

            errorStringId = R.string.user_own_groups_not_exist;
        }else if ( errorId == 52304 || errorId == 52301 ) {

            errorStringId = R.string.user_own_groups_member_not_exists;   //错误
        } else
        {

            errorStringId = R.string.request_failed;
        }
        getHelper().showMessageDialog(errorStringId, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                // Confirming returns to the groups list with CLEAR_TOP, closing the screens above
                // an existing instance in the task; cancel leaves the user here.
                Intent intent = new Intent(UserGroupsSettingActivity.this, UserGroupsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

    }

    private void updateGroupName(final String groupId, final String newGroupName,final String notification) {
        showLoading();
        UserGroupManager.getInstance().updateGroupInfo(groupId,
                newGroupName,
                notification,new CloudCallback() {
                    @Override
                    public void onSuccess(int resultCode, Object responseData) {
                        dismissLoading();
                        // The qualified name reads the field, which holds the same text as the
                        // parameter that shadows it.
                        groupNameView.setText(UserGroupsSettingActivity.this.newGroupName);
                    }

                    @Override
                    public void onError(int errorId, Bundle bundle) {
                        dismissLoading();
                        handleErrorCode(errorId);
                    }
                });
    }

    /**
     * 解散群
     */
    private void dissolveGroup() {
        // On success the screen returns to MainActivity with CLEAR_TOP and SINGLE_TOP, so an
        // existing instance is reused and the screens above it close; on failure a toast is shown
        // and the user stays here.
        if (!TextUtils.isEmpty(groupId)) {
            showLoading();
            UserGroupManager.getInstance().deleteGroup(groupId,new CloudCallback<String>() {
                @Override
                public void onSuccess(int resultCode, String responseData) {
                    dismissLoading();
                    Intent intent = new Intent(UserGroupsSettingActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                @Override
                public void onError(int errorId, Bundle bundle) {
                    getHelper().showErrorToast(R.string.delete_failed);
                    dismissLoading();
                }
            });
        }
    }

    /**
     * 退群
     */
    private void exitGroup() {
        if (!TextUtils.isEmpty(groupId)) {
            showLoading();
            // The member removed is the signed-in user's own id, so this call leaves the group.
            String userId = UserManager.getInstance().getUser().getUserId();
            UserGroupManager.getInstance().deleteGroupMembers(groupId,userId,new CloudCallback<String>() {
                @Override
                public void onSuccess(int resultCode, String responseData) {
                    dismissLoading();
                    Intent intent = new Intent(UserGroupsSettingActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }

                @Override
                public void onError(int errorId, Bundle bundle) {
                    getHelper().showErrorToast(R.string.delete_failed);
                    dismissLoading();
                }
            });
        }
    }



    private void showDissolveDialog() {
        // Cancel does nothing; confirm dissolves the group.
        getHelper().showConfirmDialog(getString(R.string.user_own_groups_setting_dissolve_dialog),
                getString(R.string.cancel),
                getString(R.string.ok),
                new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                dissolveGroup();
            }
        });
    }

    private void showExitDialog() {
        // Cancel does nothing; confirm leaves the group.
        getHelper().showConfirmDialog(getString(R.string.user_own_groups_setting_exit_dialog),
                getString(R.string.cancel),
                getString(R.string.ok),
                new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                exitGroup();
            }
        });
    }


    /**
     * 获取组信息
     */
    public void loadSettingInfo() {
        if(!TextUtils.isEmpty(groupId))
        {
            // No loading dialog is shown here. The refresh indicator stops on both outcomes, and
            // errors use the same dialog as edits, so a failed load shows it again on each resume.
            UserGroupManager.getInstance().getGroupSettingInfo(groupId, new CloudCallback<GetGroupSettingInfoResponse>() {
                @Override
                public void onSuccess(int errCode, GetGroupSettingInfoResponse responseData) {

                    // settingInfo is replaced before binding, so the tap handlers work from the
                    // same data the views show.
                    settingInfo = responseData;
                    bindSettingInfo(settingInfo);
                    refreshLayout.setRefreshing(false);
                    refreshLayout.stopLoading();
                }

                @Override
                public void onError(int errorId, Bundle bundle) {
                    refreshLayout.setRefreshing(false);
                    refreshLayout.stopLoading();
                    handleErrorCode(errorId);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reuses the load that runs on resume.
        loadSettingInfo();
    }


    /**
     * 获取群组相关信息
     */
    private void bindSettingInfo(final GetGroupSettingInfoResponse settingInfo) {
        //如果不是群主，只能修改群内昵称（群昵称）
        if (settingInfo.getMember().getMemType() == 3) {
            // Member type 3 sees the management rows and the name-edit indicator; the remove
            // button keeps the layout's text.
            joinRequestLayout.setVisibility(View.VISIBLE);
            deviceManageLayout.setVisibility(View.VISIBLE);
            transferLayout.setVisibility(View.VISIBLE);
            authLayout.setVisibility(View.VISIBLE);
            //群名称修改
            groupNameLayout.getIndicatorView().setVisibility(View.VISIBLE);

        } else {
            // For other types these rows are hidden and the button reads exit; every bind sets
            // both branches' views, so a changed type shows after the next load.
            joinRequestLayout.setVisibility(View.GONE);
            deviceManageLayout.setVisibility(View.GONE);
            transferLayout.setVisibility(View.GONE);
            authLayout.setVisibility(View.GONE);
            //群名称修改
            groupNameLayout.getIndicatorView().setVisibility(View.GONE);
            removeButton.setText(R.string.user_own_groups_setting_exit);
        }

        // The member count fills the format string's placeholder; e.g. a count of 5 is formatted
        // into the resource text.
        String countStr = String.format(getString(R.string.user_own_groups_setting_num), settingInfo.getGroup().getGroupMemCnt());
        memberCountView.setText(countStr);

        nicknameView.setText(settingInfo.getMember().getMemNickName());

        groupNameView.setText(settingInfo.getGroup().getGroupName());

        // Badge styling runs once per activity because of firstBadge, even though this bind runs
        // after every load.
        styleBadge(createCountView);
        // The badge shows the pending count as text and is hidden when the stats object is missing
        // or the count is 0.
        if(settingInfo.getMemStats() != null && settingInfo.getMemStats().getMemCreateCnt()!= 0 )
        {
            createCountView.setVisibility(View.VISIBLE);
            createCountView.setText(settingInfo.getMemStats().getMemCreateCnt()+"");
        }else{
            createCountView.setVisibility(View.GONE);
        }
    }

    /**
     * 系统消息数目显示
     */
    private void styleBadge(TextView tvMsgCount) {
        // Makes the view a centred 15 dp square with white 9 sp text on the round message
        // background; dip2px converts 15 dp to pixels for the screen density.
        if (firstBadge) {
            tvMsgCount.setGravity(Gravity.CENTER);
            tvMsgCount.setHeight(DensityUtil.dip2px(15));
            tvMsgCount.setWidth(DensityUtil.dip2px(15));
            tvMsgCount.setTextColor(getResources().getColor(R.color.white));
            tvMsgCount.setBackgroundResource(R.drawable.bg_round_cloud_msg_red);
            tvMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        }
        // Set false after the first call, so later binds only change the badge's text and
        // visibility.
        firstBadge = false;
    }

}
