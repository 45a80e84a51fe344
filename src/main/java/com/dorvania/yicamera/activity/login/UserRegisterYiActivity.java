/*
 * Registers a new account with a mobile number, SMS code and password, then logs in with the same
 * phone and password and returns RESULT_OK. One text watcher on all four fields, together with the
 * agreement toggle, decides when the sign-up button is enabled. The send-code button opens a
 * verification dialog, and confirming that dialog starts a one-second countdown on a Timer.
 * countdownHandler handles both the countdown start and the delayed auto-login after a successful
 * register response, so both run on the main thread. The time from onCreate to onDestroy is
 * reported as a statistic.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.AccountManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.dialog.VerificationDialogCallback;
import com.dorvania.yicamera.fragment.VerificationDialogFragment;
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.log.AntsLog;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class UserRegisterYiActivity extends SimpleBarRootActivity implements EdittextLayout.EyeClickListener {
    private static final String TAG = "UserRegisterYiActivity";

    /**
     * Message codes for countdownHandler. MSG_START_COUNTDOWN is sent when the verification dialog
     * is confirmed, and MSG_AUTO_LOGIN is posted one second after registration succeeds.
     */
    private static final int MSG_START_COUNTDOWN = 2000;
    private static final int MSG_AUTO_LOGIN = 2001;
    private EdittextLayout phoneInput;
    private EdittextLayout passwordInput;
    private EdittextLayout confirmPasswordInput;
    private EdittextLayout smsCodeInput;
    private Button signUpButton;
    private TextView agreementText;
    private Timer countdownTimer;
    private TimerTask countdownTask;
    /**
     * Seconds left before a code can be sent again. The value 60 means no countdown is running;
     * afterTextChanged checks for it before enabling the send-code button, and the timer puts it
     * back to 60 when it runs out.
     */
    private int countdownSeconds = 60;
    private TextView sendCodeButton;
    private ProgressBar loadingBar;
    /**
     * Set in onCreate and read in onDestroy to measure how long the screen stayed open.
     */
    private Date startTime;

    /**
     * True when the phone, password or confirmation field is blank. The SMS code is not part of
     * this check, so an empty code is caught only by validateInput.
     */
    private boolean isInputEmpty() {
        return TextUtils.isEmpty(phoneInput.getEdittext().getText().toString())
                || TextUtils.isEmpty(passwordInput.getEdittext().getText().toString())
                || TextUtils.isEmpty(confirmPasswordInput.getEdittext().getText().toString());
    }

    /**
     * Maps a login status to an error under the phone field for the two codes it knows, and to a
     * generic toast for every other status, including -1 or 0.
     */
    private void showLoginError(int i) {
        switch (i) {
            case 20254:
                phoneInput.showError(getString(R.string.yi_user_error_email_registered));
                break;
            case 40120:
                phoneInput.showError(getString(R.string.yi_user_error_code));
                break;
            default:
                getHelper().showToast(getString(R.string.yi_user_error_unknown));
                break;
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so at most one error
     * shows at a time: phone format, non-empty SMS code, password format, password strength, then
     * confirmation match. Only the format failure also sends a statistic event.
     */
    private boolean validateInput() {
        String str = phoneInput.getEdittext().getText().toString();
        // The phone is validated after trimming, and registerByMobile and submitAndFinish also
        // send the trimmed value.
        if (!Boolean.valueOf(ValidationUtils.isValidPhone(str.trim())).booleanValue()) {
            phoneInput.showError(getString(R.string.yi_user_error_mobile_format));
            return false;
        }

        if (TextUtils.isEmpty(smsCodeInput.getEdittext().getText().toString().trim())) {
            smsCodeInput.showError(getString(R.string.yi_user_error_sms_validation_code));
            return false;
        }

        String str2 = passwordInput.getEdittext().getText().toString();
        // The format check runs first. A password that passes the format check but gets -1 from
        // getPasswordStrength is still rejected as weak.
        if (Boolean.valueOf(ValidationUtils.isStrongPassword(str2)).booleanValue()) {
            if (ValidationUtils.getPasswordStrength(str2) == -1) {
                passwordInput.showError(getString(R.string.yi_user_password_weak));
                return false;
            } else if (!str2.equals(confirmPasswordInput.getEdittext().getText().toString())) {
                confirmPasswordInput.showError(getString(R.string.yi_user_error_password_not_match));
                return false;
            } else {
                return true;
            }
        } else {
            passwordInput.showError(getString(R.string.yi_user_error_password_format));
            StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.INCORRECT_PASSWORD_FORMAT);
            return false;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is applied before super.onCreate so that the window is created with it.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(bundle);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_user_register_yi);
        setToolbarColor(getResources().getColor(R.color.white));
        phoneInput = (EdittextLayout) findViewById(R.id.etPhoneNum);
        // Limits the phone field to 11 characters, which is the exact length afterTextChanged
        // requires before it enables the send-code button.
        phoneInput.getEdittext().setFilters(new InputFilter[]{new LengthFilter(11)});
        passwordInput = (EdittextLayout) findViewById(R.id.etPassword);
        confirmPasswordInput = (EdittextLayout) findView(R.id.etConfirmPassword);
        passwordInput.getEdittext().setFilters(new InputFilter[]{new LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        confirmPasswordInput.getEdittext().setFilters(new InputFilter[]{new LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        loadingBar = (ProgressBar) findViewById(R.id.pbLoading);
        passwordInput.setOnPasswordEyeClickListener(this);
        confirmPasswordInput.setOnPasswordEyeClickListener(this);
        // Both password fields start with their text visible, and their eye icons start selected
        // to match.
        passwordInput.getEdittext().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        confirmPasswordInput.getEdittext().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordInput.getRightIcon().setSelected(true);
        confirmPasswordInput.getRightIcon().setSelected(true);
        smsCodeInput = (EdittextLayout) findViewById(R.id.etSmsCode);
        smsCodeInput.getEdittext().setFilters(new InputFilter[]{new LengthFilter(6)});
        signUpButton = (Button) findViewById(R.id.btnSignup);
        // Sign-up starts disabled. inputWatcher and the agreement click enable it once the
        // required fields are filled and the agreement is selected.
        signUpButton.setEnabled(false);
        signUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                registerByMobile();
            }
        });
        agreementText = (TextView) findViewById(R.id.tvAgreement);
        // The selected state acts as the agreement checkbox and starts selected. The link movement
        // method lets any links in the agreement text be clicked.
        agreementText.setSelected(true);
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // agreed holds the state before the toggle, so the button becomes enabled when the
                // agreement turns selected and disabled when it turns unselected. If a required
                // field is empty, the button state is left unchanged.
                boolean agreed = agreementText.isSelected();
                agreementText.setSelected(!agreed);
                if (!isInputEmpty()) {
                    signUpButton.setEnabled(agreed ? false : true);
                }
            }
        });
        // A single watcher serves all four fields because it reads every field again on each
        // change.
        phoneInput.getEdittext().addTextChangedListener(inputWatcher);
        smsCodeInput.getEdittext().addTextChangedListener(inputWatcher);
        passwordInput.getEdittext().addTextChangedListener(inputWatcher);
        confirmPasswordInput.getEdittext().addTextChangedListener(inputWatcher);
        startTime = new Date();
        sendCodeButton = (TextView) findViewById(R.id.tvSendVerifyCode);
        sendCodeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The untrimmed text is validated here and is also passed as the dialog's fragment
                // tag.
                String mobile = phoneInput.getEdittext().getText().toString();
                boolean isValidMobile = ValidationUtils.isValidPhone(mobile);
                AntsLog.d(TAG, "tvVerifyCode onClick");
                if (isValidMobile) {
                    VerificationDialogFragment.newInstance().setListener(new VerificationDialogCallback() {

                        @Override
                        public void onDismiss(VerificationDialogFragment fragment) {
                            AntsLog.d(TAG, "onDialogVerifyCodeClick");
                        }

                        @Override
                        public void onConfirm(VerificationDialogFragment fragment, String verifyCode) {
                            AntsLog.d(TAG, "onDialogOkBtnClick code=" + verifyCode);
                            // Only confirming the dialog starts the countdown. The code entered in
                            // the dialog is only logged here.
                            countdownHandler.sendEmptyMessage(MSG_START_COUNTDOWN);
                        }

                        @Override
                        public void onCancel(VerificationDialogFragment fragment) {
                            AntsLog.d(TAG, "onDialogCloseBtnClick");
                        }

                        @Override
                        public void onResend(VerificationDialogFragment fragment) {
                            AntsLog.d(TAG, "onDialogVerifyCodeInputClick");
                        }
                    }).show(getSupportFragmentManager(), mobile);

                } else {
                    phoneInput.showError(getString(R.string.yi_user_error_mobile_format));
                }
            }
        });
        // The send-code button starts disabled and grey until the watcher sees an 11-character
        // phone number.
        sendCodeButton.setClickable(false);
        sendCodeButton.setEnabled(false);
        sendCodeButton.setTextColor(getResources().getColor(R.color.color_A5A5A5));
    }

    /**
     * Created as a field initializer with no Looper argument, so it binds to the thread that
     * creates the activity. Messages sent from the dialog callback and the API callback run there.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_COUNTDOWN:
                    // A new Timer and task are created each time a countdown starts, and the tick
                    // that ends the countdown sets the Timer to null.
                    countdownTimer = new Timer();
                    countdownTask = new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Ticks run on the Timer thread, so each UI update is posted
                                    // with runOnUiThread. Example: the first tick fires at once,
                                    // shows "60s", and leaves 59. The tick that shows "1s" leaves
                                    // 0. The next tick, about 60 seconds after the start, cancels
                                    // the timer, resets the count to 60 and re-enables the button.
                                    if (countdownSeconds < 1) {
                                        countdownTimer.cancel();
                                        countdownTimer.purge();
                                        countdownTimer = null;
                                        countdownSeconds = 60;

                                        sendCodeButton.setText(getString(R.string.yi_user_send_code));
                                        sendCodeButton.setClickable(true);
                                        sendCodeButton.setEnabled(true);
                                        sendCodeButton.setTextColor(getResources().getColor(R.color.color_61ADFD));
                                    } else {
                                        sendCodeButton.setText(countdownSeconds + "s" + getString(R.string.yi_user_after_resend));
                                        sendCodeButton.setClickable(false);
                                        sendCodeButton.setEnabled(false);
                                        sendCodeButton.setTextColor(getResources().getColor(R.color.color_A5A5A5));
                                        countdownSeconds--;
                                    }
                                }
                            });
                        }
                    };
                    // A delay of 0 with a period of 1000 ms makes the first label appear
                    // immediately and then update once per second.
                    countdownTimer.schedule(countdownTask, 0, 1000);
                    break;
                case MSG_AUTO_LOGIN:
                    // Auto-login goes through submitAndFinish, which validates the form again
                    // before logging in.
                    submitAndFinish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Needs the three required fields filled and the agreement selected; the SMS code
            // plays no part here.
            if (!isInputEmpty() && agreementText.isSelected()) {
                signUpButton.setEnabled(true);
            } else {
                signUpButton.setEnabled(false);
            }
            // Requiring countdownSeconds == 60 keeps the button disabled while a countdown runs,
            // even if the phone number is edited to 11 characters.
            if (phoneInput.getEdittext().getText().toString().trim().length() == 11 && countdownSeconds == 60) {
                sendCodeButton.setClickable(true);
                sendCodeButton.setEnabled(true);
                sendCodeButton.setTextColor(getResources().getColor(R.color.color_61ADFD));
            } else {
                sendCodeButton.setClickable(false);
                sendCodeButton.setEnabled(false);
                sendCodeButton.setTextColor(getResources().getColor(R.color.color_A5A5A5));
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Elapsed milliseconds since onCreate; for example, closing the screen 45 seconds after
        // creation reports 45000.
        long registerTimeInMills = new Date().getTime() - startTime.getTime();
        StatisticHelper.sendSyvolinRegisterTime(getApplication(), registerTimeInMills);
        startTime = null;
    }

    @Override
    public void onEyeClick() {
        // Only reports the eye click as a statistic; this method does not change password
        // visibility.
        StatisticHelper.sendPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_REGISTER);

    }

    /**
     * If validation fails, it returns before any loading indicator is shown, and the request is
     * not sent.
     */
    public void registerByMobile() {
        boolean isValid = validateInput();
        if (!isValid) return;

        showLoading();
        String mobile = phoneInput.getEdittext().getText().toString().trim();
        String smsCode = smsCodeInput.getEdittext().getText().toString().trim();
        String password = passwordInput.getEdittext().getText().toString();
        String region = RegionHelper.resolveLocale();
        // The client is created with a null token and secret.
        PlatformApi client = new PlatformApi(null, null);
        client.registerByMobile(mobile, smsCode, password, region, new ApiResponseHandler() {

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d(TAG, "doUserRegisterByMoblie onYiFailure response=" + response);
                hideLoading();
                getHelper().showToast(getString(R.string.yi_user_error_unknown));
            }

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                hideLoading();
                AntsLog.d(TAG, "doUserRegisterByMoblie onYiSuccess response=" + response);
                // A response without "code" reads as -1 and falls through to the generic toast.
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    getHelper().showToast(getString(R.string.yi_user_register_ok));
                    // On 20000, the handler calls submitAndFinish one second later to log in with
                    // the same phone and password.
                    countdownHandler.sendEmptyMessageDelayed(MSG_AUTO_LOGIN, 1 * 1000);
                } else if (code == 20254) {
                    phoneInput.showError(getString(R.string.yi_user_error_mobile_registered));
                } else if (code == 40120) {
                    smsCodeInput.showError(getString(R.string.yi_user_error_mobile_code));
                } else {
                    getHelper().showToast(getString(R.string.yi_user_error_unknown));
                }
            }
        });

    }

    /**
     * If the fields no longer pass validateInput, nothing happens and no loading is shown. Status
     * 20000 from onSuccess sets RESULT_OK and finishes the activity. Any other status from
     * onSuccess, and every status from onError, goes to showLoginError.
     */
    private void submitAndFinish() {
        String account;
        String password;
        if (validateInput()) {
            account = phoneInput.getEdittext().getText().toString().trim();
            password = passwordInput.getEdittext().getText().toString();
            showLoading();
            AccountManager.getInstance().loginByMobileOrEmail(account, password, new CloudCallback<Boolean>() {
                @Override
                public void onSuccess(int status, Boolean result) {
                    hideLoading();
                    if (status == 20000) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else
                        showLoginError(status);
                }

                @Override
                public void onError(int status, Bundle errorData) {
                    hideLoading();
                    showLoginError(status);
                }
            });
        }
    }
}
