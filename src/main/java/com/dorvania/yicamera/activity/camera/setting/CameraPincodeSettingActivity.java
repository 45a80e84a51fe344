/*
 * Drives a numeric pin-code screen for one camera through a small state machine held in
 * pincodeState. The intent picks the starting flow: set, update, clear or check. Each full entry
 * from the grid password view then either moves the state forward or calls the cloud client, and a
 * successful server call ends the activity with RESULT_OK. Set and update ask for the new code
 * twice and fall back to an earlier step on a mismatch or a server error. The check flow adds a
 * per-uid failed-attempt counter and a 30-minute freeze kept in PreferenceHelper. It can also fill
 * in the code from a fingerprint match, using a pin code stored under PINCODE_FINGERPRINT plus the
 * uid.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.FingerprintAuthHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.PinCodeGridPasswordView;
import com.jungly.gridpasswordview.GridPasswordView;
import com.syvolin.log.AntsLog;

public class CameraPincodeSettingActivity extends SimpleBarRootActivity {
    private TextView hintText;
    private TextView errorText;
    private PinCodeGridPasswordView passwordView;
    /**
     * Hold entries between steps. oldPincode is the current code entered in the update flow, and
     * newPincode is the first entry of a new code waiting to be confirmed. onCreate sets both to
     * empty strings, so the equals checks in the listener never see null.
     */
    private String oldPincode, newPincode;
    private String uid;
    private DeviceInfo deviceInfo;
    // 10/11: set new and confirm, 20/21/22: old, new and confirm on update, 30: clear, 40: check
    private int pincodeState;
    /**
     * Alternating off and on durations in milliseconds, starting with a 100 ms delay. vibrateError
     * passes repeat index -1, so the pattern plays once.
     */
    private final long[] vibratePattern = {100, 400, 100, 400};
    /**
     * Set in onDestroy so that callbacks running after destruction skip the vibration.
     */
    private boolean destroyed = false;
    /**
     * Read from the intent. When true, startFingerprintAuth skips fingerprint entirely and only
     * shows the keyboard.
     */
    private boolean openFingerprintType;
    private Vibrator vibrator;
    private FingerprintAuthHelper fingerprintHelper;
    private TextView fingerprintText;
    private PopupWindow fingerprintPopup;
    /**
     * Set by stopFingerprint just before it cancels. The FINGERPRINT_ERROR_CANCELED callback that
     * follows then only resets this flag instead of finishing the activity.
     */
    private boolean fingerprintStopping;
    /**
     * Set by the hardware-error branch of handleFingerprintError. The delayed popup in
     * startFingerprintAuth checks it, so the popup is not shown after fingerprint has been given
     * up.
     */
    private boolean fingerprintUnavailable;
    /**
     * Number of the current check attempt, starting at 1 and persisted per uid as
     * freeze_try_times. recordFailedAttempt raises it after each failure, so after five failures
     * it reads 6.
     */
    private int tryCount = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_pincode_setting);
        hintText = (TextView) findViewById(R.id.pswProtectionText);
        errorText = (TextView) findViewById(R.id.pswProtectionError);
        passwordView = (PinCodeGridPasswordView) findViewById(R.id.pswProtectionView);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        oldPincode = "";
        newPincode = "";
        parseIntent();
        // The a callback gets the complete entry (it logs onMaxLength), and pincodeState decides
        // what that entry means. Without a network connection every entry is rejected and cleared
        // before the state is looked at, so even the local-only steps 10 and 21 do not advance
        // offline.
        passwordView.setOnPasswordChangedListener(new GridPasswordView.a_2 () {
            @Override
            public void a(String psw) { 
                AntsLog.d("pincode", "onMaxLength");
                if (!getNetworkHelper().isConnected()) {
                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText(getString(R.string.no_wifi_network));
                    clearPasswordView();
                    vibrateError();
                } else if (pincodeState == 11) {
                    // Confirmation step of the set flow. A match sends the new code with an empty
                    // old code. A mismatch goes back to state 10, so the first entry must be typed
                    // again.
                    if (newPincode.equals(psw)) {
                        setPincodeRemote(deviceInfo.did, "", psw);
                    } else {
                        pincodeState = 10;
                        vibrateError();
                        clearPasswordView();
                        hintText.setText(R.string.pincode_set_new);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.pincode_not_sure);
                    }
                } else if (pincodeState == 22) {
                    // Confirmation step of the update flow. A match sends the verified old code
                    // with the new one. A mismatch returns to state 21, keeping the verified old
                    // code.
                    if (newPincode.equals(psw)) {
                        setPincodeRemote(deviceInfo.did, oldPincode, newPincode);
                    } else {
                        pincodeState = 21;
                        vibrateError();
                        clearPasswordView();
                        hintText.setText(R.string.pincode_update_new);
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.pincode_not_sure);
                    }
                } else if (pincodeState == 30) {
                    // Clear flow: the entry is the current code, sent as the old code with an
                    // empty new code.
                    setPincodeRemote(deviceInfo.did, psw, "");
                } else if (pincodeState == 40) {
                    // Typed entries are ignored once tryCount passes 5, which happens after the
                    // fifth failure until the freeze is reset.
                    if (tryCount <= 5) {
                        checkPincodeOrPassword(deviceInfo.did, psw);
                    }
                } else if (pincodeState == 10) {
                    // The first entry of the set flow is only stored here. Nothing goes to the
                    // server until it is confirmed in state 11.
                    oldPincode = "";
                    newPincode = psw;
                    pincodeState = 11;
                    updateUiForState();
                } else if (pincodeState == 20) {
                    // The update flow first verifies the current code with the server.
                    // verifyPincodeRemote moves to state 21 only when the result is true.
                    oldPincode = psw;
                    newPincode = "";
                    verifyPincodeRemote(deviceInfo.did, psw);
                } else if (pincodeState == 21) {
                    // The new code must differ from the verified old one. The same code is
                    // rejected and the state stays at 21.
                    if (oldPincode.equals(psw)) {
                        clearPasswordView();
                        vibrateError();
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.pincode_update_same_password);
                    } else {
                        newPincode = psw;
                        pincodeState = 22;
                        updateUiForState();
                    }
                }
            }

            @Override
            public void b(String psw) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check flow first applies any stored freeze, which then decides between fingerprint
        // and keyboard. The other flows show the keyboard directly.
        if (pincodeState == 40) {
            checkFreezeState();
        } else {
            setKeyboardVisible(true);
            passwordView.setInputEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopFingerprint();
    }

    /**
     * Showing or hiding is posted 200 ms later through runDelayed. It acts on whichever view holds
     * focus at that time, and hiding reads that view's window token.
     */
    private void setKeyboardVisible(boolean visible) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (visible) {
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(getCurrentFocus(), 0);
                }
            }, 200);
        } else {
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }, 200);
        }
    }

    /**
     * Fingerprint is offered only when the helper reports it is available and a pin code for this
     * uid was saved under PINCODE_FINGERPRINT. In every other case, and whenever
     * openFingerprintType is set, the keyboard is shown instead. The helper is created lazily
     * because stopFingerprint sets it to null.
     */
    private void startFingerprintAuth() {
        if (openFingerprintType) {
            setKeyboardVisible(true);
            return;
        }
        if (fingerprintHelper == null) {
            fingerprintHelper = new FingerprintAuthHelper(getApplicationContext());
        }
        String pincode = PreferenceHelper.getInstance().getString("PINCODE_FINGERPRINT" + uid);
        if (fingerprintHelper.isFingerprintAvailable() && !TextUtils.isEmpty(pincode)) {
            AntsLog.d("startFingerprint", "startFingerprint");
            fingerprintHelper.startAuthentication();
            fingerprintHelper.setAuthListener(new FingerprintListener());
            passwordView.setInputEnabled(true);

            // The popup appears 500 ms after authentication starts. It is skipped if a hardware
            // error set fingerprintUnavailable within that time.
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fingerprintUnavailable) {
                        return;
                    }
                    showFingerprintPopup();
                }
            }, 500);
        } else {
            setKeyboardVisible(true);
        }
    }

    /**
     * The popup view is inflated once and reused on later calls. Each show dims the background to
     * 0.5, and the dismiss listener restores it to 1.0.
     */
    private void showFingerprintPopup() {
        if (fingerprintPopup == null) {
            View fingerprintPopupView = getLayoutInflater().inflate(R.layout.pop_fingerprint, null);
            fingerprintPopupView.findViewById(R.id.closePopWindow).setOnClickListener(this);
            fingerprintText = (TextView) fingerprintPopupView.findViewById(R.id.fingerprintText);
            fingerprintPopup = new PopupWindow(fingerprintPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fingerprintPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    getNetworkHelper().setBackgroundAlpha(1.0f, true);
                }
            });
        }
        fingerprintPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        getNetworkHelper().setBackgroundAlpha(0.5f, true);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The close button both hides the popup and cancels authentication. Because
            // stopFingerprint marks the stop, the resulting cancel error does not finish the
            // activity.
            case R.id.closePopWindow:
                dismissFingerprintPopup();
                stopFingerprint();
                break;
        }
    }

    /**
     * Restores this uid's attempt counter (default 1) and freeze start (default -1, meaning no
     * freeze). Without a freeze, a counter from 2 to 5 shows earlier failures and tries left:
     * tryCount 3 shows 2 failed and 3 left. Fingerprint or keyboard is offered after that.
     */
    public void checkFreezeState() {
        tryCount = PreferenceHelper.getInstance().getInt("freeze_try_times" + uid, 1);
        long freezeStartTime = PreferenceHelper.getInstance().getLong("freeze_time_start" + uid, -1);
        if (freezeStartTime != -1) {
            checkFreezeElapsed(System.currentTimeMillis() - freezeStartTime);
        } else {
            passwordView.setInputEnabled(false);
            if (tryCount < 6 && tryCount != 1) {
                String errorFormat = this.getResources().getString(R.string.pincode_protect_input_times);
                errorText.setText(String.format(errorFormat, tryCount - 1, 6 - tryCount));
                errorText.setTextColor(this.getResources().getColor(android.R.color.holo_red_dark));
                errorText.setVisibility(View.VISIBLE);
            }
            startFingerprintAuth();
        }
    }


    // input stays locked for 30 minutes after the freeze started
    private void checkFreezeElapsed(long elapsed) {
        // Elapsed milliseconds are floored to whole minutes. For example, 600000 ms gives 10, and
        // the message shows 20 minutes left. At 29 min 59 s the value is still 29, so the lock
        // holds with 1 minute shown. From 30 on, the stored freeze and counter are reset and entry
        // is offered again.
        long min = elapsed / 1000 / 60;
        if (min >= 30) {
            PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, -1);
            PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, 1);
            tryCount = 1;
            passwordView.setInputEnabled(false);
            startFingerprintAuth();
        } else {
            setKeyboardVisible(false);
            passwordView.setInputEnabled(true);
            String errorFormat = this.getResources().getString(R.string.pincode_protect_locked);
            errorText.setText(String.format(errorFormat, 30 - min));
            errorText.setTextColor(this.getResources().getColor(android.R.color.holo_red_dark));
            errorText.setVisibility(View.VISIBLE);
        }
    }

    // the fifth failed check starts the freeze
    private void recordFailedAttempt() {
        // On the fifth failure the freeze start time is stored, the grid is cleared and the
        // keyboard is hidden. Failures 1 to 4 show tries used and left, so tryCount 2 shows 2 used
        // and 3 left. Either way the counter is then raised and persisted, which leaves it at 6
        // after the fifth failure.
        if (tryCount == 5) {
            long timestamp = System.currentTimeMillis();
            PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, timestamp);
            String messageFormat = this.getResources().getString(R.string.pincode_protect_freeze_time);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(String.format(messageFormat, 30));
            errorText.setTextColor(this.getResources().getColor(android.R.color.holo_red_dark));
            passwordView.clear();
            setKeyboardVisible(false);
            passwordView.setInputEnabled(true);
        } else if (tryCount < 5) {
            String messageFormat = this.getResources().getString(R.string.pincode_protect_input_times);
            errorText.setText(String.format(messageFormat, tryCount, 5 - tryCount));
            errorText.setTextColor(this.getResources().getColor(android.R.color.holo_red_dark));
        }
        tryCount++;
        PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, tryCount);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by back or by the toolbar icon always reports RESULT_CANCELED.
        finishWithResult(false);
    }

    @Override
    public void onNavigationIconClick(View v) {
        super.onNavigationIconClick(v);
        finishWithResult(false);
    }

    /**
     * Maps the pincodeType extra to a start state through an intermediate typeCode: setPincode
     * gives 10, resetPincode 20, clearPincode 30 and checkPincode 40. A missing or unknown type
     * starts the set flow. The device is looked up by uid in DevicesManager, and every later
     * server call uses its did.
     */
    private void parseIntent() {
        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        openFingerprintType = intent.getBooleanExtra("openFingerprintType", false);
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        String type = intent.getStringExtra("pincodeType");
        if (!TextUtils.isEmpty(type)) {
            int typeCode;
            switch (type) {
                case "setPincode":
                    typeCode = 0;
                    break;
                case "resetPincode":
                    typeCode = 1;
                    break;
                case "checkPincode":
                    typeCode = 3;
                    break;
                case "clearPincode":
                    typeCode = 2;
                    break;
                default:
                    typeCode = -1;
            }
            switch (typeCode) {
                case 0:
                    pincodeState = 10;
                    break;
                case 1:
                    pincodeState = 20;
                    break;
                case 2:
                    pincodeState = 30;
                    break;
                case 3:
                    pincodeState = 40;
                    break;
                default:
                    pincodeState = 10;
            }
        } else {
            pincodeState = 10;
        }
        updateUiForState();
    }

    /**
     * Uses the cloud client chosen by the device's supportsCloudStorage flag. Set passes an empty
     * old code, clear passes an empty new code, and update passes both. The parameters shadow the
     * fields of the same name, so the callback uses the values passed in.
     */
    private void setPincodeRemote(String did, final String oldPincode, final String newPincode) {
        showLoading();
        HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).setPincode(UserManager.getInstance().getUser().getAccessToken(), did, newPincode, oldPincode, new CloudCallback<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean result) {
                hideLoading();
                // On success, apiVersion takes the new code and resolution becomes 0 when the code
                // was cleared, or 1 otherwise.
                deviceInfo.apiVersion = newPincode;
                if (newPincode.equals("")) {
                    deviceInfo.resolution = 0;
                } else {
                    deviceInfo.resolution = 1;
                }
                finishWithResult(true);
            }

            @Override
            public void onError(int code, Bundle data) {
                hideLoading();
                // On failure a confirm step goes back to its flow's first step: 11 returns to 10,
                // and 22 returns to 20, so in the update flow even the old code must be entered
                // again.
                if (pincodeState == 11) {
                    pincodeState = 10;
                } else if (pincodeState == 22) {
                    pincodeState = 20;
                }
                clearPasswordView();
                vibrateError();
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.pincode_error);
            }
        });
    }

    /**
     * Checks the current code in the update flow. A true result stores the code in apiVersion,
     * moves to state 21 and clears any stored freeze and attempt counter.
     */
    private void verifyPincodeRemote(String did, final String pincode) {
        showLoading();
        HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).verifyPincode(UserManager.getInstance().getUser().getAccessToken(), did, pincode, new CloudCallback<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean result) {
                hideLoading();
                if (result) {
                    deviceInfo.apiVersion = pincode;
                    pincodeState = 21;
                    updateUiForState();

                    PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, -1);
                    PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, 1);
                    tryCount = 1;
                } else {
                    vibrateError();
                    clearPasswordView();
                    errorText.setVisibility(View.VISIBLE);
                    // A result code of 20243 gets its own message. Otherwise state 40 counts a
                    // failed attempt, and every other state shows the generic pin-code error while
                    // staying in its state.
                    if (code == 20243) {
                        errorText.setText(R.string.devshare_not_authorized);
                    } else if (pincodeState == 40) {
                        recordFailedAttempt();
                    } else {
                        errorText.setText(R.string.pincode_error);
                    }
                }
            }

            @Override
            public void onError(int code, Bundle data) {
                hideLoading();
                vibrateError();
                clearPasswordView();
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(R.string.no_wifi_network);
            }
        });
    }


    private void checkPincodeOrPassword(String did, final String pincode) {
        // In the China region the server returns the device password for the code, and success
        // means result code 20000. Elsewhere the code is only verified and the Boolean result
        // decides. Both paths end in handleVerifyResult, and a transport error does not count as a
        // failed attempt.
        if (RegionHelper.isChina()) {
            showLoading();
            AntsLog.d("CameraPincodeSettingActivity", "checkPincodeAndUpdatePassword, getDevicePassword");
            HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).getDevicePassword(UserManager.getInstance().getUser().getAccessToken(),
                    did, pincode, new CloudCallback<String>() {
                        @Override
                        public void onSuccess(int code, String password) {
                            hideLoading();
                            handleVerifyResult(code == 20000, password, pincode);
                        }

                        @Override
                        public void onError(int code, Bundle data) {
                            hideLoading();
                            showNetworkError();
                        }
                    });
        } else {
            showLoading();
            AntsLog.d("CameraPincodeSettingActivity", "checkPincodeAndUpdatePassword, checkPincode");
            HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).verifyPincode(UserManager.getInstance().getUser().getAccessToken(),
                    did, pincode, new CloudCallback<Boolean>() {
                        @Override
                        public void onSuccess(int code, Boolean result) {
                            hideLoading();
                            handleVerifyResult(result, "", pincode);
                        }

                        @Override
                        public void onError(int code, Bundle data) {
                            hideLoading();
                            showNetworkError();
                        }
                    });
        }
    }

    /**
     * On success the China-region password is saved locally and the activity finishes with
     * RESULT_OK. finish only schedules the close, so the freeze reset and counter reset after it
     * still run.
     */
    private void handleVerifyResult(boolean result, String password, String pincode) {
        if (result) {
            deviceInfo.apiVersion = pincode;
            if (RegionHelper.isChina()) {
                DevicesManager.getInstance().updateDeviceLocally(deviceInfo.uid, password);
            }
            finishWithResult(true);
            PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, -1);
            PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, 1);
            // The stored fingerprint code is only replaced, never created: it changes when one
            // already exists and differs from the accepted code. This is checked only if the
            // fingerprint helper exists and is available.
            if (fingerprintHelper != null && fingerprintHelper.isFingerprintAvailable()) {
                String fingerprintPincode = PreferenceHelper.getInstance().getString("PINCODE_FINGERPRINT" + deviceInfo.uid);
                if (!TextUtils.isEmpty(fingerprintPincode) && !fingerprintPincode.equals(pincode)) {
                    PreferenceHelper.getInstance().putString("PINCODE_FINGERPRINT" + deviceInfo.uid, pincode);
                }
            }
            tryCount = 1;
        } else {
            vibrateError();
            clearPasswordView();
            errorText.setVisibility(View.VISIBLE);
            // Only the check flow counts failures toward the freeze. Other states show the generic
            // pin-code error.
            if (pincodeState == 40) {
                recordFailedAttempt();
            } else {
                errorText.setText(R.string.pincode_error);
            }
        }
    }

    private void showNetworkError() {
        vibrateError();
        clearPasswordView();
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(R.string.no_wifi_network);
    }


    /**
     * Always dismisses the fingerprint popup before setting the result and finishing.
     */
    private void finishWithResult(boolean ok) {
        dismissFingerprintPopup();
        if (ok) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    private void dismissFingerprintPopup() {
        // setInputEnabled(false) runs even when no popup exists, because this method is on every
        // path out of the fingerprint flow.
        passwordView.setInputEnabled(false);
        if (fingerprintPopup != null && fingerprintPopup.isShowing()) {
            fingerprintPopup.dismiss();
        }
    }

    /**
     * Does nothing when no helper exists. Otherwise it marks the stop, cancels authentication and
     * drops the helper, so the next startFingerprintAuth builds a new one.
     */
    private void stopFingerprint() {
        if (fingerprintHelper != null) {
            fingerprintStopping = true;
            fingerprintHelper.cancelAuthentication();
            fingerprintHelper = null;
        }
    }

    private void clearPasswordView() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                passwordView.clear();
            }
        });

    }

    private void vibrateError() {
        if (!destroyed) {
            vibrator.vibrate(vibratePattern, -1);
        }
    }

    private void updateUiForState() {
        // Every state change hides the old error and empties the grid before setting the title and
        // hint. The check state reuses the clear flow's hint but has its own title.
        errorText.setVisibility(View.GONE);
        clearPasswordView();
        switch (pincodeState) {
            case 30:
                setTitle(R.string.pincode_clear_title);
                hintText.setText(R.string.pincode_clear_old);
                break;
            case 10:
                setTitle(R.string.pincode_set_title);
                hintText.setText(R.string.pincode_set_new);
                break;
            case 11:
                setTitle(R.string.pincode_set_title);
                hintText.setText(R.string.pincode_set_new_again);
                break;
            case 21:
                setTitle(R.string.pincode_update_title);
                hintText.setText(R.string.pincode_update_new);
                break;
            case 22:
                setTitle(R.string.pincode_update_title);
                hintText.setText(R.string.pincode_update_new_again);
                break;
            case 20:
                setTitle(R.string.pincode_update_title);
                hintText.setText(R.string.pincode_update_old);
                break;
            case 40:
                setTitle(R.string.pincode_check_title);
                hintText.setText(R.string.pincode_clear_old);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // removeCallbacksAndMessages(null) drops every pending runnable and message on that
        // handler.
        destroyed = true;
        getHandler().removeCallbacksAndMessages(null);
    }

    private void setFingerprintText(final int resId) {
        // Text is changed only while the popup is showing, so fingerprint messages that arrive
        // without it are dropped.
        if (fingerprintPopup != null && fingerprintPopup.isShowing() && fingerprintText != null) {
            fingerprintText.setText(resId);
        }
    }

    /**
     * Receives FingerprintAuthHelper results. A match is ignored when deviceInfo is null.
     * Otherwise the stored code for this uid fills the grid and goes through
     * checkPincodeOrPassword, the same server check and failure counting a typed check entry gets.
     */
    private class FingerprintListener implements FingerprintAuthHelper.AuthListener {

        @Override
        public void onAuthenticationSucceeded2(FingerprintManagerCompat.AuthenticationResult result) {
            if (deviceInfo != null) {
                dismissFingerprintPopup();
                String pincode = PreferenceHelper.getInstance().getString("PINCODE_FINGERPRINT" + uid);
                passwordView.setPassword(pincode);
                checkPincodeOrPassword(deviceInfo.did, pincode);
            }
        }

        @Override
        public void onAuthenticationFailed2() {
            onFingerprintFailed();
            AntsLog.d("FingerprintListener", "onAuthFailed");
        }

        @Override
        public void onAuthenticationError2(int errMsgId, final CharSequence errString) {
            handleFingerprintError(errMsgId);
            AntsLog.d("FingerprintListener", "onAuthError");
        }

        @Override
        public void onAuthenticationHelp2(int helpMsgId, final CharSequence helpString) {
            // Help messages replace the popup text with one fixed string and do not use
            // helpString.
            setFingerprintText(R.string.pincode_fingerprint_check_help);
            AntsLog.d("FingerprintListener", "onAuthHelp");
        }
    }

    private void onFingerprintFailed() {
        // A failed match only updates the popup text and vibrates. Unlike a hardware error, it
        // leaves the helper and the popup in place.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                setFingerprintText(R.string.pincode_fingerprint_check_fail);
                vibrateError();
            }
        });
    }

    // hardware errors fall through to disabling fingerprint authentication
    private void handleFingerprintError(int errorCode) {
        // A cancel started by stopFingerprint only clears the flag. Any other cancel finishes the
        // activity without calling setResult. The listed hardware errors fall through to the last
        // case, which marks fingerprint unavailable, hides the popup and stops the helper. Any
        // other code is ignored.
        switch (errorCode) {
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_CANCELED:
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_CANCELED");
                if (fingerprintStopping) {
                    fingerprintStopping = false;
                } else {
                    finish();
                }
                break;
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_LOCKOUT");
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_HW_UNAVAILABLE");
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_NO_SPACE");
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_TIMEOUT");
            case android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
                fingerprintUnavailable = true;
                dismissFingerprintPopup();
                stopFingerprint();
                AntsLog.d("FingerprintListener", "FINGERPRINT_ERROR_UNABLE_TO_PROCESS");
            default:
                break;
        }
    }
}
