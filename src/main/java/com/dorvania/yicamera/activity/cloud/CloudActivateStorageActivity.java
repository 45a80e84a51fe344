/*
 * Shows the order summary for a free cloud storage plan and lets the user activate it now or
 * later. The plan arrives as a CloudFreeInfo in the launching intent, and its price is always
 * shown as zero. Activating sends an activation request; on success it queues a device sync and
 * then fetches the device's server info. That info decides between a success popup and a conflict
 * dialog, and the conflict path also turns cloud backup off. Both the popup's close button and the
 * dialog's confirm finish with RESULT_OK, while "later" finishes without setting a result.
 */
package com.dorvania.yicamera.activity.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudFreeInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.Map;

public class CloudActivateStorageActivity extends SimpleBarRootActivity {
    /**
     * Read from the intent in onCreate and used by every later request for its serviceId; it is
     * never reassigned.
     */
    private CloudFreeInfo chargeInfo;
    /**
     * Kept as a field because the success popup shows the same text again after activation.
     */
    private String recordTimeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_activate_storage);
        setTitle(R.string.cloud_activate_storage_title);
        // The caller must put a CloudFreeInfo under this key, because the following lines read its
        // fields with no null check.
        chargeInfo = (CloudFreeInfo) getIntent().getSerializableExtra("cschargeinfo");
        TextView paymentOrderPrice = (TextView) findView(R.id.paymentOrderPrice);
        TextView paymentOrderDeviceName = (TextView) findView(R.id.paymentOrderDeviceName);
        TextView paymentOrderRecordTime = (TextView) findView(R.id.paymentOrderRecordTime);
        TextView paymentOrderServiceDate = (TextView) findView(R.id.paymentOrderServiceDate);
        // The price is always zero, passed as a double, so the format string needs a
        // floating-point placeholder.
        paymentOrderPrice.setText(String.format(getString(R.string.cloud_payment_order_price), 0D));
        paymentOrderDeviceName.setText(CloudApi2.getDeviceNickname(this, chargeInfo.serviceId, ""));
        paymentOrderServiceDate.setText(TimeUtil.formatDateRange(chargeInfo.startTime, chargeInfo.endTime));
        recordTimeText = CloudApi2.getRecordTimeText(this, chargeInfo.quota, chargeInfo.used);
        paymentOrderRecordTime.setText(recordTimeText);
        // Both buttons route to onClick below, which dispatches them by view id.
        findView(R.id.activateNow).setOnClickListener(this);
        findView(R.id.activateLater).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.activateNow:
                activateStorage();
                break;
            case R.id.activateLater:
                finish();
                break;
            // This id belongs to the success popup's view, which registers this activity as its
            // click listener in showSuccessPopup.
            case R.id.closePopWindow:
                finishWithResult();
                break;
        }
    }

    private void activateStorage() {
        showLoading();
        // Whatever the outcome, the callback first dismisses the loading indicator started just
        // above.
        CloudApi2.activateService(chargeInfo.serviceId, "", CloudApi2.getUserId(), "0", chargeInfo.title, "", new CloudApi2.ResultCallback<Map<String, Object>>() {
            @Override
            public void onResult(boolean isSucceed, int
                    errorCode, Map<String, Object> result) {
                dismissLoading();
                if (isSucceed) {
                    // The sync is queued before the server check, and the result of that check
                    // picks which screen the user sees next.
                    DevicesManager.getInstance().queueDeviceSync(chargeInfo.serviceId);
                    checkActivationResult();
                } else if (errorCode == 51010) {
                    // the order has not been paid yet
                    getHelper().showConfirmDialog(R.string.cloud_order_not_pay_prompt, R.string.ok, new SimpleDialogCallback() {
                        @Override
                        public void onConfirm(SimpleDialogFragment simpleDialogFragment) {
                            // Confirm opens the order list with cloudOrderIsSuccess set to false,
                            // and cancel leaves the user on this screen.
                            Intent intent = new Intent(CloudActivateStorageActivity.this, CloudMyOrderActivity.class);
                            intent.putExtra("cloudOrderIsSuccess", false);
                            startActivity(intent);
                        }

                        @Override
                        public void onCancel(SimpleDialogFragment simpleDialogFragment) {
                        }
                    });
                } else if (errorCode == 51020) {
                    // Any failure code other than the two handled here only dismisses the loading
                    // indicator and shows no message.
                    getHelper().showToast(R.string.cloud_mi_home_invalid);
                }
            }
        });
    }

    private void checkActivationResult() {
        // The same id, 1, is passed to hideProgress in both callbacks, so the indicator is cleared
        // on success and on error.
        showProgress(1);
        DevicesManager.getInstance().fetchServerDeviceInfo(chargeInfo.serviceId, new CloudCallback<ServerDeviceInfo>() {
            @Override
            public void onSuccess(int code, ServerDeviceInfo serverDeviceInfo) {
                hideProgress(1);
                // Only routerBackup.enable equal to 1 counts as a conflict, so missing info, a
                // missing routerBackup, or enable 0 all show the success popup.
                if (serverDeviceInfo == null || serverDeviceInfo.routerBackup == null || serverDeviceInfo.routerBackup.enable != 1) {
                    showSuccessPopup();
                } else {
                    showConflictDialog();
                }
            }

            @Override
            public void onError(int code, Bundle bundle) {
                // A failed lookup is handled like a conflict: backup is switched off and the
                // conflict dialog is shown.
                hideProgress(1);
                AntsLog.d("CloudActivateStorageActivity", "onFailure");
                showConflictDialog();
            }
        });
    }

    private void showSuccessPopup() {
        View popView = getLayoutInflater().inflate(R.layout.pop_activate_success, null);
        // The close button's click reaches onClick, where the closePopWindow case finishes with
        // RESULT_OK.
        popView.findViewById(R.id.closePopWindow).setOnClickListener(this);
        ((TextView) popView.findViewById(R.id.activateServiceText)).setText(recordTimeText);
        PopupWindow popupWindow = new PopupWindow(popView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Focusable, so the popup receives touches and the back key while it is shown.
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // Dims the activity behind the popup to half alpha.
        getHelper().setBackgroundAlpha(0.5f, true);
    }

    private void showConflictDialog() {
        // The backup switch request runs asynchronously, and the dialog appears without waiting
        // for its result.
        setCloudBackup(false);
        getHelper().showConfirmDialog(R.string.cloud_people_statistics_video_backup_cloud_conflict_prompt2, R.string.ok, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment simpleDialogFragment) {
                // Confirm finishes with RESULT_OK, and cancel leaves the activity open.
                finishWithResult();
            }

            @Override
            public void onCancel(SimpleDialogFragment simpleDialogFragment) {
            }
        });
    }

    private void finishWithResult() {
        // Callers can tell this exit from activateLater, whose plain finish() leaves the default
        // canceled result.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void setCloudBackup(final boolean state) {
        CloudApi2.updateBackupSwitch(chargeInfo.serviceId, state, new CloudApi2.ResultCallback<Void>() {

            @Override
            public void onResult(boolean isSucceed, int errorCode, Void result) {
                // A failed update only shows a toast, and the device sync below is queued whether
                // or not the update succeeded.
                if (!isSucceed) {
                    getHelper().showToast(R.string.cloud_people_statistics_video_backup_cloud_conflict_prompt_toast);
                }
                DevicesManager.getInstance().queueDeviceSync(chargeInfo.serviceId);
            }
        });
    }

}
