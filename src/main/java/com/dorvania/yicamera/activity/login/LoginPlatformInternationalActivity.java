/*
 * Runs the region-aware sign-in screen, from entering an account and password to opening the app.
 * onCreate may first show an account-deleted notice. initViews then sets the region label, and
 * onResume refills the account field with the value remembered for the current region. A sign-in
 * tap runs validateInput and then a UserManager login whose callback either maps the error code to
 * a field message or calls navigateAfterLogin. navigateAfterLogin remembers the account, stores
 * agreement versions, opens the next screen and finishes this one. The China region accepts a
 * phone or an email, uses a different login call and adds a weak-password check.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.user.UserPasswordChangeActivity;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.ValidationUtils;
import com.dorvania.yicamera.view.EdittextLayout;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class LoginPlatformInternationalActivity extends SimpleBarRootActivity implements View.OnClickListener, EdittextLayout.EyeClickListener {
    private TextView countryText, forgotPasswordView, signUpView, signInButton;
    private EdittextLayout emailLayout, passwordLayout;
    private String[] countryNames;
    /**
     * Shared by both input fields, so an edit to either one re-evaluates whether the sign-in
     * button is enabled.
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
            // TextUtils.isEmpty only checks length, so whitespace-only input still enables the
            // button; validateInput trims the account and rejects it later.
            if (!TextUtils.isEmpty(emailLayout.getEdittext().getText().toString()) && !TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())) {
                signInButton.setEnabled(true);
            } else {
                signInButton.setEnabled(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_platform_international);
        setToolbarVisible(true);
        // Runs before initViews and onResume, so the remembered account it clears for the current
        // region is already empty when onResume refills the field.
        showAccountDeletedDialog();
        initViews();
    }

    private void initViews() {
        countryText = (TextView) findView(R.id.showCountryText);
        forgotPasswordView = (TextView) findView(R.id.tvForgotPassword);
        signUpView = (TextView) findView(R.id.tvSignUp);
        signInButton = (TextView) findView(R.id.btnSignIn);

        emailLayout = (EdittextLayout) findView(R.id.etEmail);
        passwordLayout = (EdittextLayout) findView(R.id.etPassword);

        // When the area-picker extra is absent, the label follows the current region through
        // getCountryIndex; otherwise the label shows the passed name and the region is switched to
        // match it.
        String areaName = getIntent().getStringExtra("LoginAreaKey");
        countryNames = getResources().getStringArray(R.array.login_country_name);
        if (TextUtils.isEmpty(areaName)) {
            countryText.setText(countryNames[getCountryIndex()]);
        } else {
            countryText.setText(areaName);
            // Linear search for the position of the name in login_country_name. If no entry
            // matches, countryIndex ends equal to the array length, which getCountryCode's default
            // turns into "CHN". The array order must match the indices used by getCountryIndex and
            // getCountryCode: a name found at position 2 yields "ISR".
            int countryIndex = 0;
            for (String countryName : countryNames) {
                if (countryName.equals(areaName)) {
                    break;
                } else {
                    countryIndex += 1;
                }
            }
            String countryCode = getCountryCode(countryIndex);
            RegionHelper.setCountry(countryCode);
        }
        // Starts disabled; only inputWatcher turns it on once both fields have text.
        signInButton.setEnabled(false);
        setupListeners();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Recomputes the label from the current region only; the new intent's "LoginAreaKey" extra
        // is not read here.
        countryText.setText(countryNames[getCountryIndex()]);
    }

    private void setupListeners() {
        // setFilters replaces any filters the layout already had, so these length limits are the
        // only input filters on the two fields.
        emailLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.email_max_length))});
        passwordLayout.getEdittext().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.password_max_length))});
        passwordLayout.setOnPasswordEyeClickListener(this);
        signUpView.setOnClickListener(this);
        forgotPasswordView.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        findView(R.id.countryLayout).setOnClickListener(this);
        emailLayout.getEdittext().addTextChangedListener(inputWatcher);
        passwordLayout.getEdittext().addTextChangedListener(inputWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageView emailIcon = emailLayout.getLeftIcon();
        // Email-only icon and hint outside China; in China the field also accepts a phone number,
        // matching validateInput.
        emailIcon.setImageResource(RegionHelper.isChina() ? R.drawable.ic_nickname : R.drawable.ic_email);
        emailLayout.getEdittext().setHint(RegionHelper.isChina() ? R.string.yi_user_phone_num_email_hint : R.string.yi_user_email_hint);
        // Prefills the account saved under the current country code by navigateAfterLogin. Because
        // this runs on every resume, the field follows a region change made on the area-picker
        // screen.
        emailLayout.getEdittext().setText(PreferenceHelper.getInstance().getString(RegionHelper.getCountry()));
        emailLayout.getEdittext().setSelection(emailLayout.getEdittext().getText().length());
        // Clearing the password on every resume also fires inputWatcher, which leaves the sign-in
        // button disabled.
        passwordLayout.getEdittext().setText("");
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
            case R.id.countryLayout:
                navigateTo(LoginAreaSelectActivity.class);
                break;
            case R.id.tvForgotPassword:
                // China users reset by SMS. The forgot-password statistic event is sent only on
                // the non-China path.
                if (RegionHelper.isChina()) {
                    navigateTo(ResetPasswordSmsActivity.class);
                } else {
                    navigateTo(ResetPasswordActivity.class);
                    StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.FORGOT_PASSWORD);
                }
                break;
            case R.id.tvSignUp:
                Class signUpActivityClass = RegionHelper.isChina() ? UserRegisterYiActivity.class : UserRegisterActivity.class;
                // Request code 5002 is the one onActivityResult checks before entering the app.
                startActivityForResult(new Intent(this, signUpActivityClass), 5002);
                StatisticHelper.sendInternationalLogin(getApplication(), StatisticHelper.InternationalLoginEvent.REGISTER);
                break;
            case R.id.btnSignIn:
                login();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The China sign-up screen logs the new user in and answers RESULT_OK: the app is entered.
        if (requestCode == 5002 && resultCode == RESULT_OK) {
            navigateAfterLogin();
        }
    }

    /**
     * Stores the bundled agreement and policy version numbers under region-specific keys. Only the
     * first matching region branch runs, and Korea, Japan and China store nothing.
     */
    private void saveAgreementVersions() {
        if (RegionHelper.isEu()) {
            int AGREEMENT_EU_VERSION_NUM = getResources().getInteger(R.integer.agreement_eu_version_num);
            int POLICY_EU_VERSION_NUM = getResources().getInteger(R.integer.policy_eu_version_num);
            getHelper().putInt("AGREEMENT_EU_VERSION_NUM", AGREEMENT_EU_VERSION_NUM);
            getHelper().putInt("POLICY_EU_VERSION_NUM", POLICY_EU_VERSION_NUM);
        } else if (RegionHelper.isIsrael()) {
            int AGREEMENT_ISR_VERSION_NUM = getResources().getInteger(R.integer.agreement_isr_version_num);
            int POLICY_ISR_VERSION_NUM = getResources().getInteger(R.integer.policy_isr_version_num);
            getHelper().putInt("AGREEMENT_ISR_VERSION_NUM", AGREEMENT_ISR_VERSION_NUM);
            getHelper().putInt("POLICY_ISR_VERSION_NUM", POLICY_ISR_VERSION_NUM);
        } else if (RegionHelper.isUsa()) {
            int AGREEMENT_USA_VERSION_NUM = getResources().getInteger(R.integer.agreement_usa_version_num);
            int POLICY_USA_VERSION_NUM = getResources().getInteger(R.integer.policy_usa_version_num);
            getHelper().putInt("AGREEMENT_USA_VERSION_NUM", AGREEMENT_USA_VERSION_NUM);
            getHelper().putInt("POLICY_USA_VERSION_NUM", POLICY_USA_VERSION_NUM);
        } else if (RegionHelper.isSoutheastAsia()) {
            int AGREEMENT_SEA_VERSION_NUM = getResources().getInteger(R.integer.agreement_sea_version_num);
            int POLICY_SEA_VERSION_NUM = getResources().getInteger(R.integer.policy_sea_version_num);
            getHelper().putInt("AGREEMENT_SEA_VERSION_NUM", AGREEMENT_SEA_VERSION_NUM);
            getHelper().putInt("POLICY_SEA_VERSION_NUM", POLICY_SEA_VERSION_NUM);
        } else if (RegionHelper.isTaiwan()) {
            int AGREEMENT_TW_VERSION_NUM = getResources().getInteger(R.integer.agreement_tw_version_num);
            int POLICY_TW_VERSION_NUM = getResources().getInteger(R.integer.policy_tw_version_num);
            getHelper().putInt("AGREEMENT_TW_VERSION_NUM", AGREEMENT_TW_VERSION_NUM);
            getHelper().putInt("POLICY_TW_VERSION_NUM", POLICY_TW_VERSION_NUM);
        }
    }

    private void navigateAfterLogin() {
        // The trimmed account is saved under the country code as key, so each region remembers its
        // own last account for onResume.
        PreferenceHelper.getInstance().putString(RegionHelper.getCountry(), emailLayout.getEdittext().getText().toString().trim());
        saveAgreementVersions();
        // FIRST_LOGIN_FLAG defaults to true, so the welcome guide is shown until something stores
        // false under that key.
        if (getHelper().getBoolean("FIRST_LOGIN_FLAG", true)) {
            startActivity(new Intent(this, WelcomeGuideActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finishing removes the login screen from the back stack, so Back from the next screen
        // does not return here.
        finish();
    }

    /**
     * Maps the current region to its position in login_country_name. Checks run in order and the
     * first true one wins; China, and any region none of these tests recognise, give 0.
     */
    private int getCountryIndex() {
        int ret = 0;
        if (!RegionHelper.isChina()) {
            if (RegionHelper.isUsa()) {
                ret = 1;
            } else if (RegionHelper.isIsrael()) {
                ret = 2;
            } else if (RegionHelper.isKorea()) {
                ret = 3;
            } else if (RegionHelper.isTaiwan()) {
                ret = 4;
            } else if (RegionHelper.isEu()) {
                ret = 5;
            } else if (RegionHelper.isSoutheastAsia()) {
                ret = 6;
            } else if (RegionHelper.isJapan()) {
                ret = 7;
            }
        }
        return ret;
    }

    /**
     * Inverse of getCountryIndex for indices 1 to 7. Every other value falls to "CHN", including
     * 0, negatives and the not-found index from initViews.
     */
    private String getCountryCode(int countryIndex) {
        String ret;
        switch (countryIndex) {
            case 1:
                ret = "USA";
                break;
            case 2:
                ret = "ISR";
                break;
            case 3:
                ret = "KOR";
                break;
            case 4:
                ret = "TWN";
                break;
            case 5:
                ret = "EU";
                break;
            case 6:
                ret = "SEA";
                break;
            case 7:
                ret = "JPN";
                break;
            case 0:
            default:
                ret = "CHN";
                break;
        }
        return ret;
    }

    private void showAccountDeletedDialog() {
        Intent intent = getIntent();
        // Acts only when the deletion extra is present. It then formats the deleted account into
        // the message.
        if (intent != null && intent.getStringExtra("user_account_delete_success") != null) {
            String deletedAccount = intent.getStringExtra("user_account_delete_success");
            // Wipes the remembered account for the current region so the deleted account is not
            // offered again.
            PreferenceHelper.getInstance().putString(RegionHelper.getCountry(), "");
            getHelper().showDialog(null, String.format(getString(R.string.yi_user_current_account_delete_success), deletedAccount), 1, getString(R.string.ok), false, new SimpleDialogCallback() {

                // Both callbacks are empty, so dismissing the dialog only closes it and leaves the
                // screen as it is.
                @Override
                public void onConfirm(SimpleDialogFragment dialog) {

                }

                @Override
                public void onCancel(SimpleDialogFragment dialog) {

                }
            });
        }
    }

    private void login() {
        // Invalid input shows a field error and sends no request, so no loading indicator appears.
        if (!validateInput())
            return;

        final String loginAccount = emailLayout.getEdittext().getText().toString().trim();
        // The account is trimmed but the password is sent exactly as typed, including spaces.
        final String loginPassword = passwordLayout.getEdittext().getText().toString();
        showLoading();
        if (RegionHelper.isChina()) {
            UserManager.getInstance().loginByMobileOrEmail(loginAccount, loginPassword, new CloudCallback<Boolean>() {
                @Override
                public void onSuccess(int code, Boolean result) {
                    hideLoading();
                    // 20000 is the only code treated as success; every other code, and the error
                    // callback's code, goes to handleLoginError.
                    if (code == 20000) {
                        // When the password is weak, checkWeakPassword shows its dialog and
                        // navigation and reporting are skipped, so the user stays here unless they
                        // choose to change the password.
                        if (!checkWeakPassword(loginPassword)) {
                            navigateAfterLogin();
                            reportAppInfo();
                        }
                    } else {
                        handleLoginError(code);
                    }
                }

                @Override
                public void onError(int i, Bundle bundle) {
                    hideLoading();
                    handleLoginError(i);
                }
            });
        } else {
            UserManager.getInstance().loginYiAccount(loginAccount, loginPassword, new CloudCallback<Boolean>() {
                @Override
                public void onSuccess(int code, Boolean result) {
                    hideLoading();
                    if (code == 20000) {
                        // The non-China path has no weak-password check and enters the app on any
                        // 20000 response.
                        navigateAfterLogin();
                        reportAppInfo();
                    } else {
                        handleLoginError(code);
                    }
                }

                @Override
                public void onError(int i, Bundle bundle) {
                    hideLoading();
                    handleLoginError(i);
                }
            });
        }
    }

    /**
     * Sends the app version, a dogfood flag of "1" or "0", the country code, the locale and a
     * stored city code with the user's token. If the version lookup fails, version stays empty and
     * nothing is sent. Both response handlers are empty, so the result is ignored and cannot
     * change the login flow.
     */
    private void reportAppInfo() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(version)) {
            String dogfood = RegionHelper.isDogfood ? "1" : "0";
            String cityCode = PreferenceHelper.getInstance().getString("KEY_CITY_CODE", "");
            String token = UserManager.getInstance().getUser().getToken();
            BaseApiClient baseApiClient = new BaseApiClient();
            baseApiClient.getAppConfigWithCity(token, version, dogfood, RegionHelper.getCountryCode(), RegionHelper.resolveLocale(), cityCode, new ApiResponseHandler() {
                @Override
                public void handleStringResult(int statusCode, String responseString) {
                }

                @Override
                public void handleJsonResult(int statusCode, JSONObject rootResult) {
                }
            });
        }
    }

    /**
     * Returns true, meaning navigation should stop, only when ValidationUtils rates the password
     * as -1. The stored flag is set for a weak password and removed otherwise, so it always
     * reflects the last China login.
     */
    private boolean checkWeakPassword(final String loginPassword) {
        boolean ret = false;
        if (ValidationUtils.getPasswordStrength(loginPassword) == -1) {
            ret = true;
            PreferenceHelper.getInstance().putBoolean("USER_IS_WEEK_PASSWORD", true);
            getHelper().showDialog(R.string.yi_user_password_week_prompt, R.string.cancel, R.string.yi_user_password_to_change, new SimpleDialogCallback() {
                @Override
                public void onConfirm(SimpleDialogFragment dialog) {
                    // Confirm opens the password-change screen; cancel does nothing, and the user
                    // stays on this screen without entering the app.
                    navigateTo(UserPasswordChangeActivity.class);
                }

                @Override
                public void onCancel(SimpleDialogFragment dialog) {

                }
            });
        } else {
            PreferenceHelper.getInstance().remove("USER_IS_WEEK_PASSWORD");
        }
        return ret;
    }

    /**
     * Maps known server codes to messages on the field they concern; any other code, including
     * those from onError, becomes a generic toast. Every code is logged.
     */
    private void handleLoginError(int errorCode) {
        switch (errorCode) {
            case 20253:
                emailLayout.showError(getString(R.string.yi_user_error_email_not_exist));
                break;

            case 20261:
                passwordLayout.showError(getString(R.string.yi_user_error_password));
                // Clearing a rejected password also disables the sign-in button through
                // inputWatcher.
                passwordLayout.getEdittext().setText("");
                break;

            case 40110:
                emailLayout.showError(getString(R.string.yi_user_error_email_not_activated));
                break;

            default:
                getHelper().showToast(getString(R.string.yi_user_error_unknown));
                break;
        }
        AntsLog.d("LoginPlatformInternationalActivity", "Error code: " + errorCode);
    }

    /**
     * Reports only the first problem found: an account-format error hides any empty-password
     * error. China accepts a valid phone number or a valid email, and other regions accept only an
     * email.
     */
    private boolean validateInput() {
        boolean isValid = false;
        if (RegionHelper.isChina()) {
            String loginAccount = emailLayout.getEdittext().getText().toString().trim();
            Boolean isPhoneNumber = ValidationUtils.isValidPhone(loginAccount);
            Boolean isEmail = ValidationUtils.isValidEmail(loginAccount);
            if (isPhoneNumber || isEmail) {
                if (TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())) {
                    passwordLayout.showError(getString(R.string.yi_user_error_password_input));
                } else {
                    isValid = true;
                }
            } else {
                emailLayout.showError(getString(R.string.yi_user_error_mobile_format));
            }
        } else {
            Boolean isEmail = ValidationUtils.isValidEmail(emailLayout.getEdittext().getText().toString().trim());
            if (!isEmail) {
                emailLayout.showError(getString(R.string.yi_user_error_email_format));
            } else if (TextUtils.isEmpty(passwordLayout.getEdittext().getText().toString())) {
                passwordLayout.showError(getString(R.string.yi_user_error_password_input));
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    @Override
    public void onEyeClick() {
        StatisticHelper.sendPasswordEyeClick(getApplication(), StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_LOGIN);
    }

}
