/*
 * Signs a user in with a phone number or email and a password, then sends them into the app.
 * initViews caps field lengths, prefills the last account from preferences and attaches
 * credentialWatcher, which keeps the sign-in button enabled only while both fields hold text.
 * doLogin checks the input, calls UserManager.loginByMobileOrEmail and, on code 20000, rates the
 * password: a strong one enters the app and uploads app info, a weak one keeps the user here with
 * a change-password prompt. showLoginError turns failure codes into field errors or a message, and
 * a successful sign-up, started as request 5002, also enters the app.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.user.UserPasswordChangeActivity;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;

import org.json.JSONObject;

public class LoginPlatformActivity extends SimpleBarRootActivity implements View.OnClickListener,EdittextLayout.EyeClickListener {
    private EdittextLayout mobileInput;
    private EdittextLayout passwordInput;
    private TextView loginButton;
    private TextView signupText;
    private TextView forgotPasswordText;
    /**
     * Limits the alert in onResume to once per activity instance, since onResume runs on every
     * return to the screen while the intent extra stays the same.
     */
    private boolean passwordErrorShown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_platform);
        setNavigationIconVisible(true);
        setToolbarColor(getResources().getColor(R.color.white));
        initViews();
    }



    private void initViews() {
        mobileInput = (EdittextLayout) findViewById(R.id.etMobile);
        passwordInput = (EdittextLayout) findViewById(R.id.etPassword);
        signupText = (TextView) findViewById(R.id.tvSignup);
        loginButton = (TextView) findViewById(R.id.btnSignin);
        forgotPasswordText = (TextView) findViewById(R.id.tvForgotPassword);

        passwordInput.setOnPasswordEyeClickListener(this);

        signupText.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // Length caps come from integer resources; the account field uses the email limit whether
        // a phone number or an email is typed.
        mobileInput.getEdittext().setFilters(new InputFilter[] {new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});
        passwordInput.getEdittext().setFilters(new InputFilter[] {new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});

        EditText account = mobileInput.getEdittext();

        // One watcher serves both fields, so an edit in either re-checks whether the button may be
        // enabled.
        account.addTextChangedListener(credentialWatcher);
        passwordInput.getEdittext().addTextChangedListener(credentialWatcher);

        // Disabled before the prefill below; setting the account text fires the watcher, and with
        // the password still empty the button stays disabled.
        loginButton.setEnabled(false);

        account.setText(PreferenceHelper.getInstance().getString("LAST_USER_ACCOUNT"));
        account.setSelection(account.getText().length());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The default -1 means no error; any value of 0 or more is passed unchanged to
        // showAlertDialog along with the logout message.
        int errorFlag = getIntent().getIntExtra("userPasswordError", -1);
        if (!passwordErrorShown && errorFlag > -1) {
            passwordErrorShown = true;
            getHelper().showAlertDialog(
                    getString(R.string.user_login_in_account_logout_msg),
                    errorFlag, 1, false, null);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnSignin:
                doLogin();
                break;
            case R.id.tvForgotPassword:
                launchActivity(ResetPasswordSmsActivity.class);
                break;
            // Sign-up starts for a result with request code 5002, which onActivityResult answers,
            // and a statistic event is sent for the click.
            case R.id.tvSignup:
                Intent intent = new Intent();
                intent.setClass(this, UserRegisterYiActivity.class);
                startActivityForResult(intent, 5002);
                StatisticHelper.sendStringResult(this,"RegisterYi","yi_register_click");
                break;
            default:

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-up screen logs the new user in and answers RESULT_OK: the app is entered.
        if (requestCode == 5002 && resultCode == RESULT_OK) {
            enterApp();
        }
    }

    /**
     * Clears FIRST_LOGIN_AGREEMENT, then opens the welcome guide while FIRST_LOGIN_FLAG is unset
     * or true, else the main screen; this class never changes FIRST_LOGIN_FLAG. Finishing takes
     * the login screen off the back stack.
     */
    private void enterApp() {
        getHelper().putBoolean("FIRST_LOGIN_AGREEMENT", false);
        if (getHelper().getBoolean("FIRST_LOGIN_FLAG", true)) {
            startActivity(new Intent(this, WelcomeGuideActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }


    /**
     * The account is trimmed but the password is sent exactly as typed, so spaces count in it. The
     * loading indicator shown here is dismissed in both callbacks.
     */
    private void doLogin() {
        if (this.validateInput()) {
            final String account = mobileInput.getEdittext().getText().toString().trim();
            final String password = passwordInput.getEdittext().getText().toString();

            showLoading();
            UserManager.getInstance().loginByMobileOrEmail(account, password, new CloudCallback<Boolean>() {
                @Override
                public void onSuccess(int code, Boolean result) {
                    dismissLoading();
                    // 20000 is the success code of the login request
                    if (code == 20000) {
                        // checkPassword returns true for a weak password; the user then stays here
                        // with its dialog, and neither enterApp nor the app-info upload runs.
                        if (!checkPassword(password)) {
                            enterApp();
                            reportAppInfo();
                        }
                    } else {
                        // A success callback with any other code is handled just like onError.
                        showLoginError(code);
                    }
                }

                @Override
                public void onError(int code, Bundle cloudPageData) {
                    dismissLoading();
                    showLoginError(code);
                }

            });
        }
    }

    /**
     * Uploads the user id, app version name, a dogfood flag of "1" or "0", the region's country
     * code and locale, and the stored city code (empty when unset). Nothing is sent when the
     * version name can't be read or is empty, and both response handlers ignore the reply.
     */
    private void reportAppInfo() {
        String appVersion = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            appVersion = info.versionName; // 版本名
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(appVersion)) {
            String isDogfood = RegionHelper.isDogfood ? "1" : "0";
            String cityCode = PreferenceHelper.getInstance().getString("KEY_CITY_CODE", "");
            new BaseApiClient().uploadAppInfo(UserManager.getInstance().getUser().getUserId(), appVersion, isDogfood, RegionHelper.getCountryCode(), RegionHelper.resolveLocale(), cityCode, new ApiResponseHandler() {
                @Override
                public void handleJsonResult(int errorCode, JSONObject response) {
                }

                @Override
                public void handleStringResult(int errorCode, String response) {
                }
            });
        }
    }

    /**
     * Returns true when ValidationUtils rates the password -1: the USER_IS_WEEK_PASSWORD
     * preference is then set and a confirm dialog offers the change-password screen, with cancel
     * doing nothing. Any other rating removes that preference and returns false.
     */
    private boolean checkPassword(String password) {
        boolean isWeekPassword = false;
        if(ValidationUtils.getPasswordStrength(password) == -1) {
            isWeekPassword = true;
            PreferenceHelper.getInstance().putBoolean("USER_IS_WEEK_PASSWORD", true);
            getHelper().showConfirmDialog(R.string.yi_user_password_week_prompt, R.string.cancel, R.string.yi_user_password_to_change, new SimpleDialogCallback() {
                @Override
                public void onConfirm(SimpleDialogFragment dialog) {

                    launchActivity(UserPasswordChangeActivity.class);
                }
                @Override
                public void onCancel(SimpleDialogFragment dialog) {}
            });
        } else {
            isWeekPassword = false;
            PreferenceHelper.getInstance().remove("USER_IS_WEEK_PASSWORD");
        }
        return isWeekPassword;
    }


    /**
     * Codes 20253 and 40110 put an error on the account field, 20261 puts one on the password
     * field and empties it, and every other code, including those from onError, shows a general
     * message.
     */
    private void showLoginError(int code) {
        switch (code) {
            case 20253:
                mobileInput.showError(getString(R.string.yi_user_error_email_not_exist));
                break;
            case 20261:
                passwordInput.showError(getString(R.string.yi_user_error_password));
                passwordInput.getEdittext().setText("");
                break;
            case 40110:
                mobileInput.showError(getString(R.string.yi_user_error_email_not_activated));
                break;
            default:
                getHelper().showMessage(getString(R.string.yi_user_error_unknown));
        }
    }

    /**
     * The trimmed account must pass the phone or the email check, and the password must be
     * non-empty, with no strength check here. Only the first failing field gets an error, and true
     * is returned only when both pass.
     */
    private boolean validateInput() {
        boolean result = false;
        String mobile = mobileInput.getEdittext().getText().toString().trim();
        Boolean isPhone = ValidationUtils.isValidPhone(mobile);
        Boolean isEmail = ValidationUtils.isValidEmail(mobile);
        if (!isPhone&&!isEmail) {
            mobileInput.showError(getString(R.string.yi_user_error_mobile_format));
        } else if (TextUtils.isEmpty(passwordInput.getEdittext().getText().toString())) {
            passwordInput.showError(getString(R.string.yi_user_error_password_input));
        } else {
            result = true;
        }
        return result;
    }

    private final TextWatcher credentialWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Uses the untrimmed text, so an account of only spaces enables the button;
            // validateInput then rejects it on click.
            if (!TextUtils.isEmpty(mobileInput.getEdittext().getText().toString()) && !TextUtils.isEmpty(passwordInput.getEdittext().getText().toString())) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }
    };

    /**
     * Only reports a password-eye statistic tagged for the login screen.
     */
    @Override
    public void onEyeClick() {
        StatisticHelper.sendPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_LOGIN);
    }
}
