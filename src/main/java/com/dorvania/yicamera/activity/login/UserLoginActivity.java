/*
 * Signs a user in with email and password. The login button is enabled only while both fields have
 * text; a tap checks the input locally, then calls UserManager.loginYiAccount. The callback either
 * finishes with RESULT_OK or maps the returned code to an error under a field or a general
 * message. The sign-up and forgot-password links, back navigation and the password eye each send a
 * StatisticHelper event. The email field is prefilled with the last stored account.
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
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.log.AntsLog;

public class UserLoginActivity extends SimpleBarRootActivity implements View.OnClickListener, EdittextLayout.EyeClickListener {
    private static final String TAG2 = UserLoginActivity.class.getSimpleName();

    private EdittextLayout emailLayout;
    private EdittextLayout passwordLayout;
    private TextView signupView;
    private TextView forgotPasswordView;
    private Button loginButton;
    /**
     * One watcher is shared by both fields and re-checks both on every edit. It does not trim, so
     * a whitespace-only email still enables the button; validateInput then rejects it with its
     * trimmed check.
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
            if (!TextUtils.isEmpty(emailLayout.getEdittext().getText().toString())
                    && !TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is applied when the window is created.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_user_login);
        setToolbarColor(getResources().getColor(R.color.windowBackground));
        emailLayout = (EdittextLayout) findViewById(R.id.etEmail);
        // setFilters replaces any filters the field already had, leaving only the length cap from
        // resources.
        emailLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});
        passwordLayout = (EdittextLayout) findViewById(R.id.etPassword);
        passwordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        signupView = (TextView) findViewById(R.id.tvSignup);
        forgotPasswordView = (TextView) findViewById(R.id.tvForgotPassword);
        loginButton = (Button) findViewById(R.id.btnSignin);

        // Eye toggles on the password field call back into onEyeClick, which only sends an
        // analytics event.
        passwordLayout.setOnPasswordEyeClickListener(this);
        signupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(UserRegisterActivity.class);
                StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.REGISTER);
            }
        });
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchActivity(ResetPasswordActivity.class);
                StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.FORGOT_PASSWORD);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        EditText editText = emailLayout.getEdittext();
        editText.addTextChangedListener(textWatcher);
        passwordLayout.getEdittext().addTextChangedListener(textWatcher);
        // Disabled before the prefill. setText on the next line fires the watcher, which enables
        // the button only if the password is also non-empty, so on launch it stays disabled.
        loginButton.setEnabled(false);
        editText.setText(PreferenceHelper.getInstance().getString("LAST_USER_ACCOUNT"));
        // Moves the cursor after the prefilled account so typing continues at the end.
        editText.setSelection(editText.getText().length());
    }

    @Override
    public void onNavigationIconClick(View view) {
        super.onNavigationIconClick(view);

        StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.SYVOLIN_LOGIN_BACK);
    }

    private void login() {
        if (validateInput()) {
            // The email is trimmed and the password is not, so spaces in a password are sent as
            // typed.
            String email = emailLayout.getEdittext().getText().toString().trim();
            String password = passwordLayout.getEdittext().getText().toString();
            // The progress shown here is hidden in both callbacks before any other handling.
            showProgress();
            UserManager.getInstance().loginYiAccount(email, password, new CloudCallback<Boolean>() {
                @Override
                public void onSuccess(int code, Boolean result) {
                    hideProgress();
                    // onSuccess can still carry a non-success code. Only 20000 finishes with
                    // RESULT_OK; any other value goes to showLoginError.
                    if (code == 20000) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        showLoginError(code);
                    }
                }

                @Override
                public void onError(int httpCode, Bundle errorBundle) {
                    hideProgress();
                    // The HTTP status goes through the same switch as the service codes. Unless it
                    // equals one of the listed cases, it takes the default branch.
                    showLoginError(httpCode);
                }
            });
        }
    }

    /**
     * Three service codes set an error on the email or password field; every other code shows the
     * generic prompt. The code is logged in all cases.
     */
    private void showLoginError(int errorCode) {
        switch (errorCode) {
            case 40110:
                emailLayout.showError(getString(R.string.yi_user_error_email_not_activated));
                break;
            case 20253:
                emailLayout.showError(getString(R.string.yi_user_error_email_not_exist));
                break;
            case 20261:
                passwordLayout.showError(getString(R.string.yi_user_error_password));
                break;
            default:
                getPromptHelper().showMessage(getString(R.string.yi_user_error_unknown));
                break;
        }
        AntsLog.d(TAG2, "Error code: " + errorCode);
    }

    /**
     * Checks run in order, and only the first failure is shown: an invalid trimmed email first,
     * then an empty password. Password strength is not checked here.
     */
    private boolean validateInput() {
        boolean validate = false;

        if (!ValidationUtils.isValidEmail(emailLayout.getEdittext().getText().toString().trim())) {
            emailLayout.showError(getString(R.string.yi_user_error_email_format));
        } else if (TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())) {
            passwordLayout.showError(getString(R.string.yi_user_error_password_input));
        } else {
            validate = true;
        }

        return validate;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Sends the same back event as the toolbar navigation icon, after the default back
        // handling.
        StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.SYVOLIN_LOGIN_BACK);
    }

    @Override
    public void onEyeClick() {
        StatisticHelper.sendPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_LOGIN);
    }
}
