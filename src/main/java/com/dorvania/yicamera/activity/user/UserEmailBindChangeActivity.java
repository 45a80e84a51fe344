/*
 * Lets a signed-in user start binding a new email address. The screen collects the new address and
 * the account password and checks them locally. It then asks the platform API to send a
 * verification code to that address. A success reply opens the code-entry screen with the address
 * in the LOGIN_EMAIL extra under request code 6006, and a RESULT_OK answer for that request closes
 * this screen as well. Save stays disabled until the email field holds text, and each failure is
 * shown on the matching field or as a general message.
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
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class UserEmailBindChangeActivity extends SimpleBarRootActivity implements EdittextLayout.EyeClickListener{

    private EdittextLayout newEmailLayout;
    private EdittextLayout passwordLayout;

    private Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_email_bind_change);
        setTitle(getString(R.string.user_email_bind));
        newEmailLayout=(EdittextLayout)findViewById(R.id.etNewEmail);
        // Caps the email field at the email_max_length integer resource; the password field below
        // is capped the same way with password_max_length.
        newEmailLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});

        passwordLayout=(EdittextLayout)findViewById(R.id.etPassword);
        passwordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        passwordLayout.setOnPasswordEyeClickListener(this);
        saveButton=(Button)findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        // Save starts disabled, and only emailWatcher re-enables it, so a filled password field
        // alone never makes it clickable.
        saveButton.setEnabled(false);
        newEmailLayout.getEdittext().addTextChangedListener(emailWatcher);
    }

    /**
     * Enables Save and swaps its background whenever the untrimmed email text is non-empty. Text
     * made only of spaces still enables it, and validateInput then rejects it after trimming.
     */
    private TextWatcher emailWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String email=newEmailLayout.getEdittext().getText().toString();
            if(TextUtils.isEmpty(email)){
                saveButton.setEnabled(false);
                saveButton.setBackgroundResource(R.drawable.btn_reset_passwd);
            }else{
                saveButton.setEnabled(true);
                saveButton.setBackgroundResource(R.drawable.shape_radius50_stroke_blue);
            }
        }
    };

    @Override
    public void onEyeClick() {

    }

    /**
     * Both fields are read and trimmed only after validateInput passes, so nothing is sent for
     * rejected input.
     */
    private void submit(){
        if(validateInput()){
            String email=newEmailLayout.getEdittext().getText().toString().trim();
            String password=passwordLayout.getEdittext().getText().toString().trim();
            requestEmailCode(email,password);
        }
    }

    /**
     * The cached user's token pair signs the request and the user name identifies the account. The
     * loading indicator shown here is dismissed in both callbacks.
     */
    private void requestEmailCode(final String email, String password) {
        showLoading();
        UserInfo user = UserManager.getInstance().getUser();
        PlatformApi api = new PlatformApi(user.getToken(), user.getTokenSecret());
        api.requestEditSecurityProp(user.getUserName(), email, password, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int requestCode, JSONObject response) {
                AntsLog.d("UserEmailBindChangeActivity", "getEmailCode onYiSuccess response=" + response);
                dismissLoading();
                // A missing code field reads as -1 and falls into the unknown-error branch. 20000
                // moves on to code entry, 50107 marks the address as already bound on the email
                // field, and 20261 marks the password field.
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    Intent intent = new Intent(UserEmailBindChangeActivity.this, UserEmailBindIdentifyCodeActivity.class);
                    // This extra key must match the one UserEmailBindIdentifyCodeActivity reads in
                    // its onCreate.
                    intent.putExtra("LOGIN_EMAIL", email);
                    startActivityForResult(intent, 6006);
                } else if (code == 50107) {
                    newEmailLayout.showError(getString(R.string.yi_user_error_email_binded));
                } else if (code == 20261) {
                    //用户名密码不匹配
                    passwordLayout.showError(getString(R.string.yi_user_error_password));
                } else {
                    //其他未知错误
                    getHelper().showMessage(getString(R.string.yi_user_error_unknown));
                }
            }

            @Override
            public void handleStringResult(int requestCode, String response) {
                AntsLog.d("UserEmailBindChangeActivity", "getEmailCode onYiFailure response=" + response);
                dismissLoading();
                getHelper().showMessage(getString(R.string.yi_user_error_unknown));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the code screen ends the flow. Backing out of that screen leaves
        // this one open for another try.
        if (requestCode == 6006 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * 验证页面输入是否合法
     *
     */
    private boolean validateInput() {
        // Returns true only when the trimmed email is non-empty, passes
        // ValidationUtils.isValidEmail, and the trimmed password is non-empty. An empty password
        // returns false without showing any field error.
        boolean valid = false;
        String email=newEmailLayout.getEdittext().getText().toString().trim();
        String password=passwordLayout.getEdittext().getText().toString().trim();
        if (TextUtils.isEmpty(email) || !ValidationUtils.isValidEmail(email)) {
            newEmailLayout.showError(getString(R.string.yi_user_error_input_email_format));
        }else if(TextUtils.isEmpty(password)){
            //目前在修改邮箱时，并未对原密码进行格式合法性校验
        }else{
            valid=true;
        }
        return valid;
    }
}
