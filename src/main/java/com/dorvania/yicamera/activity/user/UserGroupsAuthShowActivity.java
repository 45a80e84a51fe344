/*
 * Shows one group's authentication details loaded from the cloud, and the menu item opens
 * UserGroupsAuthActivity with them. onCreate reads the group id from the launching intent, binds
 * four text views, then requests the auth info through UserGroupManager. The response is kept in a
 * field so the menu action can forward it as a serializable extra.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.gson.GetGroupAuthResponse;

public class UserGroupsAuthShowActivity extends SimpleBarRootActivity {
    private TextView orgNameView;
    private TextView classNameView;
    private TextView teacherNameView;
    private TextView teacherContactView;
    /**
     * Set only by a successful load; until then the menu action forwards null under the same key.
     */
    private GetGroupAuthResponse groupAuthResponse;
    private String groupId;
    /**
     * The launching intent is kept and reused to start the next screen, so its extras, including
     * the group id, go along with it.
     */
    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_groups_auth_show);
        setTitle(R.string.user_own_groups_auth);
        addTextMenuItemWithColor(R.id.improve, R.string.improve, 17.0F, R.color.color_242424);
        intent = getIntent();
        groupId = intent.getStringExtra("USER_GROUP_GROUPID");
        // Views are bound before the load starts so that the callback has text views to fill.
        initViews();
        loadGroupAuth();
    }

    private void initViews() {
        orgNameView = (TextView) findViewById(R.id.tvRegisterNameContent);
        classNameView = (TextView) findViewById(R.id.tvClassNameContent);
        teacherNameView = (TextView) findViewById(R.id.tvTeacherNameContent);
        teacherContactView = (TextView) findViewById(R.id.tvTeacherContactContent);
    }

    @Override
    public void onMenuItemClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("GROUP_AUTH_INFO", groupAuthResponse);
        // Tells UserGroupsAuthActivity which screen opened it, using the key and value constants
        // that class defines.
        bundle.putString(UserGroupsAuthActivity.fromKey,UserGroupsAuthActivity.fromGroupSettingValue);
        intent.putExtras(bundle);
        intent.setClass(UserGroupsAuthShowActivity.this, UserGroupsAuthActivity.class);
        startActivity(intent);
    }

    public void loadGroupAuth() {
        UserGroupManager.getInstance().getGroupAuthInfo(groupId, new CloudCallback<GetGroupAuthResponse>() {
            @Override
            public void onSuccess(int code, GetGroupAuthResponse response) {
                groupAuthResponse = response;
                // A response with no auth record leaves the four fields as laid out, though the
                // response is still stored for the menu action.
                if (response.getGroupAuthInfo() != null) {
                    orgNameView.setText(response.getGroupAuthInfo().getOrgName());
                    classNameView.setText(response.getGroupAuthInfo().getClassName());
                    teacherNameView.setText(response.getGroupAuthInfo().getClassContactName());
                    teacherContactView.setText(response.getGroupAuthInfo().getClassContactPhone());
                }
            }

            @Override
            public void onError(int errCode, Bundle errMsg) {

            }
        });
    }
}
