/*
 * Asks the server to start an email password reset protected by an image captcha. A captcha is
 * loaded on creation, again on each tap of the image, and after every failed request; each load
 * clears the typed code. The reset button stays enabled only while both fields have text.
 * submitReset checks the email and a four-character code, then sends them with requestResetPwd.
 * Code 20000 opens ResetPasswordActivity2 with the email, and any other result shows an error and
 * fetches a fresh captcha.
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

public class ResetPasswordActivity extends SimpleBarRootActivity implements View.OnClickListener {
    private ImageView codeImage;
    private EdittextLayout emailLayout, codeLayout;
    private Button resetButton;
    private ProgressBar loadingBar;
    /**
     * Shared by both fields; disables the reset button whenever either one is empty.
     */
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(emailLayout.getEdittext().getText().toString()) && !TextUtils.isEmpty(codeLayout.getEdittext().getText().toString())) {
                resetButton.setEnabled(true);
            } else {
                resetButton.setEnabled(false);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and the layout inflation so the views pick up
        // its attributes.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_reset_password);
        setToolbarColor(getResources().getColor(R.color.windowBackground));
        initViews();
    }

    private void initViews() {
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        codeImage = (ImageView) findViewById(R.id.ivCode);

        emailLayout = (EdittextLayout) findViewById(R.id.etEmail);
        emailLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});

        codeLayout = (EdittextLayout) findViewById(R.id.etCode);
        // The four-character limit matches the exact length that validateInputs requires.
        codeLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        codeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });

        resetButton = (Button) findViewById(R.id.btnReset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReset();
            }
        });

        emailLayout.getEdittext().addTextChangedListener(inputWatcher);
        codeLayout.getEdittext().addTextChangedListener(inputWatcher);
        
        resetButton.setEnabled(false);
        // Fetches the first captcha image as soon as the views are ready.
        loadCaptcha();
    }

    private void submitReset() {
        if (!validateInputs())
            return;

        showLoading();

        final String email = emailLayout.getEdittext().getText().toString().trim();
        final String code = codeLayout.getEdittext().getText().toString().trim();

        PlatformApi api = new PlatformApi(null, null);
        api.requestResetPwd(email, code, new ApiResponseHandler() {
            @Override
            public void handleStringResult(int statusCode, String responseString) {
                hideLoading();
                handleResetError(statusCode);
            }

            @Override
            public void handleJsonResult(int statusCode, JSONObject rootResult) {
                hideLoading();
                // A body without "code" gives -1, which goes to the generic toast as "-1" and
                // reloads the captcha.
                int errorCode = rootResult.optInt("code", -1);
                if (errorCode == 20000) {
                    Intent intent = new Intent();
                    // The email is passed under "LOGIN_EMAIL" to ResetPasswordActivity2, and this
                    // screen is finished so Back does not return to it.
                    intent.putExtra("LOGIN_EMAIL", email);
                    intent.setClass(ResetPasswordActivity.this, ResetPasswordActivity2.class);
                    startActivity(intent);
                    finish();
                } else {
                    handleResetError(errorCode);
                }
            }

        });
    }

    /**
     * Shows the spinner, then replaces the image with the decoded response or an error icon when
     * the bytes cannot be decoded or the request fails. Either outcome clears the code field,
     * which disables the reset button until a new code is typed.
     */
    private void loadCaptcha() {
        loadingBar.setVisibility(View.VISIBLE);
        PlatformApi api = new PlatformApi(null, null);
        api.getValidationCode(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                loadingBar.setVisibility(View.INVISIBLE);
                Drawable drawable = DeviceUtil.decodeDrawable(getResources(), responseBody);
                if (drawable != null) {
                    codeImage.setImageDrawable(drawable);
                } else {
                    codeImage.setImageResource(R.drawable.ic_code_error);
                }
                codeLayout.getEdittext().setText("");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                loadingBar.setVisibility(View.INVISIBLE);
                codeImage.setImageResource(R.drawable.ic_code_error);
                codeLayout.getEdittext().setText("");
            }
        });
    }

    private void handleResetError(int statusCode) {
        switch (statusCode) {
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
            // Unknown codes are shown with the number appended, for example the message followed
            // by -1 when the response had no code.
            getHelper().showToast(getString(R.string.yi_user_error_unknown) + statusCode);
            break;
        }

        // Reload the captcha after every failed attempt
        loadCaptcha();
    }

    /**
     * Returns the message to show, or null when the email is acceptable. An empty email is
     * reported before a malformed one.
     */
    private String validateEmail(final String email) {
        if (TextUtils.isEmpty(email)) {
            return getString(R.string.yi_user_error_email_input);
        } else if (!ValidationUtils.isValidEmail(email)) {
            return getString(R.string.yi_user_error_email_format);
        } else {
            return null;
        }
    }

    /**
     * An email error takes precedence over a code error. The code is trimmed and must then be
     * exactly four characters long.
     */
    private boolean validateInputs() {
        final String email = emailLayout.getEdittext().getText().toString().trim();
        final String code = codeLayout.getEdittext().getText().toString().trim();

        String err = validateEmail(email);
        if (err != null) {
            emailLayout.showError(err);
            return false;
        }

        if (code.length() != 4) {
            codeLayout.showError(getString(R.string.yi_user_error_code));
            return false;
        }

        return true;
    }

}
