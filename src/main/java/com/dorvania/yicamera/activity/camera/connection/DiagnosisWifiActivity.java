/*
 * Runs the Wi-Fi diagnosis steps as fragments in one container. The first fragment is added only
 * on a fresh start, and each later one arrives through FragmentCallback, replacing the current
 * fragment and joining the back stack. Back and navigation pop one step at a time and finish once
 * the stack is empty. Any PingEvent on RxBus also finishes the page.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.dialog.FragmentCallback;
import com.dorvania.yicamera.event.model.PingEvent;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.fragment.DiagnosisWifiFirstFragment;
import com.syvolin.log.AntsLog;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 问题诊断-WiFi
 */

public class DiagnosisWifiActivity extends CameraConnectionRootActivity implements FragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_wifi);
        setTitle(R.string.bind_proposal_solution);
        setToolbarBackgroundResource(R.color.white);
        setBaseLineVisible(true);

        // Skipped on recreation because the fragment manager restores the existing fragment;
        // adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new DiagnosisWifiFirstFragment()).commit();
        }
        subscribeExitEvent();
    }

    @Override
    public void onFragmentReady(Fragment fragment) {
        // addToBackStack lets back return to the previous step rather than leave the activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    public void onNavigationIconClick(View v) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    Subscription subscription;

    /**
     * The subscription is released in onDestroy, so a later PingEvent won't reach this page.
     */
    private void subscribeExitEvent() {
        subscription = RxBus.getInstance().observe(PingEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PingEvent>() {
            @Override
            public void call(PingEvent connectionExitEvent) {
                AntsLog.d("DiagnosisWifiActivity", "rxbus call ConnectionExitEvent");
                finish();
            }
        });
    }

    private void unsubscribeExitEvent() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeExitEvent();
    }
}
