/*
 * Changes the signed-in user's password using three fields: old, new and confirmation. A shared
 * text watcher enables Save only while all three are non-empty. On click, validatePasswords runs
 * local checks in a fixed order and stops at the first failure, marking the relevant field. If
 * every check passes, PlatformApi.changePassword is called with the user's token pair. Success
 * opens ChangePasswordOKActivity and closes this screen, while failure codes go through
 * showPasswordError. The region decides the format hint shown and whether an extra strength check
 * applies.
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
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;

import org.json.JSONObject;

public class UserPasswordChangeActivity extends SimpleBarRootActivity implements EdittextLayout.EyeClickListener {
    private Button saveButton;
    private EdittextLayout oldPasswordLayout;
    private EdittextLayout newPasswordLayout;
    private EdittextLayout confirmPasswordLayout;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_user_change_password);
        setTitle(getString(R.string.yi_user_change_password_title));
        oldPasswordLayout = (EdittextLayout) findViewById(R.id.etOldPassword);
        oldPasswordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                getResources().getInteger(R.integer.password_max_length))});
        newPasswordLayout = (EdittextLayout) findViewById(R.id.etNewPassword1);
        newPasswordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                getResources().getInteger(R.integer.password_max_length))});
        confirmPasswordLayout = (EdittextLayout) findViewById(R.id.etNewPassword2);
        confirmPasswordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                getResources().getInteger(R.integer.password_max_length))});
        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
        // Disabled until the watcher sees text in all three fields.
        saveButton.setEnabled(false);
        // One watcher serves all three fields and re-reads every field on each change, so the
        // order the user fills them in does not matter.
        oldPasswordLayout.getEdittext().addTextChangedListener(textWatcher);
        newPasswordLayout.getEdittext().addTextChangedListener(textWatcher);
        confirmPasswordLayout.getEdittext().addTextChangedListener(textWatcher);
        // This activity is the eye listener for all three layouts, so each of their eye clicks
        // reaches onEyeClick.
        oldPasswordLayout.setOnPasswordEyeClickListener(this);
        newPasswordLayout.setOnPasswordEyeClickListener(this);
        confirmPasswordLayout.setOnPasswordEyeClickListener(this);

        TextView passwordFormatTextView = (TextView) findView(R.id.passwordFormatText);

        // The China-region hint goes with the extra strength check that validatePasswords applies
        // only in that region.
        if (RegionHelper.isChina()) {
            passwordFormatTextView.setText(R.string.yi_user_password_format_yi);
        } else {
            passwordFormatTextView.setText(R.string.yi_user_password_format);
        }
    }

    private void submitPassword() {
        if (validatePasswords()) {
            showLoading();
            UserInfo userInfo = UserManager.getInstance().getUser();
            PlatformApi platformApi = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
            // Old and new passwords are sent untrimmed; the confirmation field is only compared
            // locally.
            platformApi.changePassword(userInfo.getUserName(), oldPasswordLayout.getEdittext().getText().toString(),
                    newPasswordLayout.getEdittext().getText().toString(), new ApiResponseHandler() {
                        @Override
                        public void handleJsonResult(int taskId, JSONObject resultJson) {
                            // A missing "code" becomes -1, which showPasswordError handles through
                            // its default branch as a generic toast.
                            int code = resultJson.optInt("code", -1);
                            dismissLoading();
                            if (code == 20000) {
                                Intent intent = new Intent();
                                intent.putExtra("text1", getString(R.string.yi_user_change_password_success));
                                // The success screen gets its message through the "text1" extra;
                                // finish() keeps Back from returning to this form.
                                intent.setClass(UserPasswordChangeActivity.this, ChangePasswordOKActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                showPasswordError(code);
                            }
                        }

                        @Override
                        public void handleStringResult(int taskId, String resultJson) {
                            dismissLoading();
                            showPasswordError(taskId);
                        }
                    });
        }
    }

    /**
     * Maps a result code to feedback: 20261 puts an inline error on the old-password field, and
     * any other value, including -1, shows a generic error toast.
     */
    private void showPasswordError(int taskId) {
        switch (taskId) {
            // 20261: the old password is wrong
            case 20261:
                oldPasswordLayout.showError(getString(R.string.yi_user_error_password));
                break;
            default:
                getHelper().showToast(getString(R.string.yi_user_error_unknown));
        }
    }

    /**
     * Checks run in order and the first failure returns false with its error shown. For example,
     * old "abc", new "x1" and confirm "x2" fail at the mismatch check, so strength is never
     * tested. An empty new pair matches itself and is left for isStrongPassword to decide.
     */
    private boolean validatePasswords() {
        String oldPassword = oldPasswordLayout.getEdittext().getText().toString();
        if (TextUtils.isEmpty(oldPassword)) {
            oldPasswordLayout.showError(getString(R.string.yi_user_error_password_input));
            return false;
        }
        String newPassword1 = newPasswordLayout.getEdittext().getText().toString();
        String newPassword2 = confirmPasswordLayout.getEdittext().getText().toString();
        if (!newPassword1.equals(newPassword2)) {
            confirmPasswordLayout.showError(getString(R.string.yi_user_error_password_not_match));
            return false;
        }
        // After the match check, both new fields are equal here, so comparing the confirmation is
        // the same as comparing the new password.
        if (newPassword2.equals(oldPassword)) {
            newPasswordLayout.showError(getString(R.string.yi_user_error_password_same_as_old));
            return false;
        }
        // A format failure also sends an INCORRECT_PASSWORD_FORMAT statistics event before
        // returning.
        if (!ValidationUtils.isStrongPassword(newPassword1)) {
            newPasswordLayout.showError(getString(R.string.yi_user_error_password_format));
            StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);

            return false;
        }
        
        if (RegionHelper.isChina()) {
            // Only in the China region, a password that passed isStrongPassword is still rejected
            // as weak when getPasswordStrength returns -1.
            if (ValidationUtils.getPasswordStrength(newPassword1) == -1){
            newPasswordLayout.showError(getString(R.string.yi_user_password_weak));
            
            return false;
        }
    }
        return true;
    }

    /**
     * Every one of the three fields logs the same PASSWORD_EYE_UPDATE event, so the event does not
     * say which field was toggled.
     */
    @Override
    public void onEyeClick() {
      StatisticHelper.sendPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_UPDATE);
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Ignores the Editable argument and reads all three fields directly, since one watcher
            // is shared and must judge the whole form.
            String oldPassword = oldPasswordLayout.getEdittext().getText().toString();
            String newPassword1 = newPasswordLayout.getEdittext().getText().toString();
            String newPassword2 = confirmPasswordLayout.getEdittext().getText().toString();
            if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword1) || TextUtils.isEmpty(newPassword2)) {
                saveButton.setEnabled(false);
                saveButton.setBackgroundResource(R.drawable.btn_reset_passwd);
            } else {
                saveButton.setEnabled(true);
                saveButton.setBackgroundResource(R.drawable.shape_radius50_stroke_blue);
            }
        }
    };
}
