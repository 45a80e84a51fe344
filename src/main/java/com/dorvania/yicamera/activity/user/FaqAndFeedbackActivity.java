/*
 * Help screen that offers an FAQ page, the feedback form and a switch for uploading device logs.
 * The switch state is kept in PreferenceHelper under "isUploadDeviceLog" and defaults to true when
 * it was never set. onCreate loads it into the switch. A tap on the switch or on its row ends in
 * onSwitchChanged, which writes the new value back.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;

public class FaqAndFeedbackActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener {
    /**
     * Only seeds the switch in onCreate; later changes are persisted, not stored here.
     */
    private boolean uploadLogEnabled = false;
    private LabelLayout uploadLogLayout;
    private zjSwitch uploadLogSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_and_feedback);
        setTitle(R.string.help_feedback);
        findView(R.id.llFAQ).setOnClickListener(this);
        findView(R.id.llFeedback).setOnClickListener(this);

        uploadLogLayout = (LabelLayout) findViewById(R.id.llUploadLog);
        uploadLogLayout.setOnClickListener(this);
        uploadLogEnabled = PreferenceHelper.getInstance().getBoolean("isUploadDeviceLog", true);
        // Assumes the row's indicator view is the switch; the cast fails if the layout supplies
        // another type.
        uploadLogSwitch = (zjSwitch) uploadLogLayout.getIndicatorView();
        uploadLogSwitch.setOnSwitchChangedListener(this);
        uploadLogSwitch.setChecked(uploadLogEnabled);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llFAQ:
                String url = "http://www.vendor-help.example/faq/help/index.html";
                // Regions are checked in order and the first match wins; an unlisted region keeps
                // the initial address.
                if (RegionHelper.isChina()){
                    url = "http://www.vendor-help.example/faq/help/index.html";
                } else if (RegionHelper.isUsa() || RegionHelper.isJapan()) {
                    url = "http://api.vendor-cloud.example/faq";
                } else if (RegionHelper.isIsrael() || RegionHelper.isEu()) {
                    url = "http://api.vendor-cloud.example/faq";
                } else if (RegionHelper.isTaiwan()) {
                    url = "http://api.vendor-cloud.example/faq";
                } else if (RegionHelper.isKorea()) {
                    url = "http://api.vendor-cloud.example/faq";
                } else if (RegionHelper.isSoutheastAsia()) {
                    url = "http://api.vendor-cloud.example/faq";
                }
                WebViewActivity.launch(this, "", url);

                break;
            case R.id.llFeedback:
                Intent intent = new Intent(FaqAndFeedbackActivity.this, FeedbackActivity.class);
                startActivity(intent);
                break;
            case R.id.llUploadLog:
                // A row tap saves the inverted state first and then flips the switch, so the
                // stored value matches what the switch will show. Example: with the switch on, a
                // row tap saves false and then sets the switch off.
                onSwitchChanged(uploadLogSwitch, !uploadLogSwitch.isChecked());
                uploadLogSwitch.setChecked(!uploadLogSwitch.isChecked());
                break;
            default:
                break;
        }
    }


    @Override
    public void onSwitchChanged(zjSwitch switch1, boolean onOff) {
        // Compares by identity, so only this screen's switch writes the preference.
        if (switch1 == uploadLogSwitch) {
            PreferenceHelper.getInstance().putBoolean("isUploadDeviceLog", onOff);
        }
    }
}
