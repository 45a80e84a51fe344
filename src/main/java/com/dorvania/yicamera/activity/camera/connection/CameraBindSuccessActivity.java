/*
 * Final screen after a camera is bound: it offers cloud storage or a return to normal use for the
 * camera whose id arrives in the "uid" intent extra. The text and image shown depend on the region
 * and on the static FirmwareChecker.appId that CameraTypeSelectActivity.selectCameraType sets
 * earlier in the flow, so a camera chosen as "h30" gets its own introduction. The buy button opens
 * a region-specific product chooser with the same uid, and the start button posts three events
 * over RxBus and closes the page.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalChooseProductActivity;
import com.dorvania.yicamera.activity.cloud.CloudServiceChooseActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.FirmwareChecker;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.ExitEvent;
import com.dorvania.yicamera.event.model.PingEvent;
import com.dorvania.yicamera.event.model.TextEvent;

public class CameraBindSuccessActivity extends SimpleBarRootActivity implements View.OnClickListener {
    private String cameraUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_bind_success);
        findView(R.id.btnBuyCloud).setOnClickListener(this);
        findView(R.id.btnStartUse).setOnClickListener(this);
        // This is null if the caller sent no "uid" extra, and it is then passed on as null both to
        // the cloud chooser and inside the TextEvent.
        cameraUid = getIntent().getStringExtra("uid");
        setBaseLineVisible(true);
        StatisticHelper.onClick(this, StatisticHelper.ClickEvent.PAGE_BIND_CLOUD);
        ImageView cloudServiceIntroduce = (ImageView) findView(R.id.cloudServiceIntroduce);
        // Outside China only the feature text changes; the introduction image stays as the layout
        // sets it unless the h30 branch below replaces it.
        if (!RegionHelper.isChina()) {
            ((TextView)findView(R.id.cloudServiceFeature)).setText(R.string.cloud_international_service_feature);
        }
        if (FirmwareChecker.appId.equals("h30")) {
            cloudServiceIntroduce.setImageResource(R.drawable.img_cloud_service_introduce_h30);
            TextView cloudIntroduceTitle = (TextView) findView(R.id.cloudIntroduceTitle);
            TextView cloudIntroduceSubtitle = (TextView) findView(R.id.cloudIntroduceSubTitle);
            cloudIntroduceTitle.setText(R.string.cloud_bind_success_H30_title);
            cloudIntroduceSubtitle.setText(R.string.cloud_bind_success_H30_subtitle);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBuyCloud:
                openCloudProductChooser();
                StatisticHelper.onClick(this, StatisticHelper.ClickEvent.BIND_BUY_CLOUD);
                break;
            case R.id.btnStartUse:
                StatisticHelper.onClick(this, StatisticHelper.ClickEvent.BIND_START_USE);
                // The events are posted in this fixed order, so a subscriber sees the ping first,
                // then the uid text, and the exit event last; finish runs only after all three are
                // posted.
                RxBus.getInstance().post(new PingEvent());
                RxBus.getInstance().post(new TextEvent(cameraUid));
                RxBus.getInstance().post(new ExitEvent());
                finish();
                break;
        }
    }

    private void openCloudProductChooser() {
        Intent intent = new Intent();
        intent.putExtra("uid", cameraUid);
        // This uses the same region test as onCreate, so the chooser matches the feature text the
        // user just saw.
        if (RegionHelper.isChina()) {
            intent.setClass(this, CloudServiceChooseActivity.class);
        } else {
            intent.setClass(this, CloudInternationalChooseProductActivity.class);
        }
        startActivity(intent);
    }
}
