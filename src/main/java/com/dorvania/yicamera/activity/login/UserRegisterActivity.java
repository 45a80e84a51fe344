/*
 * Registers an account from email, nickname, password plus confirmation, and a 4-character captcha
 * fetched as an image. The sign-up button is enabled only while all five fields are non-empty and
 * the agreement view is selected. A tap validates locally, then calls
 * PlatformApi.registerByAccount. On success it opens VerificationEmailActivity with the email,
 * nickname and password and finishes; on failure it shows an error and fetches a new captcha.
 * register stores the user values in fields for startVerificationEmail to read. The time from
 * onCreate to onDestroy is reported to StatisticHelper.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserRegisterActivity extends SimpleBarRootActivity implements EdittextLayout.EyeClickListener {
    private EdittextLayout emailLayout;
    private EdittextLayout nicknameLayout;
    private EdittextLayout passwordLayout;
    private EdittextLayout confirmPasswordLayout;
    private EdittextLayout codeLayout;
    private ImageView codeImageView;
    private ProgressBar progressBar;
    private TextView signupButton;
    private TextView hintView;
    private TextView agreementView;
    /**
     * Attached to all five fields. It enables sign-up only when none of them is empty and the
     * agreement view is still selected.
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
            if (!isInputEmpty() && agreementView.isSelected()) {
                signupButton.setEnabled(true);
            } else {
                signupButton.setEnabled(false);
            }
        }
    };
    /**
     * These three are set in register just before the request, so that startVerificationEmail can
     * forward them once the response arrives.
     */
    private String userEmail;
    private String userNickname;
    private String userPassword;

    /**
     * Set in onCreate; onDestroy measures the time spent on this screen from it.
     */
    private Date startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_user_register);
        setToolbarColor(getResources().getColor(R.color.white));

        hintView = (TextView)findView(R.id.tv_hint);
        emailLayout = (EdittextLayout) findViewById(R.id.etEmail);
        emailLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});
        nicknameLayout = (EdittextLayout) findViewById(R.id.tvNickname);
        nicknameLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.nickname_max_length))});
        passwordLayout = (EdittextLayout) findViewById(R.id.etPassword);
        confirmPasswordLayout = (EdittextLayout) findView(R.id.etConfirmPassword);
        passwordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        confirmPasswordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        codeLayout = (EdittextLayout) findViewById(R.id.etCode);
        // Caps the captcha field at 4 characters, matching the exact-length check in
        // validateInput.
        codeLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        codeImageView = (ImageView) findViewById(R.id.ivCode);
        progressBar = (ProgressBar) findViewById(R.id.pbLoading);
        passwordLayout.setOnPasswordEyeClickListener(this);
        confirmPasswordLayout.setOnPasswordEyeClickListener(this);

        signupButton = (TextView) findViewById(R.id.btnSignup);
        // Starts disabled. Because the agreement view starts selected, the watcher enables the
        // button once all fields are filled.
        signupButton.setEnabled(false);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        codeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadCaptcha();
            }
        });

        agreementView = (TextView) findViewById(R.id.tvAgreement);
        // The selected state of this view acts as the agreement checkbox, and it starts checked.
        agreementView.setSelected(true);
        // LinkMovementMethod makes link spans in the agreement text clickable, while a tap
        // elsewhere on the view toggles the selection.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This holds the state before the toggle. If it was selected, the view becomes
                // unselected and the button is disabled; if it was unselected, the button is
                // enabled. With any field empty the button is left alone, and the watcher already
                // keeps it disabled then.
                boolean selected = agreementView.isSelected();
                agreementView.setSelected(!selected);
                if (!isInputEmpty()) {
                    signupButton.setEnabled(selected ? false : true);
                }
            }
        });

        emailLayout.getEdittext().addTextChangedListener(textWatcher);
        passwordLayout.getEdittext().addTextChangedListener(textWatcher);
        confirmPasswordLayout.getEdittext().addTextChangedListener(textWatcher);
        nicknameLayout.getEdittext().addTextChangedListener(textWatcher);
        codeLayout.getEdittext().addTextChangedListener(textWatcher);

        // Taken after the views are set up and just before the first captcha request, so the
        // elapsed time covers the whole visit.
        startTime = new Date();

        // The first captcha fetch. Tapping the image or any registration error fetches another.
        loadCaptcha();
    }

    /**
     * Text is not trimmed here, so whitespace counts as input when the button state is decided.
     */
    private boolean isInputEmpty() {
        return TextUtils.isEmpty(emailLayout.getEdittext().getText().toString()) || TextUtils.isEmpty(nicknameLayout.getEdittext().getText().toString())
                || TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString()) || TextUtils.isEmpty(confirmPasswordLayout.getEdittext().getText().toString())
                || TextUtils.isEmpty(codeLayout.getEdittext().getText().toString());
    }

    private void loadCaptcha() {
        progressBar.setVisibility(View.VISIBLE);
        // The response body is image bytes that DeviceUtil turns into a Drawable. A null result
        // shows the error icon instead.
        new PlatformApi(null, null).getValidationCode(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.setVisibility(View.INVISIBLE);
                Drawable drawable = DeviceUtil.decodeDrawable(getResources(), responseBody);
                if (drawable != null) {
                    codeImageView.setImageDrawable(drawable);
                } else {
                    codeImageView.setImageResource(R.drawable.ic_code_error);
                }
                // The old answer is cleared because it belonged to the previous image. Clearing
                // fires the watcher, which disables sign-up until a new code is typed.
                codeLayout.getEdittext().setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.INVISIBLE);
                codeImageView.setImageResource(R.drawable.ic_code_error);
                // The same reset as on success, so a failed fetch also leaves the code field empty
                // and sign-up disabled.
                codeLayout.getEdittext().setText("");
            }
        });
    }

    private void register() {
        if (validateInput()) {
            showProgress();
            userEmail = emailLayout.getEdittext().getText().toString().trim();
            userNickname = nicknameLayout.getEdittext().getText().toString();
            userPassword = passwordLayout.getEdittext().getText().toString();
            String code = codeLayout.getEdittext().getText().toString().trim();

            // The locale from RegionHelper is sent along with the registration request.
            String language = RegionHelper.resolveLocale();
            new PlatformApi(null, null).registerByAccount(userNickname, userEmail, userPassword, language, code, new ApiResponseHandler() {
                @Override
                public void handleJsonResult(int statusCode, JSONObject response) {
                    hideProgress();
                    // A missing "code" field reads as -1. That matches no case, so the generic
                    // error is shown.
                    int retCode = response.optInt("code", -1);
                    if (retCode == 20000) {
                        startVerificationEmail();
                    } else {
                        showRegisterError(retCode);
                    }
                }

                @Override
                public void handleStringResult(int statusCode, String response) {
                    hideProgress();
                    // A non-JSON reply is reported by its HTTP status through the same error
                    // mapping.
                    showRegisterError(statusCode);
                }
            });
        }
    }

    private void startVerificationEmail() {
        Intent intent = new Intent(this, VerificationEmailActivity.class);
        intent.putExtra("USER_EMAIL", userEmail);
        intent.putExtra("USER_NICKNAME", userNickname);
        intent.putExtra("USER_PASSWORD", userPassword);
        startActivity(intent);
        // Finishing removes the form, so back from the verification screen does not return to it.
        finish();
    }

    private void showRegisterError(int errorCode) {
        switch (errorCode) {
            case 20254:
                emailLayout.showError(getString(R.string.yi_user_error_email_registered));
                break;
            case 40120:
                codeLayout.showError(getString(R.string.yi_user_error_code));
                break;
            default:
                getPromptHelper().showMessage(getString(R.string.yi_user_error_unknown));
                break;
        }
        // Every error, known or not, fetches a fresh captcha, which also empties the code field.
        loadCaptcha();
    }

    /**
     * Checks run in order: email, trimmed nickname, password strength, password match, then
     * captcha length. Only the first failure is shown. A weak password also sends an analytics
     * event and recolors the hint view.
     */
    private boolean validateInput() {
        boolean validate = false;

        if (!ValidationUtils.isValidEmail(emailLayout.getEdittext().getText().toString().trim())) {
            emailLayout.showError(getString(R.string.yi_user_error_email_format));
        } else if (TextUtils.isEmpty(nicknameLayout.getEdittext().getText().toString().trim())) {
            nicknameLayout.showError(getString(R.string.yi_user_error_nickname_input));
        } else {
            String password = passwordLayout.getEdittext().getText().toString();
            String confirmPassword = confirmPasswordLayout.getEdittext().getText().toString();
            if (!ValidationUtils.isStrongPassword(password)) {
                passwordLayout.showError(getString(R.string.yi_user_error_password_format));
                StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);
                hintView.setBackgroundResource(R.drawable.shape_radius5_color_orange);
                hintView.setTextColor(Color.argb(255, 255, 121, 109));
            } else if (!password.equals(confirmPassword)) {
                confirmPasswordLayout.showError(getString(R.string.yi_user_error_password_not_match));
            } else if (codeLayout.getEdittext().getText().toString().trim().length() != 4) {
                codeLayout.showError(getString(R.string.yi_user_error_code_input));
            } else {
                validate = true;
            }
        }

        return validate;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Elapsed milliseconds since onCreate. It is sent whether the screen closed after a
        // successful registration or was left early.
        long costTime = new Date().getTime() - startTime.getTime();
        StatisticHelper.sendSyvolinRegisterTime(getApplication(), costTime);
        startTime = null;
    }

    @Override
    public void onEyeClick() {
        StatisticHelper.sendPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_REGISTER);
    }
}
