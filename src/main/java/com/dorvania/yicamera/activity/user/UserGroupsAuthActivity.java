/*
 * Form for a group's authentication details. Four fields are prefilled from the GROUP_AUTH_INFO
 * extra when it is present, and the save button is enabled only while all four are non-empty.
 * Saving trims the fields and sends them, with an empty address, to updateGroupAuthInfo for the
 * group id from the intent. On success the FROM_KEY extra decides the next screen: the devices
 * screen when the form was opened from group settings, and otherwise the associate-device list,
 * which receives the same intent extras.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.bean.gson.GetGroupAuthResponse;

public class UserGroupsAuthActivity extends SimpleBarRootActivity{
    private Button saveButton;
    private EditText registerNameInput;
    private EditText classNameInput;
    private EditText teacherNameInput;
    private EditText teacherContactInput;
    private TextWatcher textWatcher;
    private Intent intent;
    private String groupId;
    private GetGroupAuthResponse authResponse;

    /**
     * Callers put one of the two values below under fromKey; submitAuth checks only
     * fromGroupSettingValue and treats anything else, including no extra, as the other path.
     */
    public static String fromKey = "FROM_KEY";
    public static String fromGroupSettingValue = "FROM_GROUP_SETTING";
    public static String fromGroupDeviceValue = "FROM_GROUP_DEVICE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_groups_auth);
        setTitle(R.string.user_own_groups_auth);
        intent = getIntent();
        groupId = intent.getStringExtra("USER_GROUP_GROUPID");
        authResponse = (GetGroupAuthResponse) intent.getSerializableExtra("GROUP_AUTH_INFO");

        initViews();
    }

    private void initViews() {
        // One watcher serves all four fields and checks the save button again after each edit.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!isInputIncomplete()) {
                    saveButton.setEnabled(true);
                }else{
                    saveButton.setEnabled(false);
                }

            }
        };
        saveButton = (Button)findViewById(R.id.btnSave);
        registerNameInput = (EditText)findViewById(R.id.etRegisterName);
        classNameInput = (EditText)findViewById(R.id.etClassName);
        teacherNameInput = (EditText)findViewById(R.id.etTeacherName);
        teacherContactInput = (EditText)findViewById(R.id.etTeacherContact);
        registerNameInput.addTextChangedListener(textWatcher);
        classNameInput.addTextChangedListener(textWatcher);
        teacherNameInput.addTextChangedListener(textWatcher);
        teacherContactInput.addTextChangedListener(textWatcher);
        // The watchers are attached before prefilling, so these setText calls already set the save
        // button to match the prefilled values. Without prefill, the button keeps its layout state
        // until the first edit.
        if (authResponse != null && authResponse.getGroupAuthInfo() != null) {
            registerNameInput.setText(authResponse.getGroupAuthInfo().getOrgName());
            classNameInput.setText(authResponse.getGroupAuthInfo().getClassName());
            teacherNameInput.setText(authResponse.getGroupAuthInfo().getClassContactName());
            teacherContactInput.setText(authResponse.getGroupAuthInfo().getClassContactPhone());
        }
        saveButton.setOnClickListener(this);
        registerNameInput.requestFocus();
    }

    /**
     * Checks the raw text, not trimmed text; submitAuth trims each value before sending it.
     */
    private boolean isInputIncomplete() {
        if (TextUtils.isEmpty(registerNameInput.getText().toString()) || TextUtils.isEmpty(classNameInput.getText().toString())
                || TextUtils.isEmpty(teacherNameInput.getText().toString()) || TextUtils.isEmpty(teacherContactInput.getText().toString()) ) {
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSave:
                submitAuth();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing, and shows nothing, when the intent carried no group id.
     */
    private void submitAuth() {
        if (!TextUtils.isEmpty(groupId)) {
            String registerName = registerNameInput.getText().toString().trim();
            // No address field exists on the form, so an empty address is always sent.
            String address = "";
            String className = classNameInput.getText().toString().trim();
            String teacherName = teacherNameInput.getText().toString().trim();
            String teacherContact = teacherContactInput.getText().toString().trim();
            showLoading();
            UserGroupManager.getInstance().updateGroupAuthInfo(groupId, registerName, address, className, teacherName, teacherContact, new CloudCallback<String>() {
                @Override
                public void onSuccess(int resultCode, String resultData) {
                    hideLoading();
                    String fromKeyValue = intent.getStringExtra(UserGroupsAuthActivity.fromKey);
                    if (fromGroupSettingValue.equals(fromKeyValue)) {
                        // CLEAR_TOP with the reused intent goes back to an existing devices screen
                        // in the task; the associate-list branch instead pushes a new screen that
                        // gets the same extras.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(UserGroupsAuthActivity.this, UserGroupsDevicesActivity.class);
                    }else{
                        intent.setClass(UserGroupsAuthActivity.this, UserGroupsAssociateDevListActivity.class);
                    }
                    startActivity(intent);
                }

                @Override
                public void onError(int resultCode, Bundle resultData) {
                    hideLoading();
                    // Any failure shows the same save-failed tip and leaves the entered values in
                    // the form.
                    getDialogHelper().showTip(R.string.yi_user_save_fail);
                }
            });
        }
    }
}
