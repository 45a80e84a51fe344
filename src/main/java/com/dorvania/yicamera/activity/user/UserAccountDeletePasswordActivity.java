/*
 * Final step of account deletion: the user enters the password, confirms in a dialog, and
 * UserManager.deleteAccount is called. The delete button stays disabled until the field holds
 * text, which passwordWatcher tracks. On success the user is logged out and the login screen
 * starts with the old task cleared, carrying the deleted account name. On failure the error
 * appears on the field or in a message.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.log.AntsLog;

/**
 * 账户注销
 */
public class UserAccountDeletePasswordActivity extends SimpleBarRootActivity {

    Button deleteButton;
    EdittextLayout passwordLayout;

    /**
     * Read in onCreate, before deletion, so it can still be passed to the login screen after
     * logout.
     */
    String userAccount;
    /**
     * Trimmed field text, captured when the button is tapped and read later inside the confirm
     * callback.
     */
    String password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account_password);

        setTitle(R.string.yi_user_current_account_delete);
        setToolbarColor(getResources().getColor(R.color.windowBackground));
        userAccount = UserManager.getInstance().getUser().getAccount();
        deleteButton = (Button)findView(R.id.btnDelete);
        passwordLayout = (EdittextLayout) findView(R.id.etPassword);
        // Limits the field to the length held in the password_max_length resource.
        InputFilter[] filters = {new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))};
        passwordLayout.getEdittext().setFilters(filters);
        passwordLayout.getEdittext().addTextChangedListener(passwordWatcher);
        // Starts disabled because the field starts empty; passwordWatcher enables it once text is
        // typed.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount();
            }
        });
    }

    private void deleteAccount() {

        // The text is trimmed here, while the watcher checks the untrimmed text. A spaces-only
        // entry therefore enables the button but sends an empty string.
        password = passwordLayout.getEdittext().getText().toString().trim();
        // Logs a fixed mask, never the entered text.
        AntsLog.d("UserAccountDeletePasswordActivity", "password=******");
        getDialogHelper().showConfirmDialog(R.string.yi_user_current_account_delete_confirm, new SimpleDialogCallback() {
            @Override
            public void onNegativeClick(SimpleDialogFragment fragment) {

            }
            @Override
            public void onPositiveClick(SimpleDialogFragment fragment) {
                showLoading();
                UserManager.getInstance().deleteAccount(password,new CloudCallback<Boolean>() {
                    @Override
                    public void onSuccess(int responseCode, final Boolean result) {
                        dismissLoading();
                        // Logs out before starting the login screen, so that screen opens signed
                        // out.
                        UserManager.getInstance().logout(getApplicationContext());
                        Intent intent = new Intent(UserAccountDeletePasswordActivity.this, LoginPlatformInternationalActivity.class);
                        // CLEAR_TASK together with NEW_TASK removes every activity in the task,
                        // including the earlier deletion steps, and leaves the login screen as the
                        // only one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The login screen receives the deleted account under this key.
                        intent.putExtra("user_account_delete_success",userAccount);
                        startActivity(intent);
                        finish();
                    }
                    @Override
                    public void onFailure(int errorCode, Bundle data) {
                        dismissLoading();
                        // Error code 20261 is shown on the field as a wrong-password error. Any
                        // other code gets the generic deletion failure message.
                        if (errorCode == 20261) {
                           //密码错误
                            passwordLayout.showError(getString(R.string.yi_user_error_password));
                        } else {
                            getDialogHelper().showMessage(R.string.yi_user_current_account_delete_failure);
                        }
                    }
                });
            }
        });
    }
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable text) {
            // Runs on every edit, so clearing the field disables the button again.
            if (TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())){
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
            }
        }
    };
}
