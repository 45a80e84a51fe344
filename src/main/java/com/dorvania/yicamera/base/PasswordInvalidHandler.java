/*
 * Reacts when the camera SDK reports a rejected password. It fetches the device password from the
 * cloud and gives it to the camera, or disconnects the camera with an error code when that cannot
 * work. onPasswordInvalid schedules refreshPassword on the handler, and a failed request
 * reschedules it after 5 s while the camera still allows retries. A new password is applied 2 s
 * later through updatePasswordDelayed, and the SDK's statistics hooks are forwarded to
 * StatisticHelper. The Handler binds to the looper of the thread that constructs this object, so
 * every delayed step runs on that thread.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.PasswordInvalidProcesser;
import com.syvolin.log.AntsLog;

import java.util.HashMap;

public class PasswordInvalidHandler implements PasswordInvalidProcesser {
    private Context context;
    private Handler handler;

    public PasswordInvalidHandler(Context context) {
        handler = new Handler();
        this.context = context;
    }

    @Override
    public void onUmengEvent(String eventID, HashMap<String, String> params) {
        StatisticHelper.sendEventNoFirebase(context, eventID, params);
    }

    @Override
    public void onUmengTimeEvent(String eventID, int costTimes, HashMap<String, String> params) {
        StatisticHelper.sendTimedEvent(context, eventID, params, costTimes);
    }

    @Override
    public void onPasswordInvalid(final AntsCamera camera) {
        AntsLog.d("PasswordInvalidProcesserImpl", "onPasswordInvalid:" + (camera != null ? camera.getUID() : "null"));
        checkPasswordDelayed(camera, 0);
    }

    /**
     * Nothing is scheduled when no user is logged in; since retries also pass through here, a
     * retry chain stops once the user logs out.
     */
    private void checkPasswordDelayed(final AntsCamera camera, int delay) {
        if (UserManager.getInstance().getUser().isLoggedIn()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 刷新密码
                    refreshPassword(camera);
                }
            }, delay);
        }
    }

    private void refreshPassword(final AntsCamera camera) {
        if (camera != null) {
            // A null camera, or one unknown to DevicesManager, is ignored and no error is reported
            // to the camera.
            DeviceInfo info = DevicesManager.getInstance().findDeviceByUid(camera.getUID());
            if (info != null) {
                String userName = UserManager.getInstance().getUser().getUserName();
                // supportsCloudStorage selects which HTTP client serves the request.
                HttpClientFactory.getClient(info.supportsCloudStorage()).getDevicePassword(userName, info.did, info.apiVersion, new CloudCallback<String>() {
                    @Override
                    public void onSuccess(int code, String newPassword) {
                        if (code == 20000) {
                            AntsLog.d("PasswordInvalidProcesserImpl", "onRefreshPasswordSuccess-from server");
                            // A reply equal to this fixed string ends with error -1004. Any other
                            // password is applied after 2 s only if the camera still allows
                            // retries; otherwise the camera gets -998.
                            if ("000000000000000".equals(newPassword)) {
                                camera.disconnect();
                                camera.receivePasswordError(-1004);
                            } else if (camera.canRetryConnect()) {
                                updatePasswordDelayed(camera, newPassword, 2000);
                            } else {
                                camera.disconnect();
                                camera.receivePasswordError(-998);
                            }
                        } else {
                            // Any code other than 20000 also ends with -998.
                            camera.disconnect();
                            camera.receivePasswordError(-998);
                        }
                    }

                    @Override
                    public void onError(int errorCode, Bundle headers) {
                        AntsLog.d("PasswordInvalidProcesserImpl", "doRefreshPasswordAndConnectCamera onFailure");
                        // On a request failure the whole refresh is retried after 5 s while
                        // canRetryConnect holds; otherwise the camera gets -1003.
                        if (camera.canRetryConnect()) {
                            checkPasswordDelayed(camera, 5000);
                        } else {
                            camera.disconnect();
                            camera.receivePasswordError(-1003);
                        }
                    }
                });
            }
        }
    }

    private void updatePasswordDelayed(final AntsCamera camera, final String newPassword, int delay) {
        AntsLog.d("PasswordInvalidProcesserImpl", "updatePasswordDelay");
        handler.postDelayed(new Runnable() {
            public void run() {
                // The password is stored locally and pushed to the camera only when it differs
                // from the one the camera already holds.
                if (!camera.isSamePasswrod(newPassword)) {
                    DevicesManager.getInstance().updateDeviceLocally(camera.getUID(), newPassword);
                    camera.updatePassword(newPassword);
                }
            }
        }, delay);
    }

}
