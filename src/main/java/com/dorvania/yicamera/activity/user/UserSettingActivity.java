/*
 * Shows user settings: traffic statistics, a version check, a video decode toggle, a hidden debug
 * toggle and logout. Clicks on the rows arrive in onClick, which dispatches by view id. A switch
 * row can be flipped by tapping the row, and each change is saved to PreferenceHelper through
 * onSwitchChanged. The decode setting falls back to a device-model check when nothing is stored.
 * Logout asks for confirmation, then clears the user and opens the login screen in a fresh task.
 */
package com.dorvania.yicamera.activity.user;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.base.AppUpgradeChecker;
import com.dorvania.yicamera.base.HdDeviceFilter;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.dorvania.yicamera.permission.PermissionListener;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.tencent.bugly.beta.Beta;
import com.syvolin.log.AntsLog;

import java.util.List;

public class UserSettingActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener {

    private zjSwitch decodeSwitch;
    private zjSwitch debugSwitch;

    /**
     * Loaded from the "isUserSettingDebug" preference in onCreate and used only to set the debug
     * switch's initial state.
     */
    private boolean debugEnabled = false;

    /**
     * Requested before the version check in the China region.
     */
    private String[] phonePermissions = new String[]{Manifest.permission.READ_PHONE_STATE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_setting);
        setTitle(R.string.user_setting);
        
        // The China region hides the version-check row, while other regions keep it visible.
        if (RegionHelper.isChina()) {
            findView(R.id.llCheckVersion).setVisibility(View.GONE);
        }

        findView(R.id.llTrafficStatistics).setOnClickListener(this);
        findView(R.id.llCheckVersion).setOnClickListener(this);
        findView(R.id.llDecode).setOnClickListener(this);
        findView(R.id.btnLogout).setOnClickListener(this);
        findView(R.id.llDebug).setOnClickListener(this);

        int isDoDecode = HdDeviceFilter.getInstance().checkPhoneModel();
        // A stored "isHardDecode" value wins; without one, the default is true only when
        // checkPhoneModel returns 1, and any other result gives false.
        boolean isHardDecode = PreferenceHelper.getInstance().getBoolean("isHardDecode", (isDoDecode == 1));
        LabelLayout llDecodeSwitch = (LabelLayout) findView(R.id.llDecode);
        decodeSwitch = (zjSwitch) llDecodeSwitch.getIndicatorView();
        decodeSwitch.setOnSwitchChangedListener(this);
        decodeSwitch.setChecked(isHardDecode);

        debugEnabled = PreferenceHelper.getInstance().getBoolean("isUserSettingDebug", false);
        LabelLayout llDebug = (LabelLayout) findView(R.id.llDebug);
        debugSwitch = (zjSwitch) llDebug.getIndicatorView();
        debugSwitch.setOnSwitchChangedListener(this);
        debugSwitch.setChecked(debugEnabled);
        // The debug row is hidden once set up; its switch still holds the stored value.
        llDebug.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The base class handles every click first, then this switch acts on the row's id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llCheckVersion:
                 if(RegionHelper.isChina()) {
                    // Asks for READ_PHONE_STATE with request code 102; the outcome is delivered to
                    // permissionCallback.
                    PermissionHelper.getInstance(this).requestPermissions(this, 102, permissionCallback, phonePermissions);
                } else {
                     // Other regions start the app upgrade check directly, with no permission
                     // step.
                     AppUpgradeChecker.getInstance().checkUpgrade(this, false);
                 }
                break;
            case R.id.btnLogout:
                getHelper().showConfirmDialog(R.string.sure_logout, new SimpleDialogCallback() {
                    @Override
                    public void onConfirm(SimpleDialogFragment dialog) {
                        // Clears the session before leaving; CLEAR_TASK together with NEW_TASK
                        // drops the current back stack, so Back from the login screen cannot
                        // return here.
                        UserManager.getInstance().logout(getApplicationContext());
                        Intent intent = new Intent(UserSettingActivity.this, LoginPlatformInternationalActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onCancel(SimpleDialogFragment dialog) {
                    }
                });
                break;
            case R.id.llDecode:
                // A row tap saves the flipped state, then flips the switch to match; for example,
                // checked true saves false and then unchecks it.
                onSwitchChanged(decodeSwitch, !decodeSwitch.isChecked());
                decodeSwitch.setChecked(!decodeSwitch.isChecked());
                break;
            case R.id.llTrafficStatistics:
                openActivity(TrafficStatisticsActivity.class);
                break;
            case R.id.llDebug:
                AntsLog.d("UserSettingActivity", "onClick llDebug");
                onSwitchChanged(debugSwitch, !debugSwitch.isChecked());
                debugSwitch.setChecked(!debugSwitch.isChecked());
                break;
        }
    }

    /**
     * A grant does nothing further here; a denial still runs the Bugly upgrade check with both
     * flags false.
     */
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode, List<String> perms) {

        }

        @Override
        public void onPermissionDenied(int requestCode) {
            Beta.checkUpgrade(false, false);
        }
    };

    /**
     * Saves a switch's new state. The debug switch stores "isUserSettingDebug" and sets the
     * ConfigStore log switch, while the decode switch stores "isHardDecode".
     */
    @Override
    public void onSwitchChanged(zjSwitch obj, boolean status) {
        PreferenceHelper.getInstance().putBoolean("isHardDecode", status);
        if (obj == debugSwitch) {
            AntsLog.d("UserSettingActivity", "onSwitchChanged obj==swDebug status=" + status);
            PreferenceHelper.getInstance().putBoolean("isUserSettingDebug", status);
            // ConfigStore takes an int, so true becomes 1 and false becomes 0.
            ConfigStore.setLogSwitch(status ? 1 : 0);
        } else if (obj == decodeSwitch) {
            AntsLog.d("UserSettingActivity", "onSwitchChanged obj==swDecode status=" + status);
            PreferenceHelper.getInstance().putBoolean("isHardDecode", status);
        }
    }

}
