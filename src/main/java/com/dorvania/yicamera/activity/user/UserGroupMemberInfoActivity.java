/*
 * Shows one member of a user group and lets the user change that member's nickname within the
 * group. onCreate reads the member and group ids from the intent, binds the views and requests the
 * member info from UserGroupManager. A successful reply is stored in memberInfo, fills both
 * nickname labels and loads the avatar with Glide. Tapping the nickname row opens an input dialog
 * only once memberInfo has a member, and a confirmed nickname is sent back through
 * UserGroupManager with the member's current type and state. Failures from either request go to
 * showRequestError, whose dialog closes the activity on confirm.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.gson.UserGroupMemberInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.CircularImageView;
import com.bumptech.glide.Glide;

public class UserGroupMemberInfoActivity extends SimpleBarRootActivity {
    private CircularImageView headImageView;
    private TextView userNickView;
    private TextView groupNickView;

    /**
     * Both ids default to 0 when the extra is absent, and the requests are then made with "0".
     */
    private int memberId;
    private int groupId;
    private Context context;

    /**
     * Stays null until loadMemberInfo succeeds; until then showModifyNickDialog ignores taps.
     */
    private UserGroupMemberInfo memberInfo;
    /**
     * Set in onConfirm and read by the modify success callback to update the label, so a second
     * edit made before the first reply arrives overwrites it.
     */
    String newNickName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_group_member_info);
        setTitle(R.string.user_own_groups_member_setting_title_member);
        context = this;

        memberId = getIntent().getIntExtra("GROUP_MEMUSERID_KEY", 0);
        groupId = getIntent().getIntExtra("GROUP_ID_KEY", 0);
        initViews();
        loadMemberInfo(groupId, memberId);
    }

    private void initViews() {
        headImageView = findView(R.id.ivHead);
        userNickView = findView(R.id.tvUserNickName);
        groupNickView = findView(R.id.tvGroupNickName);

        LinearLayout llModifyNick = findView(R.id.llModifyGroupNick);
        llModifyNick.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llModifyGroupNick:
                showModifyNickDialog();
                break;
        }
    }

    private void showModifyNickDialog() {
        if (memberInfo == null || memberInfo.getMember() == null) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_create_group, null);
        final EditText nickInput = (EditText) view.findViewById(R.id.inputText);
        TextView title = (TextView) view.findViewById(R.id.mTitle);
        title.setText(R.string.user_own_groups_modify_nick);
        // The current group nickname appears only as a hint, so the input starts empty.
        nickInput.setHint(groupNickView.getText().toString());
        getHelper().showCustomViewDialog(view, false, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                fragment.dismiss();

                // Input is trimmed, so a whitespace-only entry counts as empty and shows a toast
                // without sending any request.
                newNickName = nickInput.getText().toString().trim();
                if (TextUtils.isEmpty(newNickName)) {
                    getHelper().showToast(R.string.user_own_groups_member_nick_empty);
                } else {
                    // Member type and state are resent as they were loaded, so only the nickname
                    // differs from the stored info.
                    modifyMemberNick(groupId, memberId, newNickName, memberInfo.getMember().getMemType(), memberInfo.getMember().getMemState());
                }
            }
        });
    }

    private void modifyMemberNick(int groupId, int memberId, String nickName, int memType, int memState) {
        showLoading();
        // The int arguments are turned into strings by concatenation with "".
        UserGroupManager.getInstance().modifyGroupMember("" + groupId, "" + memberId, nickName, "" + memType, "" + memState, new CloudCallback() {
            @Override
            public void onSuccess(int requestCode, Object content) {
                dismissLoading();
                // The label is updated from the newNickName field rather than from the reply, and
                // memberInfo is left holding the old nickname.
                groupNickView.setText(newNickName);
            }

            @Override
            public void onError(int errorCode, Bundle arg) {
                dismissLoading();
                showRequestError(errorCode);
            }
        });
    }

    private void loadMemberInfo(int groupId, int memberId) {
        UserGroupManager.getInstance().getGroupMemberInfo("" + groupId, "" + memberId, new CloudCallback() {
            @Override
            public void onSuccess(int requestCode, Object content) {
                dismissLoading();
                // The reply content is cast to UserGroupMemberInfo.
                memberInfo = (UserGroupMemberInfo) content;
                // With no member in the reply, nothing is shown and the nickname dialog stays
                // disabled.
                if (memberInfo.getMember() != null) {
                    userNickView.setText(memberInfo.getNickName());
                    groupNickView.setText(memberInfo.getMember().getMemNickName());
                    Glide.with(context).load(memberInfo.getMember().getMemAvatarUrl())
                            .asBitmap().placeholder(R.drawable.user_group_default_head).dontAnimate().into(headImageView);
                }
            }

            @Override
            public void onError(int errorCode, Bundle arg) {
                showRequestError(errorCode);
            }
        });
    }

    /**
     * Maps error codes to messages: 52302 gives the group-not-exist string, 52301 and 52304 give
     * the member-not-exists string, and any other code gives the generic request-failed string.
     * Confirming the dialog finishes the activity, while cancelling leaves it open.
     */
    private void showRequestError(int errorCode) {
        int stringResId;
        if (errorCode == 52302) {
            stringResId = R.string.user_own_groups_not_exist;
        } else if (errorCode == 52304 || errorCode == 52301) {
            stringResId = R.string.user_own_groups_member_not_exists;
        } else {
            stringResId = R.string.request_failed;
        }

        getHelper().showMessageDialog(stringResId, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {

            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                finish();
            }
        });
    }
}
