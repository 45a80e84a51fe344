/*
 * Final step of the phone-or-email reset flow. It receives the account and the isPhone flag from
 * ResetPasswordSmsActivity and shows a prompt naming that account. It then collects the received
 * code and a new password entered twice. A single TextWatcher enables the submit button, and sets
 * its background, only while all three fields are non-empty. Submitting runs validateInputs and
 * then resetPassword with the same isPhone flag: code 20000 shows a toast and closes the screen,
 * and any other code goes to showError.
 */
package com.dorvania.yicamera.activity.login;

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
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;

import org.json.JSONObject;

public class ResetPasswordSmsActivity2 extends SimpleBarRootActivity  implements EdittextLayout.EyeClickListener{
    private EdittextLayout newPasswordLayout1;  //新密码
    private EdittextLayout newPasswordLayout2;  //确认密码
    private EdittextLayout phoneCodeLayout; //手机验证码
    private Button handInButton;  //提交按钮
    private String resetEmail;   //注册的账号（邮箱或者手机）
    private boolean isPhone;  //true代表手机注册，false代表邮箱注册


    /**
     * One watcher serves all three inputs and swaps the button background along with its enabled
     * state.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (TextUtils.isEmpty(phoneCodeLayout.getEdittext().getText().toString())
                    || TextUtils.isEmpty(newPasswordLayout1.getEdittext().getText().toString())
                    || TextUtils.isEmpty(newPasswordLayout2.getEdittext().getText().toString())) {
                handInButton.setEnabled(false);
                handInButton.setBackgroundResource(R.drawable.btn_reset_passwd);
            } else {
                handInButton.setEnabled(true);
                handInButton.setBackgroundResource(R.drawable.shape_radius50_stroke_blue);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_reset_password_sms2);
        setToolbarBackgroundResource(R.color.white);
        setBaseLineVisible(true);
        //绑定控件
        handInButton = (Button) findView(R.id.btnHandIn);
        phoneCodeLayout = (EdittextLayout) findView(R.id.etPhoneCode);
        newPasswordLayout1 = (EdittextLayout) findView(R.id.etNewPassword1);
        newPasswordLayout2 = (EdittextLayout) findView(R.id.etNewPassword2);
        TextView codePrompt = (TextView) findView(R.id.codePrompt);
        //控件设置监听
        phoneCodeLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        newPasswordLayout1.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        newPasswordLayout2.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        handInButton.setOnClickListener(this);
        newPasswordLayout1.setOnPasswordEyeClickListener(this);
        newPasswordLayout2.setOnPasswordEyeClickListener(this);
        phoneCodeLayout.getEdittext().addTextChangedListener(textWatcher);
        newPasswordLayout1.getEdittext().addTextChangedListener(textWatcher);
        newPasswordLayout2.getEdittext().addTextChangedListener(textWatcher);
        //加载来自上一个页面的数据
        resetEmail = getIntent().getStringExtra("resetPasswrodEmail");
        // If the extra is missing the screen falls back to phone mode, which changes both the
        // prompt text and the isPhone value sent with the reset.
        isPhone = getIntent().getBooleanExtra("resetPasswordIsPhone", true);
        //文案显示
        if (isPhone) { //手机
            // Both prompt strings take the account as their format argument; a null account would
            // be formatted as the text "null".
            String codeText = getString(R.string.yi_user_phone_code_prompt);
            codeText = String.format(codeText, resetEmail);
            codePrompt.setText(codeText);
        } else {
            String codeText = getString(R.string.yi_user_email_code_prompt);
            codeText = String.format(codeText, resetEmail);
            codePrompt.setText(codeText);
        }
    }

    @Override
    public void onClick(View v) {
        // The base onClick runs first; only the submit button is handled here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnHandIn:
                submitReset();
                break;
        }
    }

    /**
     * 检验各个输入框是否合格
     */
    private boolean validateInputs() {
        // Checks stop at the first failure, in this order. The trimmed code must be non-empty and
        // the two passwords must be equal. The first password must then pass isStrongPassword and,
        // only when RegionHelper.isChina() is true, must not score -1 for strength. Unlike the
        // email flow, a mismatch is reported before the format check, so a weak pair that differs
        // shows only the mismatch error.
        boolean result = false;
        String code = phoneCodeLayout.getEdittext().getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            phoneCodeLayout.showError(getString(R.string.yi_user_error_code_input));
        } else {
            String password1 = newPasswordLayout1.getEdittext().getText().toString();
            String password2 = newPasswordLayout2.getEdittext().getText().toString();
            if (!password1.equals(password2)) { //密码不匹配
                newPasswordLayout2.showError(getString(R.string.yi_user_error_password_not_match));
            } else {
                if (ValidationUtils.isStrongPassword(password1)) {
                    //是否为国内注册，是的话，要检验是否为弱密码
                    if (RegionHelper.isChina()) {
                        int passwordStrength = ValidationUtils.getPasswordStrength(password1);
                        if (passwordStrength == -1) { //弱密码
                            newPasswordLayout1.showError(getString(R.string.yi_user_password_weak));
                            // result is still false here, so this early return rejects the input
                            // before result = true is reached.
                            return result;
                        }
                    }
                    result = true;
                } else {
                    newPasswordLayout1.showError(getString(R.string.yi_user_error_password_format));
                    // The format statistic is sent only from this branch, not for mismatches or
                    // weak passwords.
                    StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);
                }
            }
        }
        return result;
    }

    /**
     * 提交密码重置
     */
    private void submitReset() {
        if (validateInputs()) {  //密码格式正确,提交
            showLoading();
            // The code is trimmed and the password is sent as typed; resetEmail and isPhone are
            // passed on unchanged from the intent.
            final String emailCode = phoneCodeLayout.getEdittext().getText().toString().trim();
            String newPassword = newPasswordLayout1.getEdittext().getText().toString();
            PlatformApi api = new PlatformApi(null, null);
            api.resetPassword(isPhone, resetEmail, newPassword, emailCode, new ApiResponseHandler() {
                @Override
                public void handleJsonResult(int statusCode, JSONObject response) {
                    dismissLoading();
                    // A missing code field gives -1, which falls to the generic toast.
                    int error = response.optInt("code", -1);
                    if (error == 20000) {
                        getHelper().showToast(getString(R.string.reset_success));
                        // Success shows a toast and closes this screen rather than opening a
                        // result page.
                        finish();
                    } else {
                        showError(error);
                    }
                }

                @Override
                public void handleStringResult(int statusCode, String response) {
                    dismissLoading();
                    // A non-JSON reply sends its HTTP status into showError, where it usually
                    // reaches the generic toast.
                    showError(statusCode);
                }
            });

        }
    }

    /**
     * 根据返回码，显示错误提示
     */
    private void showError(int error) {
        // All three listed codes are shown on the code field, including the account message; any
        // other value gives a toast without the numeric code.
        switch (error) {
            case 40111: //验证码错误
                phoneCodeLayout.showError(getString(R.string.yi_user_error_code));
                break;
            case 20253:  //账号不存在
                phoneCodeLayout.showError(getString(R.string.yi_user_error_email_not_exist));
                break;
            case 40112: //验证码超时
                phoneCodeLayout.showError(getString(R.string.yi_user_security_code_expire));
                break;
            default:
                getHelper().showToast(getString(R.string.yi_user_error_unknown));
        }
    }

    @Override
    public void onEyeClick() {

    }
}
