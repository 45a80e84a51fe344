/*
 * Placeholder screen for a group that has no devices yet: the toolbar add icon and the associate
 * text both open UserGroupsAssociateDevListActivity, passing on the received intent.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

public class UserGroupsAssociateDevActivity extends SimpleBarRootActivity {
    private TextView associateText;
    private String groupName;
    private String groupId;
    /**
     * The incoming intent is kept so that openAssociateList can pass on its extras, including the
     * group id.
     */
    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_groups_associate_dev);
        setToolbarBackgroundResource(R.color.windowBackground);
        setBaseBackgroundResource(R.color.windowBackground);
        addImageMenuItem(R.id.add, R.drawable.ic_add_camera);
        intent = getIntent();
        groupName = intent.getStringExtra(UserGroupsActivity.groupNameExtraKey);
        groupId = intent.getStringExtra("USER_GROUP_GROUPID");

        setTitle(groupName);
        associateText = (TextView)findViewById(R.id.associateText);
        // The activity itself handles clicks; onClick below sends this view to openAssociateList.
        associateText.setOnClickListener(this);
    }

    @Override
    public void onMenuItemClick(View view) {
        super.onMenuItemClick(view);
        switch (view.getId()) {
            case R.id.add:
                openAssociateList();
                break;
            default:
                break;
        }
    }

    private void openAssociateList() {
        // Reusing the received intent means every extra it carries reaches the list screen
        // unchanged.
        intent.setClass(this, UserGroupsAssociateDevListActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.associateText:
                openAssociateList();
                break;
            default:
                break;
        }
    }
}
