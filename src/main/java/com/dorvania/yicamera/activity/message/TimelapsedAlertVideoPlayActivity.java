/*
 * Plays a time-lapse video inside a generic alert-video player base class, filled from the
 * TimelapsedPhotography passed in the "alertInfo" extra. initData hides the voice, full-video and
 * SOS controls and shows a start–end subtitle. Save and share act on the video file, while delete
 * goes through a confirmation and then TimelapsedManager.
 */
package com.dorvania.yicamera.activity.message;

import android.content.res.Configuration;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.TimelapsedManager;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.ShowEvent;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class TimelapsedAlertVideoPlayActivity extends BaseAlertVideoPlayActivity<TimelapsedPhotography> {
    @Override
    protected void initData() {
        setTitle(R.string.timelapsed_title);
        editButton.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.VISIBLE);
        voiceButton.setVisibility(View.GONE);
        fullVideoView.setVisibility(View.GONE);
        sosButton.setVisibility(View.GONE);
        data = getIntent().getParcelableExtra("alertInfo");
        videoPath = data.filePath;
        // Start and end times are multiplied by 1000L, so they are read as seconds and turned into
        // a long in milliseconds; for example, 90 becomes 90,000.
        subtitleView.setText(String.format("%s - %s", TimeUtil.formatToTimeStyle(data.startTime * 1000L),
                TimeUtil.formatToTimeStyle(data.endTime * 1000L)));
    }

    @Override
    protected String getDeviceUid() {
        return data.devUid;
    }

    @Override
    protected void saveImageAt(int i) {
        // Only index 0 is handled, saving the video at the alert time; any other index does
        // nothing.
        if (i == 0) {
            saveAlertVideo(getAlertTime());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The subtitle is hidden in landscape and shown again in portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void shareImageAt(int i) {
        // As with saving, only index 0 shares, using the file path set in initData.
        if (i == 0) {
            shareVideo(videoPath);
        }
    }

    @Override
    protected void onDialogNegative() {
        showLoading();
        List<TimelapsedPhotography> list = new ArrayList<>();
        list.add(data);
        // On success this posts a ShowEvent on RxBus and closes with RESULT_CANCELED. The onStart
        // branch dismisses loading and shows the delete-failed toast, leaving the screen open.
        TimelapsedManager.getInstance().deleteTimelapses(list, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                dismissLoading();
                getHelper().showToast(R.string.delete_success);
                RxBus.getInstance().post(new ShowEvent());
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onStart() {
                dismissLoading();
                getHelper().showToast(R.string.delete_failed);
            }
        });
    }

    @Override
    public void deleteAlert() {
        confirmWithDialog(R.string.timelapse_video_delete);
    }

    @Override
    protected long getAlertTime() {
        // createTime is scaled by 1000L like the subtitle times, giving milliseconds.
        return data.createTime * 1000L;
    }
}
