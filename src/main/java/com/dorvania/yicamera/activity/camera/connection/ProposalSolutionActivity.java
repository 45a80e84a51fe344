/*
 * onCreate chooses the image, text and button label once from the diagnosisType extra. Only the
 * Wi-Fi case is remembered, and it decides which screen Next opens. A PingEvent subscription, held
 * from onCreate until onDestroy, closes the screen when pairing restarts.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.PingEvent;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The suggested fix for a pairing problem, by the diagnosisType string (the tag of the
 * BindDiagnosisActivity row): "1" the camera could not join the Wi-Fi, which goes on to the Wi-Fi
 * checks of DiagnosisWifiActivity; "2" the pairing timed out and anything else, which go on to
 * resetting the camera. Closes, like the other pairing screens, when pairing restarts (PingEvent).
 */
public class ProposalSolutionActivity extends CameraConnectionRootActivity {
    private boolean wifiProblem;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proposal_solution);
        setTitle(R.string.bind_proposal_solution);
        setToolbarBackgroundResource(R.color.white);
        setBaseLineVisible(true);
        String diagnosisType = getIntent().getStringExtra("diagnosisType");
        ImageView image = findView(R.id.ivProposal);
        TextView text = findView(R.id.tvProposal);
        Button button = findView(R.id.btnNext);
        // A missing extra is null, so it matches neither 1 nor 2 and takes the last branch.
        wifiProblem = "1".equals(diagnosisType);
        if (wifiProblem) {
            image.setImageResource(R.drawable.img_diagnosis_wifi_first);
            text.setText(R.string.proposal_wifi);
            button.setText(R.string.proposal_check_wifi);
        } else if ("2".equals(diagnosisType)) {
            image.setImageResource(R.drawable.img_diagnosis_timeout);
            text.setText(R.string.proposal_timeout);
            button.setText(R.string.connection_reset_camera);
        } else {
            image.setImageResource(R.drawable.img_diagnosis_error_firmware);
            // Only this case has a region-specific text, with a separate string for China.
            text.setText(RegionHelper.isChina() ? R.string.bind_diagnosis_description_not_above_china : R.string.proposal_other);
            button.setText(R.string.connection_reset_camera);
        }
        button.setOnClickListener(this);
        // Events are delivered on the main thread, so finish runs on the UI thread.
        subscription = RxBus.getInstance().observe(PingEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PingEvent>() {
            @Override
            public void call(PingEvent pingEvent) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the bus subscription so a later PingEvent no longer reaches this finished screen.
        subscription.unsubscribe();
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar arrow both simply finish this screen.
        finish();
    }

    @Override
    public void onNavigationIconClick(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNext) {
            // This screen stays open under the next one, so Back returns here; a PingEvent still
            // closes it.
            openActivity(wifiProblem ? DiagnosisWifiActivity.class : ResetCameraActivity.class);
        }
    }
}
