/*
 * Shows a help screen with an animated image of where to scan, picked from the static
 * FirmwareChecker.deviceModel that the scan screen sets before binding. The OK button, back and
 * the navigation icon all close it, the OK press also logs an event, and onPause reports how long
 * the page was shown.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.constants.FirmwareChecker;

public class BarcodeTipsActivity extends CameraConnectionRootActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_tips);
        setTitle(R.string.use_barcode_tip_title);
        setToolbarColor(getResources().getColor(R.color.windowBackground));
        findView(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent after finish() is called; the activity reference is still
                // usable for the statistics call.
                BarcodeTipsActivity.this.finish();
                StatisticHelper.sendYiEvent(BarcodeTipsActivity.this, YiEvent.PageQRCodeTips_IKnow);
            }
        });

        final ImageView scanImage = (ImageView) findView(R.id.ivScanAnim);

        // Models not listed here keep whatever image the layout assigns.
        if("yunyi.camera.v1".equals(FirmwareChecker.deviceModel))
            scanImage.setImageResource(R.drawable.img_scan_barcode_g1);
        else if("yunyi.camera.htwo1".equals(FirmwareChecker.deviceModel))
            scanImage.setImageResource(R.drawable.img_scan_barcode_g2);
        else if("h19".equals(FirmwareChecker.deviceModel))
            scanImage.setImageResource(R.drawable.img_scan_barcode_g3);
        else if("yunyi.camera.mj1".equals(FirmwareChecker.deviceModel))
            scanImage.setImageResource(R.drawable.img_scan_barcode_g4);
        else if("h20".equals(FirmwareChecker.deviceModel))
            scanImage.setImageResource(R.drawable.img_scan_barcode_g5);
        else if("yunyi.camera.y20".equals(FirmwareChecker.deviceModel))
            scanImage.setImageResource(R.drawable.img_scan_barcode_g6);
        else if("y10".equals(FirmwareChecker.deviceModel))
            scanImage.setImageResource(R.drawable.img_scan_barcode_g7);
        else if("y19".equals(FirmwareChecker.deviceModel))
            scanImage.setImageResource(R.drawable.img_scan_barcode_g9);
        else if("h30".equals(FirmwareChecker.deviceModel))
            scanImage.setImageResource(R.drawable.img_scan_barcode_g8);

        // Starting the animation is posted so it runs once the view is attached rather than during
        // onCreate; the cast expects the shown image to be an AnimationDrawable, and the running
        // check avoids restarting one already playing.
        scanImage.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animationDrawable = (AnimationDrawable) scanImage.getDrawable();
                if (!animationDrawable.isRunning()) {
                    animationDrawable.start();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onNavigationIconClick(View v) {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pageDuration comes from the base class and is sent each time the page pauses.
        StatisticHelper.sendYiEventTime(this, YiEvent.PageQRCodeTips, pageDuration);
    }


}
