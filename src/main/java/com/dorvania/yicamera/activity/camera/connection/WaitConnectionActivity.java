/*
 * Walks the user through resetting the camera, then sends them on to ConfigWifiActivity. On
 * Android 8.1 and later, the reset-done button first checks that a location provider is on and
 * that location permission is held, showing a settings dialog or a permission request as needed;
 * earlier versions go straight on. When the user leaves for system settings or a permission
 * prompt, resumeCheckPending makes the next onResume run the check once more. The no-voice link
 * asks for camera permission. Any PingEvent on RxBus closes the screen, until onDestroy drops the
 * subscription.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.LinkRouter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.PingEvent;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.dorvania.yicamera.permission.PermissionListener;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.syvolin.log.AntsLog;

import java.util.List;

import rx.functions.Action1;
import rx.android.schedulers.AndroidSchedulers;
import rx.Subscription;

public class WaitConnectionActivity extends CameraConnectionRootActivity implements View.OnClickListener {
    /**
     * Both flags are recomputed on every check rather than reused from an earlier one.
     */
    private boolean hasLocationPermission;
    private boolean locationEnabled;
    private final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private String[] cameraPermissions = {Manifest.permission.CAMERA};
    /**
     * Set when the user is sent to location settings or to a permission prompt. onResume on 8.1
     * and later clears it after one re-check, so each hand-off triggers at most one re-check.
     */
    private boolean resumeCheckPending;
    /**
     * Only denials are acted on: request 103 leads to the QR scanner or the link router, and
     * request 110 still proceeds to Wi-Fi setup. A grant does nothing here.
     */
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode, List<String> grantedPermissions) {
        }

        @Override
        public void onPermissionDenied(int requestCode) {
            // 103 is the camera permission request, 110 the location permission request
            if (requestCode == 103) {
                LinkRouter linkRouter = LinkRouter.getInstance();
                // The target type is set before routing, so the router knows where the user goes
                // after the camera permission is granted.
                linkRouter.setTargetType(1001);
                // For the scheme "yunyi.none" the app version QR scanner opens with INTENT_FROM=3;
                // any other scheme is handed to the router.
                if ("yunyi.none".equals(linkRouter.getScheme())) {
                    Intent intent = new Intent(com.dorvania.yicamera.activity.camera.connection.WaitConnectionActivity.this, AppVersionQRCodeScanActivity.class);
                    intent.putExtra("INTENT_FROM", 3);
                    startActivity(intent);
                } else {
                    linkRouter.route(com.dorvania.yicamera.activity.camera.connection.WaitConnectionActivity.this);
                }
            } else if (requestCode == 110) {
                // A denied location permission does not block setup; the flow continues to Wi-Fi
                // configuration anyway.
                goToConfigWifi();
            }
        }
    };
    /**
     * Held so onDestroy can stop the PingEvent listener; it is set by subscribeCameraReady in
     * onCreate.
     */
    Subscription eventSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_connection);
        setTitle(R.string.connection_set_camera);
        setToolbarBackgroundResource(R.color.white);
        setBaseLineVisible(true);
        TextView tvResetHint = findView(R.id.tvResetHint);
        tvResetHint.setText(Html.fromHtml(getString(R.string.wait_orange_light)));
        findView(R.id.tvNOVoice).setOnClickListener(this);
        findViewById(R.id.btnResetSuccess).setOnClickListener(this);
        final ImageView cameraAnimView = findView(R.id.ivCameraAnim);
        // Posted so the drawable is read once the view is attached. The isRunning check avoids
        // restarting frames that are already running.
        cameraAnimView.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animationDrawable = (AnimationDrawable) cameraAnimView.getDrawable();
                if (!animationDrawable.isRunning()) {
                    animationDrawable.start();
                }
            }
        });
        // Subscribed in onCreate and released in onDestroy, so a PingEvent can close the screen at
        // any point in between.
        subscribeCameraReady();
        StatisticHelper.sendYiEvent(this, YiEvent.PageCameraConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // O_MR1 is API 27; below it the location re-check never runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            if (resumeCheckPending) {
                // One re-check per pending flag: the flag is reset after the call, whether the
                // call ended in a prompt, in Wi-Fi setup or in nothing.
                requestLocationPermission();
                resumeCheckPending = false;
            }
        }

    }

    /**
     * Re-check used after the user comes back. If neither the GPS nor the network provider is on,
     * it only logs and leaves the user here. If one is on, it either requests the location
     * permissions under code 110 or, when hasPermissions reports them held, goes to Wi-Fi setup.
     */
    private void requestLocationPermission() {
        LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            AntsLog.D("location service enabled");
            locationEnabled = true;
        } else {
            locationEnabled = false;
        }

        if (!locationEnabled) {
            AntsLog.D("location service disabled");
        } else {
            hasLocationPermission = PermissionHelper.getInstance(this).hasPermissions(locationPermissions);
            if (!hasLocationPermission) {
                PermissionHelper.getInstance(this).requestPermissions(null, 110, permissionCallback, locationPermissions);
            } else {
                goToConfigWifi();
            }
        }

    }

    /**
     * Picks one of four paths from two facts. With providers off and permission held, it shows the
     * open-location dialog. With providers off and permission missing, it shows the combined
     * message. With providers on and permission missing, it shows the warning before requesting.
     * With both present, it goes straight to Wi-Fi setup.
     */
    private void checkLocationBeforeConfig() {
        locationEnabled = false;
        hasLocationPermission = PermissionHelper.getInstance(this).hasPermissions(locationPermissions);
        LocationManager locationManager = (LocationManager) getSystemService(Service.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            AntsLog.D("location service enabled");
            locationEnabled = true;
        } else {
            locationEnabled = false;
        }
        if (!locationEnabled && hasLocationPermission) {//未开定位
            getHelper().showButtonDialog(R.string.open_location_message, R.string.cancel, R.string.permission_to_set, new SimpleDialogCallback() {
                @Override
                public void onNegativeClick(SimpleDialogFragment dialog) {

                }

                @Override
                public void onPositiveClick(SimpleDialogFragment dialog) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    // Arming the flag makes the next onResume re-run the check when the user
                    // returns from location settings.
                    resumeCheckPending = true;
                }
            });
        } else if (!locationEnabled && !hasLocationPermission) {//未开定位且未开定位权限
            getHelper().showButtonDialog(R.string.open_location_permission_message, R.string.cancel, R.string.permission_to_set, new SimpleDialogCallback() {
                @Override
                public void onNegativeClick(SimpleDialogFragment dialog) {

                }

                @Override
                public void onPositiveClick(SimpleDialogFragment dialog) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    // Same settings screen and flag as the dialog above; only the message differs.
                    resumeCheckPending = true;
                }
            });
        } else if (!hasLocationPermission) {//未开定位权限
            requestLocationPermissionWithWarn();
        } else {
            goToConfigWifi();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvNOVoice:
                // Recorded as the no-voice-prompt path before the camera permission is asked for.
                StatisticHelper.sendYiEvent(WaitConnectionActivity.this, YiEvent.PageCameraConfig_NoVoicePrompt);
                // Request code 103 routes a grant to the QR-scan or link-router path in
                // permissionCallback.
                PermissionHelper.getInstance(this).requestPermissions(this, 103, permissionCallback, cameraPermissions);
                break;
            case R.id.btnResetSuccess:
                // Location is checked before Wi-Fi setup only on 8.1 and later; older versions
                // skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    checkLocationBeforeConfig();
                } else {
                    goToConfigWifi();
                }
                break;
        }
    }

    private void subscribeCameraReady() {
        // Events are delivered on the main thread, so finish is called there. The event's contents
        // are not read.
        eventSubscription = RxBus.getInstance().observe(PingEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PingEvent>() {
                    @Override
                    public void call(PingEvent pingEvent) {
                        finish();
                    }
                });
    }

    private void unsubscribeCameraReady() {
        // Guarded so onDestroy works if the subscription was never made or has already ended.
        if (eventSubscription != null && !eventSubscription.isUnsubscribed()) {
            eventSubscription.unsubscribe();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribeCameraReady();
    }

    private void goToConfigWifi() {
        // No extras are passed, unlike the switch path from SwitchWifiActivity. This screen
        // finishes so Back from setup does not return here, then it logs the has-voice-prompt
        // event.
        Intent intent = new Intent(this, ConfigWifiActivity.class);
        startActivity(intent);
        finish();
        StatisticHelper.sendYiEvent(WaitConnectionActivity.this, YiEvent.PageCameraConfig_HasVoicePrompt);
    }

    /**
     * Explains why location is needed before asking. Only Continue makes the code-110 request and
     * arms resumeCheckPending; Cancel just dismisses the dialog.
     */
    private void requestLocationPermissionWithWarn(){
        getHelper().showButtonDialog(R.string.bind_location_warn, R.string.cancel, R.string.area_select_continue_button, new SimpleDialogCallback() {
            @Override
            public void onNegativeClick(SimpleDialogFragment dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositiveClick(SimpleDialogFragment dialog) {
                dialog.dismiss();
                PermissionHelper.getInstance(WaitConnectionActivity.this).requestPermissions(null, 110, permissionCallback, locationPermissions);
                resumeCheckPending = true;
            }
        });
    }
}
