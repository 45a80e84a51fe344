/*
 * Runs a barcode scan screen that reads a device code and decides whether the device can be bound
 * from this app. The decision draws on the app's region, the user's account type, and the model
 * and region characters in the code. handleResult routes the scanned text by the INTENT_FROM mode.
 * Mode 3 looks up model info and routes home, mode 1 hands a login area name back to the caller,
 * and other modes go through showDeviceMismatchDialog. That method fills the shared dialogAction
 * and promptText fields, reports the outcome, then either continues to binding through
 * handleDeviceCode or shows a dialog whose confirm branch reads dialogAction again.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.api.ApiClient;
import com.dorvania.yicamera.api.callback.PlatformResultCallback;
import com.dorvania.yicamera.base.LinkRouter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.FirmwareChecker;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class AppVersionQRCodeScanActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    /**
     * Only saved to and restored from the instance state; defaults to false on a fresh start.
     */
    private boolean flashOn;
    private boolean autoFocusOn;
    /**
     * Indexes into ZXingScannerView.ALL_FORMATS rather than formats themselves; null or empty is
     * replaced by every index in applyScanFormats, and that filled list is what gets saved.
     */
    private ArrayList<Integer> selectedFormats;
    /**
     * Dialog body shared between checkRegionMatch and showDeviceMismatchDialog; the latter runs
     * the former first and then may overwrite its text, so the order of those two steps decides
     * which prompt is shown.
     */
    private String promptText;
    private Intent launchIntent;
    /**
     * Mode taken from the INTENT_FROM extra: 3 enables the model-info lookup and the no-QR-code
     * link, 1 returns a login area, and anything else runs the binding checks; stays 0 when the
     * intent or extra is missing.
     */
    private int intentFrom = 0;
    // 0: bind, 1: choose camera type, 2: wrong model, 3/4: open app store,
    // 5: choose login area, 6: bind (international)
    private int dialogAction;

    /**
     * Restores the scan settings before the layout is built so that applyScanFormats at the end
     * sees the restored format list; with no saved state, autofocus starts on and flash off.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        launchIntent = getIntent();
        if (launchIntent != null) {
            intentFrom = launchIntent.getIntExtra("INTENT_FROM", 0);
        }
        if (state != null) {
            flashOn = state.getBoolean("FLASH_STATE", false);
            autoFocusOn = state.getBoolean("AUTO_FOCUS_STATE", true);
            selectedFormats = state.getIntegerArrayList("SELECTED_FORMATS");
        } else {
            flashOn = false;
            autoFocusOn = true;
            selectedFormats = null;
        }
        // Keeps the display awake for as long as this window is shown, so the screen does not dim
        // while the user lines up a code.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_connection_app_qrcode_scan);
        ImageView btBack = (ImageView) findViewById(R.id.btnBack);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Mode 3 swaps the description text and reveals a link that skips scanning, routes through
        // the common scheme and closes this screen.
        if (intentFrom == 3) {
            TextView tvDesc2 = (TextView) findView(R.id.tvDesc2);
            tvDesc2.setText(R.string.connect_app_version_scan_content3);
            TextView tvNoQrCode = (TextView) findView(R.id.tvNoQrCode);
            tvNoQrCode.setClickable(true);
            tvNoQrCode.setVisibility(View.VISIBLE);
            tvNoQrCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkRouter.getInstance().setScheme("yunyi.common");
                    LinkRouter.getInstance().route(AppVersionQRCodeScanActivity.this);
                    finish();
                }
            });
        }
        scannerView = (ZXingScannerView) findViewById(R.id.scannerView);
        // Runs after scannerView is found, because applyScanFormats only pushes the formats when
        // the view is non-null.
        applyScanFormats();
        scannerView.setResultHandler(this);
    }

    /**
     * Used on resume and whenever an error dialog is confirmed; the autofocus flag is reapplied
     * from the field each time rather than kept by the view.
     */
    private void resumeScanning() {
        scannerView.d();
        scannerView.setAutoFocus(autoFocusOn);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeScanning();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("FLASH_STATE", flashOn);
        state.putBoolean("AUTO_FOCUS_STATE", autoFocusOn);
        state.putIntegerArrayList("SELECTED_FORMATS", selectedFormats);
    }

    /**
     * Checks run in a fixed order: empty text is rejected first, mode 3 accepts any non-empty
     * text, and every other mode must be exactly 20 characters long. The later helpers rely on
     * that length because they read characters 2–3 and 14–19.
     */
    @Override
    public void handleResult(Result rawResult) {
        String deviceCode = rawResult.getText();
        if (TextUtils.isEmpty(deviceCode)) {
            // Confirming restarts scanning through resumeScanning; cancelling takes no action.
            getDialogHelper().showConfirmDialog(R.string.devshare_qrcode_scan_error, R.string.ok, new SimpleDialogCallback() {
                @Override
                public void onConfirm(SimpleDialogFragment fragment) {
                    resumeScanning();
                }

                @Override
                public void onCancel(SimpleDialogFragment fragment) {

                }
            });
        }else if (intentFrom == 3) {
            // The lookup is asynchronous and finish() below is called at once, so routing happens
            // from the callbacks after this screen was asked to close. Only a non-empty
            // vendorSummaryUrl is set as the router path before routing; both error callbacks
            // route without one.
            ApiClient.getInstance().getModelInfo(deviceCode, new PlatformResultCallback() {
                @Override
                public void onData(JSONObject jsonData) {
                    if (jsonData != null) {
                        String vendorSummaryUrl = jsonData.optString("vendorSummaryUrl");
                        if (!TextUtils.isEmpty(vendorSummaryUrl)) {
                            LinkRouter.getInstance().setPath(vendorSummaryUrl);
                        }
                    }
                    returnToHomeScreen();
                }

                @Override
                public void onCodeError(int rc, String msg) {
                    returnToHomeScreen();
                }

                @Override
                public void onException(Exception e) {
                    returnToHomeScreen();
                }
            });
            finish();
        } else if (deviceCode.length() != 20) {
            getDialogHelper().showConfirmDialog(R.string.devshare_qrcode_scan_error, R.string.ok, new SimpleDialogCallback() {
                @Override
                public void onConfirm(SimpleDialogFragment fragment) {
                    resumeScanning();
                }

                @Override
                public void onCancel(SimpleDialogFragment fragment) {

                }
            });
        }
        else if (this.intentFrom == 1) {
            // Mode 1 only wants the code's region, so the model and app-region checks are skipped.
            handleLoginAreaResult(deviceCode);
        }
        else {
            // All remaining modes go through the full region, account and model checks.
            showDeviceMismatchDialog(deviceCode);
        }
    }


    /**
     * Shared by the no-QR-code link and all three lookup callbacks; in the lookup's success path
     * it runs after setPath has stored the vendor URL.
     */
    private void returnToHomeScreen(){
        LinkRouter.getInstance().setScheme("yunyi.common");
        LinkRouter.getInstance().route(AppVersionQRCodeScanActivity.this);
    }

    /**
     * Final gate before binding. The v1 model is refused with a dialog that closes the screen when
     * the app region is China and the user type is not "1". Otherwise the model goes into
     * FirmwareChecker's static fields for later screens, RESULT_OK is set and
     * WaitConnectionActivity opens. An empty code does nothing.
     */
    private void handleDeviceCode(String deviceCode) {
        if (!TextUtils.isEmpty(deviceCode)) {
            String deviceModel = DeviceInfo.getModelFromSn(deviceCode);
            if ("yunyi.camera.v1".equals(deviceModel)
                    && RegionHelper.isChina() && !UserManager.getInstance().getUser().getUserType().equals("1")) {
                getDialogHelper().showConfirmDialog(R.string.connection_yi_account_not_support_g1, R.string.ok, new SimpleDialogCallback() {
                    @Override
                    public void onConfirm(SimpleDialogFragment fragment) {
                        finish();
                    }

                    @Override
                    public void onCancel(SimpleDialogFragment fragment) {
                        finish();
                    }
                });
            } else {
                setResult(Activity.RESULT_OK);
                // BarcodeTipsActivity reads this static value to pick its scan animation.
                FirmwareChecker.deviceModel = deviceModel;
                FirmwareChecker.enabled = false;
                openActivity(WaitConnectionActivity.class);
                finish();
            }
        }
    }


    // returns whether the device code's region is one of the international regions
    private boolean isCountryRestricted(String deviceCode) {
        // Characters at indexes 2 and 3 hold the region; the match is a substring test on the
        // comma-separated list, so a code with "US" there returns true and one with "CN" returns
        // false.
        String subCode = deviceCode.substring(2, 4);
        boolean isRestricted = "TW,KR,KP,US,IL,PL,RU,NL,CZ,EU,PH,ID,S1,JP".contains(subCode);
        return isRestricted;
    }


    // this method sets the promptText class attribute
    // based on whether they match
    private boolean checkRegionMatch(String deviceCode){
        boolean isMatchedRegion = false;
        String subCode = deviceCode.substring(2, 4);
        String[] countries = internationalCountryNames();

        if (subCode.equals("US")) {
            isMatchedRegion = RegionHelper.isUsa();
            if(!isMatchedRegion){
                // The same country name fills both placeholders of the mismatch prompt.
                promptText = String.format(getString(R.string.connect_app_version_scan_device_area_not_match_prompt),
                        countries[0], countries[0]);
            }
        } else if (subCode.equals("IL") || subCode.equals("EU") || subCode.equals("PL") || subCode.equals("RU")
                || subCode.equals("NL") || subCode.equals("CZ")) {
            isMatchedRegion = RegionHelper.isEu() || RegionHelper.isIsrael();
            if(!isMatchedRegion){
                if (subCode.equals("IL")) {
                    promptText = String.format(getString(R.string.connect_app_version_scan_device_area_not_match_prompt),
                            countries[1], countries[1]);
                } else {
                    promptText = String.format(getString(R.string.connect_app_version_scan_device_area_not_match_prompt),
                            countries[4], countries[4]);
                }
            }
        } else if (subCode.equals("TW") || subCode.equals("KR") || subCode.equals("KP") || subCode.equals("PH") ||
                subCode.equals("ID") || subCode.equals("S1") || subCode.equals("JP")) {
            // Any app region in this family counts as a match, so a KR code scanned in a
            // Japan-configured app is accepted.
            isMatchedRegion = RegionHelper.isTaiwan() || RegionHelper.isKorea() || RegionHelper.isSoutheastAsia() || RegionHelper.isJapan();
            if(!isMatchedRegion){
                if(subCode.equals("TW")){
                    promptText = String.format(getString(R.string.connect_app_version_scan_device_area_not_match_prompt),
                            countries[3], countries[3]);
                }
                else if(subCode.equals("KR") || subCode.equals("KP")){
                    promptText = String.format(getString(R.string.connect_app_version_scan_device_area_not_match_prompt),
                            countries[2], countries[2]);
                }
                else if(subCode.equals("JP")){
                    promptText = String.format(getString(R.string.connect_app_version_scan_device_area_not_match_prompt),
                            countries[6], countries[6]);
                }
                else{
                    promptText = String.format(getString(R.string.connect_app_version_scan_device_area_not_match_prompt),
                            countries[5], countries[5]);
                }

            }
        } else if (subCode.equals("JP")) {
            isMatchedRegion = RegionHelper.isJapan();
            if(!isMatchedRegion){
                promptText = String.format(getString(R.string.connect_app_version_scan_device_area_not_match_prompt),
                        countries[6], countries[6]);

            }
        }
        return isMatchedRegion;
    }

    /**
     * Converts the index list into actual barcode formats. When the list is null or empty it is
     * first filled with every index from 0 to ALL_FORMATS.size() - 1, so a fresh start scans all
     * formats.
     */
    public void applyScanFormats() {
        List formats = new ArrayList<>();
        if (selectedFormats == null || selectedFormats.isEmpty()) {
            selectedFormats = new ArrayList<Integer>();
            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                selectedFormats.add(i);
            }
        }

        for (Integer index : selectedFormats) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        if (scannerView != null) {
            scannerView.setFormats(formats);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Counterpart to onResume, which calls resumeScanning each time the screen returns.
        scannerView.e();
    }

    /**
     * Maps the code's region to an international login area name and returns it as the
     * LoginAreaKey extra with RESULT_OK. An unrecognised region shows a toast and finishes without
     * setting a result, so the caller receives the default canceled result.
     */
    private void handleLoginAreaResult(String deviceCode) {
        String countryNameKey = getLoginAreaName(deviceCode);
        if(TextUtils.isEmpty(countryNameKey)){
            getDialogHelper().showToast(R.string.devshare_qrcode_scan_error);
        }
        else {
            Intent intent = new Intent();
            intent.putExtra("LoginAreaKey", countryNameKey);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    /**
     * Sets dialogAction, the title, the button label and promptText from three facts: whether the
     * app is in China, whether the code's region is on the international list, and, outside China,
     * whether region or device version fits. Actions 0 and 6 skip the dialog and go to
     * handleDeviceCode. Action 2 gets a one-button dialog, and the rest get two buttons whose
     * cancel resumes scanning.
     */
    private void showDeviceMismatchDialog(String deviceCode){
        int dialogTitleId = R.string.connect_app_version_scan_device_app_not_match_title;
        int btnTextId = R.string.connect_app_version_scan_device_app_download;
        String deviceModel = DeviceInfo.getModelFromSn(deviceCode);
        boolean loginAreaRegionIsSame;


        boolean isCountryRestricted = isCountryRestricted(deviceCode);
        // checkRegionMatch sets the promptText class attribute
        // based on whether they match
        boolean isRegionMatch = checkRegionMatch(deviceCode);

        // In China, an international device is sent to an app store page (action 3); otherwise
        // only the account type and model decide.
        if (RegionHelper.isChina()) {
            if (isCountryRestricted) {
                dialogAction = 3;
                promptText = getString(R.string.connect_app_version_scan_device_app_not_match_china_prompt);
            } else {
                // Accounts of type "1" are accepted for every model; other accounts are checked
                // against two models that this path refuses.
                if (UserManager.getInstance().getUser().getUserType().equals("1")) {
                    btnTextId = 0;
                    dialogTitleId = R.string.connect_app_version_scan_device_choose_success_title;
                    promptText = getString(R.string.connect_app_version_scan_device_choose_success_prompt);
                    dialogAction = 0;
                } else {
                    // Both listed models end as action 2, whose confirm only closes the screen;
                    // any other model is accepted as action 0.
                    switch (deviceModel) {
                        case "yunyi.camera.v1":
                            btnTextId = 0;
                            dialogTitleId = R.string.connect_app_version_scan_device_choose_error_title;
                            promptText = getString(R.string.connect_app_version_scan_device_choose_h18_yi);
                            dialogAction = 2;
                            break;
                        case "yunyi.camera.mj1":
                            btnTextId = 0;
                            dialogTitleId = R.string.connect_app_version_scan_device_choose_error_title;
                            promptText = getString(R.string.connect_app_version_scan_device_choose_m10_yi);
                            dialogAction = 2;
                            break;
                        default:
                            btnTextId = 0;
                            dialogTitleId = R.string.connect_app_version_scan_device_choose_success_title;
                            promptText = getString(R.string.connect_app_version_scan_device_choose_success_prompt);
                            dialogAction = 0;
                            break;
                    }
                }
            }
        } else {
            if(isCountryRestricted){
                // A region mismatch is forgiven when isDeviceVersionCompatible returns true, which
                // happens for every model other than the two it inspects.
                loginAreaRegionIsSame = isRegionMatch || isDeviceVersionCompatible(deviceModel, deviceCode);
                if(!loginAreaRegionIsSame){
                    // Action 5 keeps the mismatch text that checkRegionMatch wrote earlier, naming
                    // the login area the device belongs to.
                    dialogTitleId = R.string.connect_app_version_scan_device_login_select_error_title;
                    btnTextId = 0;
                    dialogAction = 5;
                }
                else{
                    btnTextId = 0;
                    promptText = getString(R.string.connect_app_version_scan_device_choose_success_international_prompt);
                    dialogTitleId = R.string.connect_app_version_scan_device_success_title;
                    dialogAction = 6;
                }
            }
            else{
                // A region missing from the international list in a non-China app leads to the
                // other app store page (action 4).
                promptText = getString(R.string.connect_app_version_scan_device_app_not_match_international_prompt);
                dialogAction = 4;
            }

        }
        // Runs after dialogAction is final for this scan and before any dialog, so accepted and
        // refused scans are both logged; the field keeps its value between scans, so an earlier
        // call would report the previous outcome.
        reportScanResult();


        // On confirm, 1 opens camera type selection and 2 closes the screen. Actions 3 and 4 open
        // an app store page but leave this screen open. Action 5 logs out and restarts the task at
        // international login with the device's area preselected. Any other value closes.
        SimpleDialogCallback simpleDialogCallback = new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                if (dialogAction == 1) {
                    openActivity(CameraTypeSelectActivity.class);
                    finish();
                } else if (dialogAction == 2) {
                    finish();
                } else if (dialogAction == 3) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.yunyi.smartcamera"));
                    startActivity(intent);
                } else if (dialogAction == 4) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse("http://app.mi.com/details?id=com.yunyi.smartcamera"));
                    startActivity(intent);
                } else if (dialogAction == 5) {
                    // Logout happens before the login screen starts; CLEAR_TASK with NEW_TASK
                    // drops the whole back stack, so the user cannot return to screens of the old
                    // session.
                    UserManager.getInstance().logout(getApplicationContext());
                    String defaultCountryName = getLoginAreaName(deviceCode);
                    Intent intent = new Intent(AppVersionQRCodeScanActivity.this, LoginPlatformInternationalActivity.class);
                    intent.putExtra("LoginAreaKey", defaultCountryName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }
                else{
                    finish();
                }
            }

            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                resumeScanning();
            }
        };

        // Accepted outcomes still pass through handleDeviceCode, which can refuse the v1 model for
        // some China accounts.
        if(dialogAction == 6 || dialogAction == 0){
            handleDeviceCode(deviceCode);
        }else {
            if (dialogAction == 2) {
                getDialogHelper().showDialogWithOneButton(getString(dialogTitleId), promptText, 0, getString(R.string.ok), false, simpleDialogCallback);
            } else {
                getDialogHelper().showDialogWithTwoButtons(getString(dialogTitleId), promptText, getString(R.string.cancel),
                        getString((btnTextId == 0) ? R.string.ok : btnTextId), false, simpleDialogCallback);
            }
        }

    }

    /**
     * Maps dialogAction to a success or failed result plus a failedReason: 3 and 4 are app-region
     * mismatches, 2 a device type mismatch, 5 a login-area mismatch, and any other failure becomes
     * other.
     */
    private void reportScanResult(){
        HashMap<String, String> eventMap = new HashMap<>();
        if (dialogAction == 0 || dialogAction == 6) {
            eventMap.put("result", "success");
        }
        else {
            eventMap.put("result", "failed");
            if (dialogAction == 4 || dialogAction == 3) {
                eventMap.put("failedReason", "appCountryNotMatch");
            }
            else if(dialogAction == 2){
                eventMap.put("failedReason", "deviceTypeNotMatch");
            }
            else if(dialogAction == 5){
                eventMap.put("failedReason", "loginAreaNotMatch");
            }
            else {
                eventMap.put("failedReason", "other");
            }
        }
        StatisticHelper.sendYiEventWithMap(this, YiEvent.BindQRCodeScanResult, eventMap);

    }


    /**
     * Returns true unless the model is v1 and the code's second character is not '7', or the model
     * is htwo1 and characters 14–19 sort before "170823" as plain strings. Example: htwo1 with
     * "160101" there gives a negative compareTo, so the result is false. An empty model or code
     * returns true.
     */
    private boolean isDeviceVersionCompatible(String deviceModel, String deviceCode) {
        boolean isCompatible = true;
        if (!TextUtils.isEmpty(deviceModel) && !TextUtils.isEmpty(deviceCode)) {
            // Read before the model is checked, so every non-empty code must be at least 20
            // characters; handleResult's length check ensures that.
            String fcTime = deviceCode.substring(14, 20);

            if ((deviceModel.equals("yunyi.camera.v1") && deviceCode.charAt(1) != '7')
                    || (deviceModel.equals("yunyi.camera.htwo1") && fcTime.compareTo("170823") < 0
                    )) {
                isCompatible = false;
            }

        }
        return isCompatible;
    }

    /**
     * login_country_name without its first entry, China, as the indices in this class count from
     * the USA: 0 USA, 1 Israel, 2 Korea, 3 Taiwan, 4 Europe, 5 Southeast Asia, 6 Japan.
     */
    private String[] internationalCountryNames() {
        String[] names = getResources().getStringArray(R.array.login_country_name);
        return Arrays.copyOfRange(names, 1, names.length);
    }

    /**
     * Uses the same region-to-area grouping as checkRegionMatch's prompts and returns an empty
     * string for unknown regions; handleLoginAreaResult checks for that, while the action-5
     * confirm passes the value on unchanged.
     */
    private String getLoginAreaName(String deviceCode) {
        String countryName = "";
        String subCode = deviceCode.substring(2, 4);
        String[] countries = internationalCountryNames();
        if (subCode.equals("US")) {
            countryName = countries[0];
        } else if (subCode.equals("IL")) {
            countryName = countries[1];
        } else if (subCode.equals("EU") || subCode.equals("PL") || subCode.equals("RU")
                || subCode.equals("NL") || subCode.equals("CZ")) {
            countryName = countries[4];
        } else if (subCode.equals("TW")) {
            countryName = countries[3];
        } else if (subCode.equals("KR") || subCode.equals("KP")) {
            countryName = countries[2];
        } else if (subCode.equals("PH") || subCode.equals("ID") || subCode.equals("S1")) {
            countryName = countries[5];
        } else if (subCode.equals("JP")) {
            countryName = countries[6];
        }
        return countryName;
    }

}
