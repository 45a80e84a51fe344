/*
 * Second step of an email-based password reset. It reads the account email from the LOGIN_EMAIL
 * extra, then collects the emailed code and a new password typed twice. A single TextWatcher keeps
 * the reset button enabled only while all three fields are non-empty. Pressing the button runs
 * validateInputs and then resetPasswordByEmail. The JSON code that comes back either opens
 * ShowResultActivity with a success message or goes to showError, which turns it into a field
 * error or a toast.
 */
package com.dorvania.yicamera.activity.login;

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
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;

import org.json.JSONObject;

public class ResetPasswordActivity2 extends SimpleBarRootActivity implements View.OnClickListener, EdittextLayout.EyeClickListener {
    private EdittextLayout emailCodeLayout;
    private EdittextLayout newPasswordLayout1;
    private EdittextLayout newPasswordLayout2;
    private Button resetButton;
    private String loginEmail;

    /**
     * One watcher instance is attached to all three inputs, so any edit re-checks the whole form,
     * not just the field that changed. Emptiness is tested on the raw text, so a field holding
     * only spaces still enables the button; validateInputs then rejects a blank code after
     * trimming.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(emailCodeLayout.getEdittext().getText().toString())
                    || TextUtils.isEmpty(newPasswordLayout1.getEdittext().getText().toString())
                    || TextUtils.isEmpty(newPasswordLayout2.getEdittext().getText().toString())) {
                resetButton.setEnabled(false);
            } else {
                resetButton.setEnabled(true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and to the views
        // inflated afterwards.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_reset_password2);
        setToolbarColor(getResources().getColor(R.color.windowBackground));
        // This value is used twice: formatted into the description text, and sent as the username
        // in the reset call.
        loginEmail = getIntent().getStringExtra("LOGIN_EMAIL");

        TextView desc = (TextView) findViewById(R.id.tvEmailCodeDesc);
        String descText = String.format(getString(R.string.yi_user_reset_password_desc), loginEmail);
        desc.setText(descText);
        emailCodeLayout = (EdittextLayout) findViewById(R.id.etEmailCode);
        // The code field is capped at 32 characters, while both password fields use the shared
        // password_max_length resource.
        emailCodeLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        newPasswordLayout1 = (EdittextLayout) findViewById(R.id.etNewPassword1);
        newPasswordLayout1.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        newPasswordLayout2 = (EdittextLayout) findViewById(R.id.etNewPassword2);
        newPasswordLayout2.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        newPasswordLayout1.setOnPasswordEyeClickListener(this);
        newPasswordLayout2.setOnPasswordEyeClickListener(this);
        emailCodeLayout.getEdittext().addTextChangedListener(textWatcher);
        newPasswordLayout1.getEdittext().addTextChangedListener(textWatcher);
        newPasswordLayout2.getEdittext().addTextChangedListener(textWatcher);
        resetButton = (Button) findViewById(R.id.btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });

        // The watcher only fires on edits, so the button has to start disabled to match the empty
        // form.
        resetButton.setEnabled(false);
    }

    private void submitReset() {
        if (validateInputs()) {
            showLoading();
            // The code is trimmed but the password is sent exactly as typed, so leading or
            // trailing spaces become part of the new password.
            String emailCode = emailCodeLayout.getEdittext().getText().toString().trim();
            String newPassword = newPasswordLayout1.getEdittext().getText().toString();
            PlatformApi api = new PlatformApi(null, null);
            String username = loginEmail;
            api.resetPasswordByEmail(username, newPassword, emailCode, new ApiResponseHandler() {
                @Override
                public void handleJsonResult(int statusCode, JSONObject response) {
                    ResetPasswordActivity2.this.dismissLoading();
                    // A response without a code field gives -1, which falls to the generic toast
                    // in showError; only 20000 counts as success.
                    int error = response.optInt("code", -1);
                    if (error == 20000) {
                        showSuccess();
                    } else {
                        showError(error);
                    }
                }

                @Override
                public void handleStringResult(int statusCode, String response) {
                    ResetPasswordActivity2.this.dismissLoading();
                    // A non-JSON reply passes its HTTP status into the same switch; unless it
                    // equals one of the listed codes, it produces the unknown-error toast.
                    showError(statusCode);
                }
            });
        }
    }

    /**
     * Codes 40111, 20253 and 40112 all appear as inline errors on the code field, even the account
     * message; any other value becomes a toast.
     */
    private void showError(int error) {
        switch (error) {
            case 40111:
                emailCodeLayout.showError(getString(R.string.yi_user_error_code));
                break;
            case 20253:
                emailCodeLayout.showError(getString(R.string.yi_user_error_email_not_exist));
                break;
            case 40112:
                emailCodeLayout.showError(getString(R.string.yi_user_security_code_expire));
                break;
            default:
                getHelper().showToast(getString(R.string.yi_user_error_unknown));
        }
    }

    /**
     * Checks run in order and stop at the first failure, each showing its message on the field at
     * fault: trimmed code non-empty, then isStrongPassword on the first field, then the two
     * passwords equal. For example, a strong first password with a different confirmation fails
     * only at the match step and sends no statistic; the format event is sent only when
     * isStrongPassword rejects the first field.
     */
    private boolean validateInputs() {
        boolean result = false;
        String emailCode = emailCodeLayout.getEdittext().getText().toString().trim();
        if (TextUtils.isEmpty(emailCode)) {
            emailCodeLayout.showError(getString(R.string.yi_user_error_code_input));
        } else {
            String newPassword1 = newPasswordLayout1.getEdittext().getText().toString();
            String newPassword2 = newPasswordLayout2.getEdittext().getText().toString();
            if (!ValidationUtils.isStrongPassword(newPassword1)) {
                newPasswordLayout1.showError(getString(R.string.yi_user_error_password_format));
                StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);
            } else if (!newPassword1.equals(newPassword2)) {
                newPasswordLayout2.showError(getString(R.string.yi_user_error_password_not_match));
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * finish() after starting the result page removes this form, so going back from the result
     * does not return here.
     */
    private void showSuccess() {
        Intent intent = new Intent();
        intent.putExtra("text1", getString(R.string.yi_user_reset_password_ok));
        intent.setClass(this, ShowResultActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Both password fields report eye toggles here, and every toggle sends the same reset-screen
     * statistic event.
     */
    @Override
    public void onEyeClick() {
        StatisticHelper.sendPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_RESET);
    }
}
