/*
 * Shows the outcome of binding a camera and then lets the user name it. It works in one of three
 * modes. With a bind key it polls the cloud until the server reports a result or two minutes pass.
 * Without a key it shows success at once for the uid in the intent. With the switchWifi flag it
 * shows a Wi-Fi switch screen. On success it stores the uid in preferences, refreshes the device
 * list and offers preset or typed names before finishing or opening a success page. Failure turns
 * the buttons into reset and diagnosis routes through LinkRouter. A PingEvent on RxBus finishes
 * the page.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareWaySelectActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.LinkRouter;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.CheckResult;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.BuildConfig;
import com.dorvania.yicamera.constants.RegionSuffix;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.PingEvent;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.dorvania.yicamera.permission.PermissionListener;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.util.HashMap;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ConnectionForBarcodeActivity extends CameraConnectionRootActivity implements View.OnClickListener {
    /**
     * Set by showSuccess and passed on to the share page and the bind-success page.
     */
    private String uid;
    /**
     * Filled only when refreshDevices completes after a success; while it is null, saveCameraName
     * refuses to save.
     */
    private DeviceInfo deviceInfo;
    /**
     * Reset on every onResume; reportResult measures the page duration from it.
     */
    private long pageStartTime;
    private long pageDuration;
    /**
     * Read from the "bindkey" extra; null means the camera is already bound and the uid comes from
     * the "uid" extra instead.
     */
    private String bindKey;
    /**
     * Start of the two-minute polling window used by checkBindKey and of the close-window duration
     * sent in onDestroy.
     */
    private long bindStartTime;
    /**
     * Keeps the result statistics from being sent more than once. showSuccess, showFailure and the
     * Wi-Fi-error link all set it.
     */
    private boolean resultReported;
    /**
     * When true, back and navigation simply finish, and the Wi-Fi error link does not count as a
     * bind result.
     */
    private boolean switchWifi;

    private RelativeLayout backgroundLayout;
    private ImageView bindImage;
    private TextView bindHint;
    private TextView wifiPasswdErrorView;
    private TextView deviceTypeErrorView;
    private Button nextButton;
    private Button problemDiagnosisButton;
    private Button shareButton;
    private LinearLayout cameraNameLayout;
    private TextView cameraNameTitle;
    private RelativeLayout successPicLayout;
    private BaseRecyclerAdapter cameraNameAdapter;
    private RecyclerView cameraNameList;
    private EditText cameraNameEdit;
    /**
     * Preset names loaded only by initCameraNameList, which runs from showSuccess.
     */
    String[] cameraNames;
    /**
     * Grid index of the preset that matches the name field, or -1 when none matches.
     */
    private int selectedNamePosition = -1;


    /**
     * Created with the activity, so posted polls run on the main thread and can touch views
     * directly.
     */
    private Handler handler = new Handler();
    /**
     * A single shared instance, so that removeCallbacks in showSuccess, showFailure and onDestroy
     * cancels whichever poll is pending.
     */
    private Runnable checkBindKeyRunnable = new Runnable() {
        @Override
        public void run() {
            checkBindKey();
        }
    };

    Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_for_barcode);
        setTitle(R.string.title_get_bind_result);
        setToolbarColor(getResources().getColor(R.color.white));
        backgroundLayout = (RelativeLayout) findView(R.id.llBackground);
        bindImage = (ImageView) findView(R.id.ivBind);
        bindHint = (TextView) findView(R.id.tvBindHint);
        bindHint.setText(getString(R.string.connected_wifi_handle_hint));
        nextButton = (Button) findView(R.id.next);
        nextButton.setOnClickListener(this);
        shareButton = (Button) findView(R.id.btnDeviceShare);
        shareButton.setOnClickListener(this);
        cameraNameLayout = (LinearLayout) findView(R.id.rlCameraNameModify);
        cameraNameTitle = (TextView) findView(R.id.tvCameraName);
        problemDiagnosisButton = (Button) findView(R.id.problemDiagnosis);
        problemDiagnosisButton.setOnClickListener(this);
        wifiPasswdErrorView = (TextView) findView(R.id.tvListenWifiPasswdError);
        wifiPasswdErrorView.setOnClickListener(this);
        wifiPasswdErrorView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        deviceTypeErrorView = (TextView) findView(R.id.tvListenDeviceTypeError);
        deviceTypeErrorView.setOnClickListener(this);
        deviceTypeErrorView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        successPicLayout = (RelativeLayout) findView(R.id.ivCameraSuccessPic);
        cameraNameList = (RecyclerView) findView(R.id.rvCameraNames);
        cameraNameEdit = (EditText) findView(R.id.etCameraName);

        bindStartTime = System.currentTimeMillis();
        bindKey = getIntent().getStringExtra("bindkey");
        switchWifi = getIntent().getBooleanExtra("switchWifi", false);
        // Picks the mode: the Wi-Fi switch screen with its animation, immediate success without a
        // bind key, or animated polling with a key.
        if (switchWifi) {
            findView(R.id.switchWifiSuccess).setVisibility(View.VISIBLE);
            findView(R.id.switchWifiSuccess).setOnClickListener(this);
            wifiPasswdErrorView.setText(R.string.connect_switch_wifi_listener_fail);
            wifiPasswdErrorView.setTextColor(getResources().getColor(R.color.wifi_password_error_color));
            bindImage.setImageResource(R.drawable.img_bind_g2);
            // Posted so the frame animation starts after the image view is attached; the drawable
            // is cast to AnimationDrawable, so the resource must be a frame animation.
            bindImage.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable animationDrawable = (AnimationDrawable) bindImage.getDrawable();
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                }
            });
        } else if (bindKey == null) {
            // No bind key, so nothing to poll; the uid from the intent is treated as already
            // bound.
            showSuccess(getIntent().getStringExtra("uid"));
        } else {
            bindImage.setImageResource(R.drawable.img_bind_g2);
            bindImage.post(new Runnable() {
                @Override
                public void run() {
                    AnimationDrawable animationDrawable = (AnimationDrawable) bindImage.getDrawable();
                    if (!animationDrawable.isRunning()) {
                        animationDrawable.start();
                    }
                }
            });
            // The first check runs as soon as the queue is free; later checks are rescheduled from
            // checkBindKey's callbacks.
            handler.post(checkBindKeyRunnable);
        }
        // Any PingEvent posted while this page lives finishes it.
        subscribeExitEvent();
        cameraNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After each edit the old highlight is cleared, then any preset equal to the
                // trimmed text is highlighted. For example, "Kitchen " with a trailing space still
                // matches the preset "Kitchen".
                String changNameText = s.toString().trim();
                if (selectedNamePosition != -1) {
                    setNameItemSelected(selectedNamePosition, false);
                    selectedNamePosition = -1;
                }
                for (int i = 0; i < cameraNames.length; i++) {
                    if (changNameText.equals(cameraNames[i])) {
                        setNameItemSelected(i, true);
                        selectedNamePosition = i;
                    }
                }
            }
        });
        cameraNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action hides the keyboard and is consumed; other actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(cameraNameEdit, ConnectionForBarcodeActivity.this);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any queued poll so the handler doesn't start another check for a closed page.
        handler.removeCallbacks(checkBindKeyRunnable);
        unsubscribeExitEvent();
        // Leaving before any result was reported is sent as a close-window event, with the time
        // elapsed since binding began.
        if (!resultReported && bindKey != null) {
            StatisticHelper.sendBindCloseWindowTime(this, System.currentTimeMillis() - bindStartTime);
            StatisticHelper.sendCheckBindResult(this, StatisticHelper.CheckBindKeyEventV2.CLOSE_WINDOW);
        }
    }

    /**
     * Asks the cloud whether the camera has claimed the bind key, and reschedules itself until a
     * final answer or the timeout. Within 120000 ms (2 × 60 × 1000) from bindStartTime, pending,
     * non-20000 and error replies post another check. After that they end in a local-timeout
     * failure.
     */
    private void checkBindKey() {
        if (bindKey == null) {
            return;
        }
        HttpClientFactory.getClient(false).checkBindKey(bindKey, new CloudCallback<CheckResult>() {
            @Override
            public void onSuccess(int code, CheckResult response) {
                AntsLog.d("ConnectionForBarcodeActivity", "checkBindKey onSuccess:" + response.toString());
                // Only response code 20000 reads ret; any other code is retried like a network
                // error.
                if (code == 20000) {
                    switch (response.ret) {
                        case 0: {
                            long dt = System.currentTimeMillis() - bindStartTime;
                            if (dt < 2 * 60 * 1000) {
                                // ret 0 means still pending. The server's checkAfter is used in
                                // seconds only within 1 to 20, so checkAfter 5 gives a 5000 ms
                                // delay, while 0 or 30 falls back to 3000 ms.
                                handler.postDelayed(checkBindKeyRunnable, response.checkAfter > 0 && response.checkAfter <= 20 ? response.checkAfter * 1000 : 3000);
                            } else {
                                showFailure(StatisticHelper.CheckBindKeyEventV2.FAILED_LOCAL_TIMEOUT);
                            }
                            break;
                        }
                        // ret 1 means bound; the server supplies the uid to show.
                        case 1:
                            showSuccess(response.uid);
                            break;
                        // Each negative ret maps to its own failure reason, and any other value
                        // maps to FAILED_SERVER_OTHER.
                        case -1:
                            showFailure(StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_ERROR);
                            break;
                        case -2:
                            showFailure(StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_BINDKEY_NOTFOUND);
                            break;
                        case -3:
                            showFailure(StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_BINDKEY_TIMEOUT);
                            break;
                        default:
                            showFailure(StatisticHelper.CheckBindKeyEventV2.FAILED_SERVER_OTHER);
                            break;

                    }
                } else {
                    long dt = System.currentTimeMillis() - bindStartTime;
                    if (dt < 2 * 60 * 1000) {
                        handler.postDelayed(checkBindKeyRunnable, 3000);
                    } else {
                        showFailure(StatisticHelper.CheckBindKeyEventV2.FAILED_LOCAL_TIMEOUT);
                    }
                }
            }

            @Override
            public void onError(int errorCode, Bundle errorMsg) {
                long dt = System.currentTimeMillis() - bindStartTime;
                if (dt < 2 * 60 * 1000) {
                    handler.postDelayed(checkBindKeyRunnable, 3000);
                } else {
                    showFailure(StatisticHelper.CheckBindKeyEventV2.FAILED_LOCAL_TIMEOUT);
                }
            }
        });
    }

    /**
     * Builds a three-column grid of preset names. Tapping one copies it into the name field with
     * the cursor at the end and redraws the grid so the tapped item takes the highlight colour.
     */
    private void initCameraNameList() {
        cameraNames = getResources().getStringArray(R.array.array_camera_name_preset);
        cameraNameList.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        cameraNameList.setLayoutManager(layoutManager);
        cameraNameAdapter = new BaseRecyclerAdapter(R.layout.item_camera_change_name) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.white));
                TextView cameraName = holder.getTextView(R.id.tvCameraName);
                // The selected preset is drawn in the highlight colour and the others in grey, so
                // notifyDataSetChanged is enough to move the highlight.
                cameraName.setTextColor(position == selectedNamePosition ? getResources().getColor(R.color.color_61ADFD) : getResources().getColor(R.color.color_A5A5A5));
                cameraName.setText(cameraNames[position]);
            }

            @Override
            public int getItemViewType(int position) {
                // Returning the position gives each item its own view type, so holders are never
                // recycled between positions.
                return position;
            }

            @Override
            public int getItemCount() {
                return cameraNames.length;
            }
        };
        cameraNameAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick2(View view, int position) {
                cameraNameEdit.setText(cameraNames[position]);
                cameraNameEdit.setSelection(cameraNameEdit.getText().length());
                cameraNameAdapter.notifyDataSetChanged();
                // Assigned after setText, because setText runs afterTextChanged, which resets
                // selectedNamePosition; the tap then sets it to the tapped index.
                selectedNamePosition = position;
            }
        });
        cameraNameList.setAdapter(cameraNameAdapter);
    }

    /**
     * Recolours one grid item in place without rebinding the adapter. The position is used as a
     * child index of the layout manager, so it addresses the item by its place among the laid-out
     * children.
     */
    private void setNameItemSelected(int clickPosition, boolean clickThisInfo) {
        View itemView = cameraNameList.getLayoutManager().getChildAt(clickPosition);
        TextView surface = (TextView) itemView.findViewById(R.id.tvCameraName);
        surface.setBackgroundResource(R.drawable.bg_rv_item_normal);
        surface.setTextColor(clickThisInfo ? getResources().getColor(R.color.color_61ADFD) : getResources().getColor(R.color.color_A5A5A5));
    }

    /**
     * Records a newly bound camera and resets its cached per-device state. The uid is prepended to
     * a comma-separated list, so a stored "A,B" becomes "uid,A,B". The PIN fingerprint and
     * region-suffixed alarm flags are removed, the freeze counters are reset, and the bind time is
     * stamped.
     */
    private void saveBindDevice(String uid) {
        String oldBindDeviceList = PreferenceHelper.getInstance().getString("NEW_BIND_DEVICE_LIST");
        PreferenceHelper.getInstance().putString("NEW_BIND_DEVICE_LIST", uid + "," + oldBindDeviceList);
        PreferenceHelper.getInstance().remove("PINCODE_FINGERPRINT" + uid);
        PreferenceHelper.getInstance().remove(uid + RegionSuffix.appendRegionSuffix("ALARM_FLAG"));
        PreferenceHelper.getInstance().remove(uid + RegionSuffix.appendRegionSuffix("ALARM_VIDEO_FLAG"));
        PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, -1L);
        PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, 1);
        PreferenceHelper.getInstance().putLong("DEVICE_BIND_TIME_PREFIX_" + uid, System.currentTimeMillis());
    }

    /**
     * Switches the page to its naming state, saves the bind locally, refreshes the device list and
     * reports success. The uid is kept so the share and name-save steps can use it.
     */
    private void showSuccess(final String uid) {
        this.uid = uid;
        AntsLog.d("ConnectionForBarcodeActivity", "showSuccess mUid=" + uid);
        // Stops polling so a queued check cannot later report a failure over the success screen.
        handler.removeCallbacks(checkBindKeyRunnable);
        setToolbarVisible(true);
        backgroundLayout.setBackgroundColor(getResources().getColor(R.color.white));
        bindHint.setVisibility(View.GONE);
        wifiPasswdErrorView.setVisibility(View.GONE);
        deviceTypeErrorView.setVisibility(View.GONE);
        cameraNameLayout.setVisibility(View.VISIBLE);
        saveBindDevice(uid);
        cameraNameTitle.setText(R.string.camera_share_device_bind_success_camera_name);
        shareButton.setVisibility(View.VISIBLE);
        bindImage.setVisibility(View.GONE);
        successPicLayout.setVisibility(View.VISIBLE);
        initCameraNameList();
        playSound(R.raw.voice_bind_success);
        // Drops any stale cached entry so the refresh that follows supplies the current record for
        // this uid.
        DeviceInfo info = DevicesManager.getInstance().findDeviceByUid(uid);
        if (info != null) {
            DevicesManager.getInstance().getDevices().remove(info);
        }
        DevicesManager.getInstance().refreshDevices(getApplicationContext(), new DevicesManager.OperationCallback() {
            @Override
            public void onComplete(boolean success, int resCode, Object result) {
                AntsLog.d("ConnectionForBarcodeActivity", " success: " + success);
                // deviceInfo is looked up again after the refresh; if it is still absent, saving a
                // name later shows a failure toast.
                deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
                refreshCameraInfo();
                // For this model the camera is connected and sent setSmartIaMode(1); the reply
                // handler and error handler do nothing.
                if (deviceInfo != null && deviceInfo.isModelHtwo1()) {
                    AntsCamera camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
                    camera.connect();
                    camera.getCommandHelper().setSmartIaMode(1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                        @Override
                        public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp data) {
                            handleDeviceInfo(data);
                        }

                        public void handleDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                        }

                        @Override
                        public void onError(int error) {

                        }
                    });
                }

            }
        });
        // Per-result statistics are sent only for the polling flow and only if nothing was
        // reported yet.
        if (!resultReported && bindKey != null) {
            StatisticHelper.sendBarcodeBindResult(this, StatisticHelper.BarcodeBindEvent.SUCCESS);
            StatisticHelper.sendCheckBindResult(this, StatisticHelper.CheckBindKeyEventV2.SUCCESS);
            resultReported = true;
        }
        // Page-level timing is reported on every call, independent of resultReported.
        reportResult(true, null);
    }

    /**
     * Stops polling, turns the page into a failure state with reset and diagnosis buttons, and
     * reports the given reason.
     */
    private void showFailure(StatisticHelper.CheckBindKeyEventV2 event) {
        setTitle(R.string.camera_bind_failed);
        handler.removeCallbacks(checkBindKeyRunnable);
        bindImage.setImageResource(R.drawable.img_bind_failure);
        bindHint.setText(getString(R.string.barcode_bind_fail));
        // The label matters: onClick chooses the next button's action by comparing its text with
        // the reset string.
        nextButton.setText(R.string.reset);
        wifiPasswdErrorView.setVisibility(View.GONE);
        deviceTypeErrorView.setVisibility(View.GONE);
        problemDiagnosisButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        if (!resultReported) {
            StatisticHelper.sendBarcodeBindResult(this, StatisticHelper.BarcodeBindEvent.FAIL_CHECK_BINDKEY);
            StatisticHelper.sendCheckBindResult(this, event);
            resultReported = true;
        }
        reportResult(false, event);
    }

    /**
     * Sends the time spent on the page with the result, plus a success or failure page event. It
     * returns early when pageStartTime is negative or not before now, so no duration of zero or
     * less is sent.
     */
    private void reportResult(boolean success, StatisticHelper.CheckBindKeyEventV2 event) {
        long time = System.currentTimeMillis();
        if (pageStartTime < 0 || pageStartTime >= time) {
            return;
        }
        pageDuration = time - pageStartTime;
        HashMap<String, String> values = new HashMap<String, String>();
        if (success) {
            values.put("result", "success");
        } else {
            values.put("result", "failed");
            // Only three server reasons get their own label. Every other event, such as
            // FAILED_LOCAL_TIMEOUT, is sent as "other".
            switch (event) {
            case FAILED_SERVER_BINDKEY_NOTFOUND:
                values.put("failedReason", "failed_server_bindkey_notfound");
                break;
            case FAILED_SERVER_BINDKEY_TIMEOUT:
                values.put("failedReason", "failed_server_bindkey_timeout");
                break;
            case FAILED_SERVER_ERROR:
                values.put("failedReason", "failed_server_error");
                break;
            default:
                values.put("failedReason", "other");
                break;
            }
        }
        StatisticHelper.sendYiEventTimeWithMap(this, YiEvent.PageGetBindResult, pageDuration, values);
        if (success) {
            StatisticHelper.sendYiEvent(this, YiEvent.PageBindSuccess);
        } else {
            StatisticHelper.sendYiEvent(this, YiEvent.PageGetBindResultFail);
        }
    }

    /**
     * Called once the device list refresh finishes; it shows the next button and prepares the name
     * field.
     */
    private void refreshCameraInfo() {
        nextButton.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift for
        // shared devices.
        if (deviceInfo != null && deviceInfo.shared) {
            shareButton.setVisibility(View.INVISIBLE);
        }
        if (deviceInfo != null) {
            cameraNameEdit.setHint(getString(R.string.welcome_user_yicamera));
        }
        cameraNameEdit.requestFocus();
    }

    @Override
    public void onNavigationIconClick(View v) {
        // In Wi-Fi switch mode, back and navigation close only this page, skipping the parent's
        // handling.
        if (switchWifi) {
            finish();
        } else {
            super.onNavigationIconClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        if (switchWifi) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
        case R.id.next:
            // The next button's action depends on its current label: the bind-service label
            // requests the camera permission, and reset routes through LinkRouter.
            if (nextButton.getText().equals(getString(R.string.bind_connect_service))) {
                PermissionHelper.with(this).request(this, 103, permissionCallback, permissions);
            } else if (nextButton.getText().equals(getString(R.string.reset))) {
                StatisticHelper.sendYiEvent(this, YiEvent.PageGetBindResult_Reset);
                LinkRouter.getInstance().setTargetType(1006);
                // With the "yunyi.none" scheme, the camera permission is requested instead of
                // routing.
                if ("yunyi.none".equals(LinkRouter.getInstance().getScheme())) {
                    PermissionHelper.with(this).request(this, 103, permissionCallback, permissions);
                } else {
                    LinkRouter.getInstance().route(this);
                }
            }

            // Checked separately from the branches above, so whenever the label reads the save
            // string, tapping saves the name.
            if (getString(R.string.camera_name_save).equals(nextButton.getText().toString())) {
                saveCameraName();
            }
            break;
        case R.id.problemDiagnosis:
            StatisticHelper.sendYiEvent(this, YiEvent.PageGetBindResult_ProblemDiagnosis);
            LinkRouter.getInstance().setTargetType(1005);
            if ("yunyi.none".equals(LinkRouter.getInstance().getScheme())) {
                PermissionHelper.with(this).request(this, 103, permissionCallback, permissions);
            } else {
                LinkRouter.getInstance().route(this);
            }
            break;
        case R.id.btnDeviceShare:
            intent = new Intent(this, DeviceShareWaySelectActivity.class);
            intent.putExtra("uid", uid);
            intent.putExtra("DEVICE_SHARE_FROM_BIND", true);
            startActivity(intent);
            StatisticHelper.onClick(this, StatisticHelper.ClickEvent.BIND_SHARE_DEVICE);
            break;
        case R.id.tvListenWifiPasswdError:
            LinkRouter.getInstance().setTargetType(1004);
            // In the polling flow, choosing the Wi-Fi error link counts as the bind result, so
            // onDestroy won't also report a close-window event.
            if (!switchWifi) {
                StatisticHelper.sendCheckBindResult(this, StatisticHelper.CheckBindKeyEventV2.WIFI_WRONG);
                resultReported = true;
            }
            if ("yunyi.none".equals(LinkRouter.getInstance().getScheme())) {
                PermissionHelper.with(this).request(this, 103, permissionCallback, permissions);
            } else {
                LinkRouter.getInstance().route(this);
            }
            break;
        case R.id.tvListenDeviceTypeError:
            LinkRouter.getInstance().setTargetType(1003);
            if ("yunyi.none".equals(LinkRouter.getInstance().getScheme())) {
                PermissionHelper.with(this).request(this, 103, permissionCallback, permissions);
            } else {
                LinkRouter.getInstance().route(this);
            }
            break;
        case R.id.switchWifiSuccess:
            Intent mainIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instance and closes
            // the pages above it.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(mainIntent);
            finish();
            break;
        default:
            break;
        }
    }

    private String[] permissions = {Manifest.permission.CAMERA};
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onPermissionGranted(int requestCode, List<String> perms) {

        }

        @Override
        public void onPermissionDenied(int requestCode) {
            Intent intent = new Intent(ConnectionForBarcodeActivity.this, AppVersionQRCodeScanActivity.class);
            intent.putExtra("INTENT_FROM", 3);
            startActivity(intent);
        }
    };

    /**
     * Applies the typed nickname through DevicesManager, then leaves the page. It needs deviceInfo
     * from the post-success refresh; without it, a toast is shown and nothing is saved.
     */
    private void saveCameraName() {
        final String newNickName = cameraNameEdit.getText().toString().trim();
        if (null == deviceInfo) {
            getToastHelper().showToast(R.string.failed_to_update_device);
            return;
        }
        // An empty or unchanged name skips the network call and goes straight on.
        if (!TextUtils.isEmpty(newNickName) && !newNickName.equals(deviceInfo.nickName)) {
            showProgress(1);
            DevicesManager.getInstance().setDeviceAlias(deviceInfo, newNickName, new DevicesManager.OperationCallback<Void>() {
                @Override
                public void onComplete(boolean success, int resCode, Void result) {
                    hideProgress(1);
                    if (success) {
                        finishOrOpenBindSuccess();
                    } else {
                        // On failure the field is reset to the stored nickname, so it doesn't keep
                        // a name that wasn't saved.
                        cameraNameEdit.setText(deviceInfo.nickName);
                        getToastHelper().showToast(R.string.failed_to_update_device);
                    }
                }
            });
        } else {
            finishOrOpenBindSuccess();
        }
    }

    /**
     * Opens the bind-success page only when the build flag allows it and the device is not shared;
     * otherwise it just finishes. Its callers reach it only after checking deviceInfo for null.
     */
    private void finishOrOpenBindSuccess() {
        if (BuildConfig.BIND_SUCCESS_PAGE_ENABLED && !deviceInfo.shared) {
            Intent intent = new Intent(this, CameraBindSuccessActivity.class);
            intent.putExtra("uid", uid);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * The main-thread observer finishes this page on any PingEvent, so a whole connection flow can
     * be closed with one post.
     */
    private void subscribeExitEvent() {
        subscription = RxBus.getInstance().observe(PingEvent.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PingEvent>() {
            @Override
            public void call(PingEvent connectionExitEvent) {
                AntsLog.d("ConnectionForBarcodeActivity", "rxbus call ConnectionExitEvent");
                finish();
            }
        });
    }

    /**
     * Called from onDestroy so the bus doesn't keep calling finish on a destroyed activity.
     */
    private void unsubscribeExitEvent() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    /**
     * Hides the soft keyboard for the field's window. Any exception from the system service is
     * caught and printed rather than thrown.
     */
    private void hideKeyboard(EditText editText, Context context) {
        if (context != null && editText != null) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
