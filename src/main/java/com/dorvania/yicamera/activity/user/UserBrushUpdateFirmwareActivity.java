/*
 * Drives a firmware update through a bound UpdateFirmwareTcpService and mirrors its progress on
 * screen. Binding starts in onCreate. Once connected, the activity hands the service its handler
 * and starts a query. The service then reports back through handler messages that start the
 * upload, move the progress bar, finish with a version string, or fail. The fields canExit,
 * updateFinished and retryCount are shared by these paths and decide what back navigation and
 * failure handling do, and a failure shows a retry button that restarts the query.
 */
package com.dorvania.yicamera.activity.user;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.service.UpdateFirmwareTcpService;
import com.dorvania.yicamera.util.WifiAdmin;
import com.dorvania.yicamera.view.UserFirmwareUpdatingView;
import com.syvolin.log.AntsLog;

public class UserBrushUpdateFirmwareActivity extends SimpleBarRootActivity {

    private Button nextButton;
    private Button retryButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView transferText;
    private UserFirmwareUpdatingView updatingView;
    private TextView firmwareText;
    private TextView wifiText;

    /**
     * True only after showError, so back navigation leaves normally once an update has failed; the
     * retry button sets it false again.
     */
    private boolean canExit = false;
    private boolean uploading = false;
    /**
     * Set when the finish message arrives; from then on back navigation returns to the main screen
     * instead of showing the wait alert.
     */
    private boolean updateFinished = false;
    /**
     * Counts query retries triggered by message 9; see that case in the handler for how it wraps.
     */
    private int retryCount = 0;

    /**
     * Null until onServiceConnected runs, which is also where the handler is handed over, so the
     * retry button (made visible only by showError) is reached after it is set.
     */
    private UpdateFirmwareTcpService tcpService;
    private boolean serviceBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_brush_update_firmware);
        setTitle(R.string.user_brush_update_firmware_title);
        setBaseLineVisible(true);
        setBaseBackgroundResource(R.color.white);
        nextButton = findView(R.id.btnNext);
        retryButton = findView(R.id.btnRetry);
        progressText = findView(R.id.tvProgress);
        transferText = findView(R.id.tvTransfer);
        progressBar = findView(R.id.pbUpload);
        firmwareText = findView(R.id.tvFirmware);
        updatingView = findView(R.id.ivPic);
        wifiText = findView(R.id.tvCurWifi);

        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);

        // Binding completes asynchronously; the first query is started only in onServiceConnected.
        bindUpdateService();
    }

    @Override
    public void onBackPressed() {
        // While the update is in progress neither canExit nor updateFinished is set, so back only
        // shows an alert and the screen stays open.
        if (canExit) {
            super.onBackPressed();
        }
        else if (updateFinished) {
            backToMain();
        }
        else {
            showQuitDialog(true);
        }
    }

    @Override
    public void onNavigationIconClick(View view) {
        // Same three-way choice as onBackPressed, so the toolbar icon and the back key behave
        // alike.
        if (canExit) {
            super.onNavigationIconClick(view);
        }
        else if (updateFinished) {
            backToMain();
        }
        else {
            showQuitDialog(true);
        }
    }

    private void showQuitDialog(boolean autoFinish) {
        // With true the user gets only an informational alert and nothing else happens; with false
        // a confirm dialog returns to the main screen on confirm and does nothing on cancel.
        if (autoFinish) {
            getHelper().showAlert(R.string.user_brush_update_auto_finish, null);
        } else {
            getHelper().showConfirm(R.string.user_brush_update_cancel, new SimpleDialogCallback() {
                @Override
                public void onConfirm(SimpleDialogFragment dialogFragment) {
                    backToMain();
                }

                @Override
                public void onCancel(SimpleDialogFragment dialogFragment) {

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                backToMain();
                break;
            case R.id.btnRetry:
                // Puts the screen back into its in-progress state before asking the service to
                // query again.
                canExit = false;
                progressBar.setProgress(0);
                progressText.setText("0%");
                transferText.setText(R.string.user_brush_update_firmware_transfer);
                updatingView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_update_firmware_tips));
                updatingView.startUpdating();
                firmwareText.setText(R.string.user_brush_update_firmware_wait_note);
                retryButton.setVisibility(View.INVISIBLE);
                wifiText.setVisibility(View.INVISIBLE);
                tcpService.startQuery();
                break;
        }
    }

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity,
     * the main thread, and the view updates below run there. Message codes are matched as plain
     * numbers; the log tags name the ones they mark.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message message) {
            switch(message.what){
                case 3://升级开始
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_START");
                    // The upload begins only once the service reports the start, not when the
                    // query is issued.
                    tcpService.startUpload();
                    transferText.setText(R.string.user_brush_update_firmware_transfer);
                    break;
                case 1:
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_CANCEL");
                    break;
                case 5:
                case 6:
                case 7:
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_PROCESS_UPLOADING");
                    progressBar.setProgress(message.arg1);
                    progressText.setText(message.arg1 + "%");
                    // From 70 percent on, the label switches to the updating text; for example
                    // arg1 = 72 shows 72% with that label, while 69 keeps the transfer label.
                    if (message.arg1 >= 70) {
                        transferText.setText(R.string.user_brush_update_firmware_updating);
                        uploading = true;
                    }
                    break;
                case 2://升级上传完毕
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_FINISH");
                    progressBar.setProgress(100);
                    progressText.setText("100%");
                    updatingView.finishUpdating();
                    uploading = false;
                    updateFinished = true;
                    // message.obj carries the version string that is appended to the version label
                    // on success.
                    final String curVersion = ((String )message.obj);
                    // The success screen replaces the progress views about a second later, so the
                    // bar is first seen full at 100%.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.INVISIBLE);
                            progressText.setVisibility(View.INVISIBLE);
                            updatingView.stopUpdating();
                            updatingView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_update_fireware_success_tips));
                            transferText.setText(R.string.user_brush_update_firmware_success);
                            String field = getString(R.string.user_brush_update_firmware_version) + curVersion;
                            firmwareText.setText(field);
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                    break;
                case 0://升级异常
                    AntsLog.d("UserBrushUpdateFirmwareActivity", "MSG_ERR");
                    updatingView.stopUpdating();
                    showError((String)message.obj);
                    break;
                case 9:
                    // With retryCount starting at 0, the first three of these messages each
                    // restart the query (the count goes 0, 1, 2, then 3 after the increment), and
                    // the fourth reaches showError and resets the count before the increment
                    // below.
                    if (retryCount == 3) {
                        retryCount = 0;
                        updatingView.stopUpdating();
                        showError((String)message.obj);
                    } else {
                        if (tcpService != null) {
                            tcpService.startQuery();
                        }
                    }
                    retryCount++;
                    break;
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AntsLog.i("UserBrushUpdateFirmwareActivity", "onServiceDisconnected()");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AntsLog.i("UserBrushUpdateFirmwareActivity", "onServiceConnected()");
            serviceBound = true;
            tcpService = ((UpdateFirmwareTcpService.LocalBinder)service).getService();
            // The handler must be set before startQuery so that the service's replies reach this
            // activity.
            tcpService.setHandler(handler);
            tcpService.startQuery();
        }
    };

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate before the superclass teardown.
        unbindUpdateService();
        super.onDestroy();
    }

    private void bindUpdateService(){
        Intent intent = new Intent(this,UpdateFirmwareTcpService.class);
        AntsLog.i("UserBrushUpdateFirmwareActivity", "bindService()");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindUpdateService(){
        AntsLog.i("UserBrushUpdateFirmwareActivity", "unBindService() start....");
        // serviceBound is set only in onServiceConnected, so if the activity is destroyed before
        // the connection arrives no unbind is attempted.
        if (serviceBound) {
            AntsLog.i("UserBrushUpdateFirmwareActivity", "unBindService() flag");
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void backToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the front and closes
        // the activities above it, rather than stacking a new instance; finish closes this screen
        // either way.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void showError(String errType) {
        // Halts the service's upload, messaging and query before the failure screen is shown;
        // canExit then becomes true, so back leaves normally and retry restarts from a fresh
        // query.
        tcpService.stopUpload();
        tcpService.stopMsg();
        tcpService.stopQuery();

        transferText.setText(R.string.user_brush_update_firmware_fail);
        updatingView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user_brush_update_firmware_err_tips));
        firmwareText.setText("");
        retryButton.setVisibility(View.VISIBLE);
        canExit = true;
        // When the phone is not on the syvolin_restore network, a hint naming it is shown; a null
        // SSID also shows the hint.
        if (!"syvolin_restore".equals(getCurrentWifiSsid())) {
            wifiText.setText(Html.fromHtml(String.format(getString(R.string.user_brush_update_firmware_wifi_disconnect), "syvolin_restore")));
            wifiText.setVisibility(View.VISIBLE);
        } else {
            wifiText.setVisibility(View.INVISIBLE);
        }
    }

    private String getCurrentWifiSsid() {
        String ssid = null;
        WifiAdmin wifiAdmin = new WifiAdmin(this);
        // The SSID is read only when getWifiState returns 1; otherwise null is returned.
        if (1 == wifiAdmin.getWifiState(this)) {
            ssid = wifiAdmin.getSsid();
            // strip the surrounding quotes of the reported SSID
            if (ssid != null && ssid.startsWith("\"") && ssid.length() > 2) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }
        return ssid;
    }
}
