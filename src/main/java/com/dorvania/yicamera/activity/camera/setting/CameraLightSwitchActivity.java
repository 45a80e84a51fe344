/*
 * A three-choice picker for the light switch mode: 1 always on, 0 always off, 2 automatic. The
 * mode is read from the "LightSwitch" extra and changed only in memory; no camera command is sent
 * here. On exit the new mode goes back to the caller as a result only if it differs from the
 * starting one.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.view.LabelLayout;

public class CameraLightSwitchActivity extends SimpleBarRootActivity {
    private LabelLayout llAuto;
    private LabelLayout llOn;
    private LabelLayout llOff;
    //1: Always on, 0: Always off, 2: Automatic
    private int lightSwitch = 0;
    /**
     * Starting value, compared with the current choice on exit to decide whether to return a
     * result.
     */
    private int initialLightSwitch = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_light_switch);
        setTitle(R.string.light_switch);
        llAuto = (LabelLayout) findView(R.id.llAuto);
        llOn = (LabelLayout) findView(R.id.llOn);
        llOff = (LabelLayout) findView(R.id.llOff);
        llAuto.setOnClickListener(this);
        llOn.setOnClickListener(this);
        llOff.setOnClickListener(this);

        // A missing extra gives -1, which matches no choice, so all three icons start enabled.
        lightSwitch = getIntent().getIntExtra("LightSwitch", -1);
        initialLightSwitch = lightSwitch;
        // A disabled icon marks the current choice; e.g. mode 1 disables the On icon and enables
        // the other two.
        llAuto.getIconView().setEnabled(lightSwitch != 2);
        llOn.getIconView().setEnabled(lightSwitch != 1);
        llOff.getIconView().setEnabled(lightSwitch != 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llAuto:
                lightSwitch = 2;
                break;
            case R.id.llOn:
                lightSwitch = 1;
                break;
            case R.id.llOff:
                lightSwitch = 0;
                break;
        }
        // Refreshes the icons after each tap with the same rule used in onCreate.
        llAuto.getIconView().setEnabled(lightSwitch != 2);
        llOn.getIconView().setEnabled(lightSwitch != 1);
        llOff.getIconView().setEnabled(lightSwitch != 0);
    }

    @Override
    public void onNavigationIconClick(View view) {
        // Example: starting at 0, tapping Auto and then Off ends at 0 again, so no result is set.
        if (initialLightSwitch == lightSwitch) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("LightSwitch", lightSwitch);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The hardware back key uses the same result logic as the toolbar button.
        onNavigationIconClick(null);
    }
}
