/*
 * First step of a password reset by phone or email. The user picks a tab, types the account and a
 * 4-character code read from a server-supplied image, and the pair is checked with
 * checkResetAccount. The isPhone flag, set by the tabs, chooses the account format check and is
 * sent to the server. On success it is passed to ResetPasswordSmsActivity2 together with the
 * trimmed account. One onClick handles image taps, tab switches and the next button. Every server
 * error reloads the image, and every image load clears the typed code.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

public class ResetPasswordSmsActivity extends SimpleBarRootActivity {
    private EdittextLayout emailLayout;
    private EdittextLayout codeLayout;
    private Button nextButton;
    private ImageView codeImage;
    private ProgressBar loadingBar;
    /**
     * Starts as true in onCreate to match the selected phone tab; each tab click updates this flag
     * and both tab selection states together.
     */
    private boolean isPhone;
    private TextView phoneTab;
    private TextView emailTab;

    /**
     * The button background is swapped along with its enabled state, so both must change together
     * to keep how it looks in step with how it behaves.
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
            if (TextUtils.isEmpty(emailLayout.getEdittext().getText().toString())
                    || TextUtils.isEmpty(codeLayout.getEdittext().getText().toString())) {
                nextButton.setEnabled(false);
                nextButton.setBackgroundResource(R.drawable.btn_reset_passwd);
            } else {
                nextButton.setEnabled(true);
                nextButton.setBackgroundResource(R.drawable.shape_radius50_stroke_blue);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_reset_password_sms);
        setToolbarBackgroundResource(R.color.white);
        setBaseLineVisible(true);
        codeImage = (ImageView) findView(R.id.ivCode);
        codeLayout = (EdittextLayout) findView(R.id.etCode);
        nextButton = (Button) findView(R.id.btnNext);
        loadingBar = (ProgressBar) findView(R.id.pbLoading);
        emailLayout = (EdittextLayout) findView(R.id.etEmail);
        phoneTab = (TextView) findView(R.id.resetPasswordPhone);
        emailTab = (TextView) findView(R.id.resetPasswordEmail);
        // Only the account field gets a length filter; the code length is checked later in
        // validateInputs, not while typing.
        emailLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});
        codeLayout.getEdittext().addTextChangedListener(textWatcher);
        emailLayout.getEdittext().addTextChangedListener(textWatcher);
        codeImage.setOnClickListener(this);
        phoneTab.setOnClickListener(this);
        emailTab.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        phoneTab.setSelected(true);
        emailTab.setSelected(false);
        isPhone = true;
        // The first image is requested as soon as the screen is built, and the progress bar stays
        // visible until the request ends.
        loadCaptcha();
    }


    @Override
    public void onClick(View v) {
        // The base class's onClick runs before this dispatch; ids not listed below are ignored
        // here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ivCode:
                loadCaptcha();
                break;
            case R.id.btnNext:
                submitNext();
                break;
            case R.id.resetPasswordPhone: //手机标签
                // Switching tabs clears the account text, which fires the watcher and disables the
                // next button until an account is typed again in the new tab's format.
                isPhone = true;
                phoneTab.setSelected(true);
                emailTab.setSelected(false);
                emailLayout.getEdittext().setText("");  //清空账号输入框
                emailLayout.getEdittext().setHint(R.string.yi_user_banding_phone);
                break;
            case R.id.resetPasswordEmail: //邮箱标签
                isPhone = false;
                phoneTab.setSelected(false);
                emailTab.setSelected(true);
                emailLayout.getEdittext().setText("");  //清空账号输入框
                emailLayout.getEdittext().setHint(R.string.yi_user_banding_email);
                break;
        }
    }

    /**
     * The progress bar is hidden in both callbacks. On success the response bytes are decoded into
     * a drawable, and the error image is used when decoding returns null. Both paths clear the
     * code field, so it never keeps text typed for an earlier image.
     */
    private void loadCaptcha() {
        loadingBar.setVisibility(View.VISIBLE);
        PlatformApi api = new PlatformApi(null, null);
        api.getCaptchaImage(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                loadingBar.setVisibility(View.INVISIBLE);
                Drawable drawable = DeviceUtil.decodeDrawable(getResources(), body);
                if (drawable != null) {
                    codeImage.setImageDrawable(drawable);
                } else {
                    codeImage.setImageResource(R.drawable.ic_code_error);
                }
                codeLayout.getEdittext().setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                loadingBar.setVisibility(View.INVISIBLE);
                codeImage.setImageResource(R.drawable.ic_code_error);
                codeLayout.getEdittext().setText("");
            }
        });
    }

    private void submitNext() {
        if (validateInputs()) {
            showLoading();
            // The account is final so the callback can put it into the next screen's intent; the
            // extra key's spelling must match the one ResetPasswordSmsActivity2 reads.
            final String account = emailLayout.getEdittext().getText().toString().trim();
            String phoneCode = codeLayout.getEdittext().getText().toString().trim();
            PlatformApi api = new PlatformApi(null, null);
            api.checkResetAccount(isPhone, account, phoneCode, new ApiResponseHandler() {
                @Override
                public void handleJsonResult(int statusCode, JSONObject response) {
                    dismissLoading();
                    // A missing code field gives -1, which is treated as an error; only 20000
                    // moves on to the next step.
                    int error = response.optInt("code", -1);
                    if (error == 20000) {
                        //成功，进入新页面
                        Intent intent = new Intent(ResetPasswordSmsActivity.this, ResetPasswordSmsActivity2.class);
                        intent.putExtra("resetPasswrodEmail", account);
                        intent.putExtra("resetPasswordIsPhone", isPhone);
                        startActivity(intent);
                        // This screen finishes after launching the next step, so going back from
                        // there does not return here.
                        finish();
                    } else {
                        showError(error);
                    }
                }

                @Override
                public void handleStringResult(int statusCode, String response) {
                    dismissLoading();
                    // A non-JSON reply sends its HTTP status through showError, where it usually
                    // reaches the default branch and is shown after the message.
                    showError(statusCode);
                }
            });
        }
    }

    /**
     * 20253 and 40110 mark the account field, 40120 marks the code field, and anything else gives
     * a toast ending with the numeric code. Every path then asks for a new image, which also
     * clears the code field.
     */
    private void showError(int error) {
        switch (error) {
            case 20253:
                emailLayout.showError(getString(R.string.yi_user_error_email_not_exist));
                break;
            case 40110:
                emailLayout.showError(getString(R.string.yi_user_error_email_not_activated));
                break;
            case 40120:
                codeLayout.showError(getString(R.string.yi_user_error_code));
                break;
            default:
                getHelper().showToast(getString(R.string.yi_user_error_unknown) + error);
        }
        loadCaptcha();
    }

    /**
     * Returns null when the account is valid for the selected tab.
     */
    private String checkAccountFormat(String account) {
        // A null result means valid; the caller shows any non-null string on the account field.
        // The check depends on isPhone, so the same text can pass on one tab and fail on the
        // other.
        String errorText = null;
        if (isPhone) { //检验手机格式
            if (!ValidationUtils.isValidPhone(account)) {
                errorText = getString(R.string.yi_user_error_mobile_format);
            }
        } else {  //检验邮箱格式
            if (!ValidationUtils.isValidEmail(account)) {
                errorText = getString(R.string.yi_user_error_email_format);
            }
        }
        return errorText;
    }

    /**
     * 检验手机或者邮箱格式以及验证码输入情况
     */
    private boolean validateInputs() {
        // Checks stop at the first failure: the trimmed account must match the current tab's
        // format, then the trimmed code must be exactly 4 characters. For example, " ab12 " trims
        // to "ab12" and passes, while a 5-character entry fails even though the watcher had
        // enabled the button.
        boolean result = false;
        String account = emailLayout.getEdittext().getText().toString().trim();
        String emailFormatError = checkAccountFormat(account);
        if (emailFormatError != null) {
            emailLayout.showError(emailFormatError);
        } else {
            String code = codeLayout.getEdittext().getText().toString().trim();
            if (code.length() != 4) {
                codeLayout.showError(getString(R.string.yi_user_error_code));
            } else {
                result = true;
            }
        }
        return result;
    }
}
