/*
 * Takes the SSID of the phone's current Wi-Fi and a password, then passes both to
 * GenerateAndScanBarcodeActivity. A password saved for the SSID is restored masked, and the eye
 * checkbox then acts as a clear button. The first delete key, first typed character or first eye
 * tap discards that saved value, so it can be replaced but not revealed. The passwordCleared flag
 * ties together the key listener, text watcher, eye checkbox and refreshPasswordInput, and
 * FirmwareChecker static fields carry it across launches. A connectivity receiver, registered in
 * onCreate and removed in onDestroy, reloads the SSID and saved password on each network change.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserLanguageManager;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.FirmwareChecker;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.PingEvent;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.WifiAdmin;
import com.syvolin.log.AntsLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as its own click listener for the hint, requirements, save-password and connect views,
 * and as the checked listener for the eye checkbox.
 */
public class ConfigWifiActivity extends CameraConnectionRootActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private ImageView configImage;
    private EditText passwordEdit;
    private TextView savePasswordText;
    private TextView wifiNameText;
    private TextView wifiHintText;
    private TextView wifiRequirementsText;
    private CheckBox passwordEyeCheckBox;
    /**
     * False only while a restored saved password is still in the field untouched. Once true, the
     * field holds user input and the eye checkbox toggles visibility instead of clearing.
     */
    private boolean passwordCleared;
    /**
     * Read from the "switchWifi" extra. When true, back and navigation just finish this screen,
     * and the flag and camera id are forwarded to the scan screen, which starts without this one
     * being finished.
     */
    private boolean switchWifi;
    private String showDid;
    /**
     * Set just before the saved password is written in code, so the text watcher does not take
     * that write for the user's first keystroke. Any early return in the watcher resets it.
     */
    private boolean skipTextWatch = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_wifi);
        setTitle(R.string.camera_wifi_config);
        setToolbarColor(R.color.white);
        setBaseLineVisible(true);
        showDid = getIntent().getStringExtra("show_did");
        switchWifi = getIntent().getBooleanExtra("switchWifi", false);
        wifiNameText = (TextView) findViewById(R.id.edtWifiName);
        wifiHintText = (TextView) findViewById(R.id.tvWiFiHint);
        wifiRequirementsText = (TextView) findViewById(R.id.tvTipsWifiRequirementsOfCamera);
        wifiRequirementsText.setOnClickListener(this);
        passwordEdit = (EditText) findViewById(R.id.edtWifiPassword);
        passwordEyeCheckBox = (CheckBox) findViewById(R.id.cbPasswordEye);
        passwordEyeCheckBox.setOnCheckedChangeListener(this);
        savePasswordText = (TextView) findViewById(R.id.tvSavePassword);
        savePasswordText.setOnClickListener(this);
        wifiHintText.setOnClickListener(this);
        wifiHintText.setText(Html.fromHtml(getString(R.string.change_wifi_hint)));
        configImage = (ImageView) findView(R.id.ivConfigWifi);
        findViewById(R.id.btnConfigWifi).setOnClickListener(this);
        // The first delete key on an untouched saved password wipes the whole field rather than
        // one character, then shows the masked, eye-closed state. Returning false lets the key
        // event still reach the EditText.
        passwordEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                AntsLog.d("ConfigWifiActivity", "onKey, keyCode:" + keyCode + ", event:"+  event);
                if (!passwordCleared && keyCode == KeyEvent.KEYCODE_DEL) {
                    passwordCleared = true;
                    passwordEdit.setText("");
                    passwordEyeCheckBox.setChecked(false);
                    refreshPasswordInput();
                }
                return false;
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Only a single inserted character on an untouched saved password is handled;
                // pastes, deletions and code-driven writes fall through. The setText below
                // re-enters this method, which then returns early because passwordCleared is
                // already true.
                if (skipTextWatch || passwordCleared || count != 1) {
                    skipTextWatch = false;
                    return;
                }
                // Example: with saved "secret123" and 'a' typed at the end, s is "secret123a",
                // start is 9 and count is 1, so inputChar is "a" and the field is replaced by just
                // "a".
                final String inputChar = "" + s.charAt(start);
                passwordCleared = true;
                refreshPasswordInput();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                               passwordEdit.setText(inputChar);
                               passwordEdit.setSelection(passwordEdit.getText().toString().length());
                               // If the eye was checked, unchecking it fires onCheckedChanged,
                               // which with passwordCleared already true only refreshes the input
                               // type and moves the cursor.
                               passwordEyeCheckBox.setChecked(false);
                           }
                       });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Views are bound first because refreshWifiInfo and the receiver write to them.
        // checkWifiConnected only prompts and does not stop the screen from loading.
        checkWifiConnected();
        registerNetworkReceiver();
        if (!RegionHelper.isChina()) {
            UserLanguageManager.syncUserLanguage();
        }
        refreshWifiInfo();
        StatisticHelper.sendYiEvent(this, YiEvent.PageConnectWifi);
        RxBus.getInstance().post(new PingEvent());
    }

    @Override
    public void onNavigationIconClick(View view) {
        // In switch mode the screen is left directly instead of going through the parent class's
        // navigation handling.
        if (switchWifi) {
            finish();
        } else {
            super.onNavigationIconClick(view);
        }
    }

    @Override
    public void onBackPressed() {
        if (switchWifi) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver lives exactly as long as this
        // activity.
        unregisterNetworkReceiver();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvWiFiHint:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.tvTipsWifiRequirementsOfCamera:
                // Opens the camera's Wi-Fi requirements page in an in-app web view chosen by
                // region, then logs the click.
                if (RegionHelper.isChina()) {
                    WebViewActivity.launch(this, "", "http://www.vendor.example/routing.html");
                } else {
                    if (RegionHelper.isIsrael() || RegionHelper.isEu()) {
                        WebViewActivity.launch(this, "", "http://api.vendor-support.example/faq/result/buildwifi.html");
                    } else if (RegionHelper.isKorea()) {
                        WebViewActivity.launch(this, "", "http://api.vendor-support.example/faq/result/buildwifi.html");
                    } else if (RegionHelper.isTaiwan()) {
                        WebViewActivity.launch(this, "", "http://api.vendor-support.example/faq/result/buildwifi.html");
                    } else if (RegionHelper.isSoutheastAsia()) {
                        WebViewActivity.launch(this, "", "http://api.vendor-support.example/faq/result/buildwifi.html");
                    } else {
                        WebViewActivity.launch(this, "", "http://api.vendor-support.example/faq/result/buildwifi.html");
                    }
                }
                StatisticHelper.sendYiEvent(this, YiEvent.PageConnectWifi_RequirementsForWiFi);
                break;
            case R.id.tvSavePassword:
                // Toggles the selected state and persists it. restoreSavedPassword reads the
                // preference with a default of true, so saving stays on until turned off.
                // startBarcodeScan reads the selected state to decide whether to store the
                // password.
                boolean savePassword = true;
                if (savePasswordText.isSelected()) {
                    savePassword = false;
                }
                savePasswordText.setSelected(savePassword);
                PreferenceHelper.getInstance().putBoolean("WIFI_PWD_IS_SAVED", savePassword);
                break;
            case R.id.btnConfigWifi:
                StatisticHelper.sendYiEvent(this, YiEvent.PageConnectWifi_Connect);
                String passwordStr = passwordEdit.getText().toString().trim();
                // Length is counted after trimming. 63 characters pass, while 64 or more only show
                // a dialog and never connect.
                if (!TextUtils.isEmpty(passwordStr) && passwordStr.length() >= 64) {
                    getHelper().showDialog(R.string.wifi_pwd_length_too_long, R.string.ok, new SimpleDialogCallback() {
                        @Override
                        public void onConfirm(SimpleDialogFragment simpleDialogFragment) {

                        }

                        @Override
                        public void onCancel(SimpleDialogFragment simpleDialogFragment) {

                        }
                    });
                } else {
                    checkAndConnect();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // While a saved password is untouched the checkbox shows the clear icon, so its first tap
        // empties the field. The new checked state then decides visibility in
        // refreshPasswordInput.
        if (!passwordCleared) {
            passwordCleared = true;
            passwordEdit.setText("");
        }
        refreshPasswordInput();
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
        StatisticHelper.sendPasswordEyeClick(getApplication(),
                StatisticHelper.PasswordEyeClickEvent.PASSWORD_EYE_CONFIG_WIFI);
    }

    /**
     * With no Wi-Fi SSID, the name and password are blanked and the field is treated as fresh
     * input.
     */
    private void refreshWifiInfo() {
        String wifiName = getCurrentWifiName();
        if (!TextUtils.isEmpty(wifiName)) {
            wifiNameText.setText(wifiName);
            restoreSavedPassword(wifiName);
        } else {
            passwordCleared = true;
            wifiNameText.setText("");
            passwordEdit.setText("");
            refreshPasswordInput();
        }
    }

    /** 初始化wifi密码明文设置 */
    private void restoreSavedPassword(String wifiName) {
        // Passwords are stored per SSID under a key prefixed with "WIFI_NAME_PWD_". An empty
        // stored value, which is written when saving is off, counts as none.
        String savedPassword = PreferenceHelper.getInstance().getString("WIFI_NAME_PWD_" + wifiName);
        if (!TextUtils.isEmpty(savedPassword)) {
            // If the previous attempt on this same SSID ended with passwordCleared true, the
            // restored text was typed by the user and stays editable and revealable. Otherwise it
            // starts masked behind the clear icon.
            if (FirmwareChecker.lastPasswordCleared && !TextUtils.isEmpty(wifiName) && wifiName.equals(FirmwareChecker.lastWifiName)) {
                passwordCleared = true;
            } else {
                passwordCleared = false;
            }
            skipTextWatch = true;
            passwordEdit.setText(savedPassword);
        } else {
            passwordCleared = true;
            passwordEdit.setText("");
        }
        refreshPasswordInput();
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
        passwordEyeCheckBox.setChecked(false);
        if (PreferenceHelper.getInstance().getBoolean("WIFI_PWD_IS_SAVED", true)) {
            savePasswordText.setSelected(true);
        } else {
            savePasswordText.setSelected(false);
        }
    }

    /** 刷新密码输入框的显示 */
    private void refreshPasswordInput() {
        // There are three states. An untouched saved password shows dots with the clear icon.
        // Otherwise the eye state picks visible text with eye-on, or dots with eye-closed.
        boolean passwordShown = passwordEyeCheckBox.isChecked();
        if (passwordCleared) {
            if (passwordShown) {
                // 如果是显示密码的明文
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                passwordEyeCheckBox.setButtonDrawable(R.drawable.ic_eye_on);
            } else {
                // 不是显示密码的明文
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEyeCheckBox.setButtonDrawable(R.drawable.ic_eye_close);
            }
        } else {
            // 使用点来做为密码输入框的文字显示
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordEyeCheckBox.setButtonDrawable(R.drawable.ic_clear);
        }
    }

    private void checkAndConnect() {
        final String password = passwordEdit.getText().toString();
        final String wifiName = wifiNameText.getText().toString();
        // Checks run in order: a missing SSID shows a message, an empty password asks the user to
        // confirm an open network, and any other password must be ASCII only.
        if (TextUtils.isEmpty(wifiName)) {
            getHelper().showMessage(R.string.tips_wifi_name);
        } else if (TextUtils.isEmpty(password)) {
            getHelper().showConfirmDialog(R.string.tips_wifi_no_password_prompt, new SimpleDialogCallback() {
                @Override
                public void onConfirm(SimpleDialogFragment simpleDialogFragment) {
                    startBarcodeScan(wifiName, password);
                }

                @Override
                public void onCancel(SimpleDialogFragment simpleDialogFragment) {
                }
            });
        } else {
            // Matches one or more characters in 0x00–0x7F. "pass123" passes, while "pässword"
            // fails on the umlaut and only shows a message.
            Pattern p = Pattern.compile("^[\\x00-\\x7F]+$");
            Matcher m = p.matcher(password);
            if (password.length() > 0 && !m.matches()) {
                getHelper().showMessage(R.string.tips_wifi_password_incorrect);
            } else {
                startBarcodeScan(wifiName, password);
            }
        }
    }

    private void startBarcodeScan(String wifiName, String password) {
        // The password is stored only when the save toggle is selected. Otherwise an empty string
        // overwrites any earlier value for this SSID.
        PreferenceHelper.getInstance().putString("WIFI_NAME_PWD_" + wifiName, savePasswordText.isSelected() ? password : "");
        Intent intent = new Intent(this, GenerateAndScanBarcodeActivity.class);
        intent.putExtra("wifiName", wifiName);
        intent.putExtra("wifiPassword", password);
        if (switchWifi) {
            intent.putExtra("switchWifi", switchWifi);
            intent.putExtra("show_did", showDid);
        }
        // These static fields outlive this activity, so the next restoreSavedPassword for the same
        // SSID knows whether the stored text was typed by the user.
        FirmwareChecker.lastPasswordCleared = passwordCleared;
        FirmwareChecker.lastWifiName = wifiName;
        startActivity(intent);
        // In switch mode this screen stays on the back stack beneath the scan screen, so back
        // returns here.
        if (!switchWifi) {
            finish();
        }
    }

    private String getCurrentWifiName() {
        String s = null;
        WifiAdmin wifiAdmin = new WifiAdmin(ConfigWifiActivity.this);
        int wifiNetworkState = wifiAdmin.getWifiState(ConfigWifiActivity.this);
        // 1 means the phone is connected through wifi
        if (1 == wifiNetworkState) {
            s = wifiAdmin.getSsid();
            // Drops the first and last characters when the value starts with a quote and is longer
            // than two. For example, the eight-character "\"Home\"" becomes Home.
            if (s != null && s.startsWith("\"") && s.length() > 2) {
                s = s.substring(1, s.length() - 1);
            }
        }
        // Null when the Wi-Fi state is not 1; refreshWifiInfo treats that like an empty name.
        return s;
    }

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        AntsLog.d("ConfigWifiActivity", "onReceive network change");
        // Each connectivity change reloads the SSID and saved password, replacing whatever was
        // typed.
        refreshWifiInfo();
        }
    };

    private void registerNetworkReceiver() {
        AntsLog.d("ConfigWifiActivity", "register mNetworkConnectChangeReceiver.");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Priority only affects ordering among receivers of ordered broadcasts.
        intentFilter.setPriority(1000);
        registerReceiver(networkChangeReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        AntsLog.d("ConfigWifiActivity", "unregister mNetworkConnectChangeReceiver.");
        unregisterReceiver(networkChangeReceiver);
    }

    private void checkWifiConnected() {
        // Only prompts. The dialog's OK opens system Wi-Fi settings, and the network receiver
        // refreshes the SSID once connectivity changes.
        if (!getHelper().isWifiConnected()) {
            getHelper().showDialog(R.string.msg_connect_your_mobile_to_wifi, R.string.ok, new SimpleDialogCallback() {
                @Override
                public void onCancel(SimpleDialogFragment dialogFragment) {

                }
                @Override
                public void onConfirm(SimpleDialogFragment dialogFragment) {
                    Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(wifiSettingsIntent);
                }
            });
        }
    }
}
