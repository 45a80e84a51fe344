/*
 * Shows a menu of four binding problems. The invalid-barcode row opens ResetCameraActivity, and
 * the other three open ProposalSolutionActivity with the clicked row's view tag as diagnosisType;
 * each row logs its own event. While alive, it listens on RxBus for PingEvent and closes itself
 * when one arrives, subscribing in onCreate and unsubscribing in onDestroy.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.PingEvent;
import com.syvolin.log.AntsLog;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BindDiagnosisActivity extends CameraConnectionRootActivity {
    private RelativeLayout invalidBarcodeLayout;
    private RelativeLayout errorWifiLayout;
    private RelativeLayout timeoutLayout;
    private RelativeLayout notAboveLayout;
    private TextView wifiPwdErrorText;
    private TextView invalidQrText;
    /**
     * Held so onDestroy can end the bus subscription; otherwise the bus would keep calling
     * finish() on, and referencing, a destroyed activity.
     */
    Subscription eventSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_diagnosis);
        setTitle(R.string.bind_problem_diagnosis);
        setToolbarBackgroundResource(R.color.white);
        setBaseLineVisible(true);
        bindViews();
        subscribeExitEvent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeExitEvent();
    }

    private void bindViews() {
        invalidBarcodeLayout = (RelativeLayout) findView(R.id.diagnosis_invalid_barcode);
        errorWifiLayout = (RelativeLayout) findView(R.id.diagnosis_error_wifi);
        timeoutLayout = (RelativeLayout) findView(R.id.diagnosis_timeout);
        notAboveLayout = (RelativeLayout) findView(R.id.diagnosis_not_above);
        // The activity itself handles clicks, and onClick tells the four rows apart by view id.
        invalidBarcodeLayout.setOnClickListener(this);
        errorWifiLayout.setOnClickListener(this);
        timeoutLayout.setOnClickListener(this);
        notAboveLayout.setOnClickListener(this);
        wifiPwdErrorText = (TextView) findView(R.id.tvWifiPwdError);
        invalidQrText = (TextView) findView(R.id.tvInvalidQR);

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onNavigationIconClick(View v) {
        finish();
    }

    /**
     * Event and navigation order differ between rows, but each recognised click sends exactly one
     * event and opens one screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.diagnosis_invalid_barcode:
                openActivity(ResetCameraActivity.class);
                StatisticHelper.sendYiEvent(this, YiEvent.PageProblemDiagnosis_DeviceTypeError);
                break;
            case R.id.diagnosis_error_wifi:
                openProposal(v);
                StatisticHelper.sendYiEvent(this, YiEvent.PageProblemDiagnosis_WifiFailed);
                break;
            case R.id.diagnosis_timeout:
                StatisticHelper.sendYiEvent(this, YiEvent.PageProblemDiagnosis_BindTimeout);
                openProposal(v);
                break;
            case R.id.diagnosis_not_above:
                StatisticHelper.sendYiEvent(this, YiEvent.PageProblemDiagnosis_NoneAbove);
                openProposal(v);
                break;

            default:
                break;
        }
    }
    /**
     * The row's tag from the layout must be non-null because toString() is called on it; its text
     * becomes the diagnosisType extra.
     */
    private void openProposal(View view) {
        Intent intent = new Intent(this, ProposalSolutionActivity.class);
        intent.putExtra("diagnosisType", view.getTag().toString());
        startActivity(intent);
    }

    private void subscribeExitEvent(){
        // Delivery is moved to the main thread so finish() runs on the UI thread whatever thread
        // posted the PingEvent.
        eventSubscription = RxBus.getInstance().observe(PingEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PingEvent>() {
                    @Override
                    public void call(PingEvent pingEvent) {
                        AntsLog.d("BindDiagnosisActivity", "rxbus call ConnectionExitEvent");
                        finish();
                    }
                });
    }
    private void unsubscribeExitEvent(){
        // The checks let this run even if no subscription was made or it has already ended.
        if(eventSubscription != null && !eventSubscription.isUnsubscribed()) eventSubscription.unsubscribe();
    }
}
