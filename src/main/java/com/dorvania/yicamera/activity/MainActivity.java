/*
 * Builds the tabbed home screen and routes incoming pushes to the right screen or tab. onCreate
 * adds all four tab fragments hidden in one transaction, then checks a tab button. The RadioGroup
 * listener turns that check into showTab, which hides the old fragment and shows the new one,
 * reports tab statistics and refreshes the newly shown fragment. Push routing reads and resets
 * shared static state in MiMessageReceiver, XGMessageReceiver and PushState. A StringPair
 * subscription, kept for the activity's whole life, marks unread messages. AlertMessageState is
 * loaded in onCreate and saved on every pause.
 */
package com.dorvania.yicamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.message.NotificationActivity;
import com.dorvania.yicamera.base.AlertMessageState;
import com.dorvania.yicamera.base.MiPushHelper;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.StatisticHelper.MainTabClickEvent;
import com.dorvania.yicamera.base.UserTipHelper;
import com.dorvania.yicamera.base.XgPushHelper;
import com.dorvania.yicamera.bean.deviceshare.DeviceMessagePushInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.StringPair;
import com.dorvania.yicamera.fragment.AlertFragment;
import com.dorvania.yicamera.fragment.CameraListFragment;
import com.dorvania.yicamera.fragment.CloudFragment;
import com.dorvania.yicamera.fragment.UserFragment;
import com.dorvania.yicamera.receiver.MiMessageReceiver;
import com.dorvania.yicamera.receiver.PushState;
import com.dorvania.yicamera.receiver.XGMessageReceiver;
import com.dorvania.yicamera.service.AntsGalleryManagerService;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Home screen and task root: a tab bar over the camera list, the alert messages, the cloud devices
 * and the user page. Each tab's fragment is added once and then shown or hidden. The int extra
 * main_fragment holds the id of the tab button to select, in onCreate and when a caller brings
 * this screen back with CLEAR_TOP and SINGLE_TOP (onNewIntent). On start it binds push to the
 * signed-in account and routes the push that opened the app.
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup tabGroup;
    private CameraListFragment cameraListFragment;
    private AlertFragment alertFragment;
    private CloudFragment cloudFragment;
    private UserFragment userFragment;
    /**
     * Null until the first showTab, which the tab check in onCreate triggers.
     */
    private Fragment currentFragment;
    /**
     * Time the current tab was shown (ms), used to compute its residence time when another tab
     * replaces it.
     */
    private long tabStartTime;
    /** Unread share or login messages, shown as a dot on the user page's message row. */
    private boolean hasUnreadMessage;
    /**
     * Unlike the base class's session subscription, this one lives from onCreate to onDestroy.
     */
    private Subscription pushSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Loaded before the tabs are built, so updateMessageDot below reads the stored count.
        AlertMessageState.load(this);

        // All four fragments go into one transaction and start hidden. Only showTab makes one
        // visible.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        cameraListFragment = addTab(transaction, new CameraListFragment(), "camera");
        alertFragment = addTab(transaction, new AlertFragment(), "alert");
        cloudFragment = addTab(transaction, new CloudFragment(), "cloud");
        userFragment = addTab(transaction, new UserFragment(), "user");
        transaction.commit();

        tabGroup = findView(R.id.mainTabBar);
        // The listener is set before the first check, so that check reaches showTab and sets
        // currentFragment.
        tabGroup.setOnCheckedChangeListener(this);
        findViewById(R.id.rbCloudTab).setVisibility(AppConfig.cloudEnabled ? View.VISIBLE : View.GONE);
        // Defaults to the camera tab when the extra is absent.
        switchTab(getIntent().getIntExtra("main_fragment", R.id.rbCameraTab));
        updateMessageDot();

        // Both push services are bound to the current account on every creation of this screen.
        MiPushHelper.syncUserAccount(this);
        XgPushHelper.registerAccount(this);
        // Keeps the album's video table in step with the signed-in user's media folder.
        startService(new Intent(this, AntsGalleryManagerService.class));
        // A share or login push that arrives while the app runs marks the user page's message row.
        pushSubscription = RxBus.getInstance().observe(StringPair.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<StringPair>() {
                    @Override
                    public void call(StringPair pair) {
                        // Any other pair value is ignored here.
                        if ("share".equals(pair.getSecond()) || "login".equals(pair.getSecond())) {
                            setHasUnreadMessage(true);
                        }
                    }
                });
        new UserTipHelper().showMainTips(this, (ViewGroup) findViewById(R.id.mainRelative));
        // Runs last because it may call switchTab, which needs the tab group and fragments in
        // place.
        routePush();
    }

    /** A fragment restored by the fragment manager is reused, so no tab is added twice. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T addTab(FragmentTransaction transaction, T fragment, String tag) {
        // After a process restore the manager already holds the tagged fragment. Returning it
        // keeps the fields pointing at the instances on screen.
        Fragment added = getSupportFragmentManager().findFragmentByTag(tag);
        if (added != null) {
            transaction.hide(added);
            return (T) added;
        }
        // The new fragment is added and hidden in the same transaction, so it never appears before
        // showTab.
        transaction.add(R.id.mainFragmentContainer, fragment, tag).hide(fragment);
        return fragment;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the new extras instead of the launching ones.
        setIntent(intent);
        // A default of 0 means no tab is switched, because resource ids are never 0. A new intent
        // without the extra leaves the current tab.
        int tabId = intent.getIntExtra("main_fragment", 0);
        if (tabId != 0) {
            switchTab(tabId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so alert state survives the process being killed in the background.
        AlertMessageState.save(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pushSubscription != null) {
            pushSubscription.unsubscribe();
        }
    }

    @Override
    public void onBackPressed() {
        // While the alert list is in edit mode, back leaves edit mode instead of leaving the app.
        if (currentFragment == alertFragment && alertFragment.isEditing()) {
            alertFragment.onRefreshRequested();
        } else {
            super.onBackPressed();
        }
    }

    /** Selects the tab of this button id (R.id.rbCameraTab, rbMessageTab, rbCloudTab, rbMyTab). */
    public void switchTab(int radioButtonId) {
        tabGroup.check(radioButtonId);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // RadioGroup reports -1 when its selection is cleared, and then no tab is shown.
        if (checkedId != -1) {
            showTab(checkedId);
        }
    }

    private void showTab(int tabId) {
        // Unknown ids fall through to the camera list.
        Fragment next = tabId == R.id.rbMessageTab ? alertFragment
                : tabId == R.id.rbCloudTab ? cloudFragment
                : tabId == R.id.rbMyTab ? userFragment : cameraListFragment;
        // Re-selecting the visible tab sends no statistics and no refresh.
        if (next == currentFragment) {
            return;
        }
        long now = System.currentTimeMillis();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
            // Example: camera list shown at 1000 ms, message tab picked at 4000 ms, so 3000 ms is
            // reported for the camera list.
            StatisticHelper.sendMainTabResidenceTime(this, tabEvent(currentFragment), now - tabStartTime);
        }
        // commitAllowingStateLoss avoids an exception when the switch comes after state was saved,
        // as onNewIntent can.
        transaction.show(next).commitAllowingStateLoss();
        currentFragment = next;
        tabStartTime = now;
        StatisticHelper.sendMainTabClick(this, tabEvent(next));
        // A hidden fragment skips its own reload on resume, so it is refreshed when shown.
        if (next.getView() != null) {
            if (next == alertFragment) {
                alertFragment.refreshPages();
            } else if (next == cloudFragment) {
                cloudFragment.refresh();
            } else if (next == userFragment) {
                userFragment.updateCameraCount();
                userFragment.updateMessageBadge();
            }
        }
    }

    private MainTabClickEvent tabEvent(Fragment fragment) {
        // Same mapping as showTab's. Anything not matched counts as the camera list.
        return fragment == alertFragment ? MainTabClickEvent.ALERT_FRAGMENT
                : fragment == cloudFragment ? MainTabClickEvent.CLOUD_FRAGMENT
                : fragment == userFragment ? MainTabClickEvent.USER_FRAGMENT : MainTabClickEvent.CAMERA_LIST_FRAGMENT;
    }

    /** Shows a dot on the messages tab while any camera has a new alert. */
    public void updateMessageDot() {
        ((RadioButton) findViewById(R.id.rbMessageTab)).setCompoundDrawablesWithIntrinsicBounds(0, 0,
                AlertMessageState.getCount() > 0 ? R.drawable.ic_user_msg_red_point : 0, 0);
    }

    /** The one-time tip over the camera list, below its network and coupon bars. */
    public void showListTips() {
        // Passes the list header height so the tip is placed below the list's header bars.
        new UserTipHelper().showListTips(this, (ViewGroup) findViewById(R.id.mainRelative),
                cameraListFragment.getListHeadHeight());
    }

    public boolean hasUnreadMessage() {
        return hasUnreadMessage;
    }

    public void setHasUnreadMessage(boolean hasUnreadMessage) {
        this.hasUnreadMessage = hasUnreadMessage;
        // The badge is refreshed at once, even while the user tab is hidden.
        userFragment.updateMessageBadge();
    }

    /**
     * Opens what the push that started the app points at. Mi pushes are handed to the XG state,
     * which MessageFragment reads to open the alert once its list has loaded. Share and login
     * pushes open their message screen, a cloud push its url, an alert the messages tab.
     */
    private void routePush() {
        // A Mi push is copied into XGMessageReceiver's state and cleared, so the single XG path
        // below handles both kinds.
        if (MiMessageReceiver.getIsMiPush()) {
            XGMessageReceiver.setPush(true, MiMessageReceiver.getUserId(), MiMessageReceiver.getDeviceId(),
                    MiMessageReceiver.getAlertTime(), MiMessageReceiver.getLocalVideo(), MiMessageReceiver.getType(),
                    MiMessageReceiver.getSubType(), MiMessageReceiver.getMessageType(), MiMessageReceiver.getUrl());
            MiMessageReceiver.resetMiPush();
        }
        // The flag is cleared first so the messages tab is forced only once per push.
        if (PushState.getFlag()) {
            PushState.setFlag(false);
            switchTab(R.id.rbMessageTab);
        }
        if (!XGMessageReceiver.getPushEnabled()) {
            return;
        }
        String type = XGMessageReceiver.getType();
        if ("share".equals(type) || "login".equals(type)) {
            DeviceMessagePushInfo info = new DeviceMessagePushInfo();
            info.setUid(XGMessageReceiver.getDeviceId());
            info.setUserId(XGMessageReceiver.getUserId());
            info.setType(type);
            info.setEventType(XGMessageReceiver.getSubType());
            Intent intent = new Intent(this, NotificationActivity.class);
            intent.putExtra("DEVICE_PUSH_MESSAGE", info);
            startActivity(intent);
            XGMessageReceiver.resetPush();
        } else if ("cloud".equals(type)) {
            if (!TextUtils.isEmpty(XGMessageReceiver.getUrl())) {
                WebViewActivity.launch(this, "", XGMessageReceiver.getUrl());
            }
            XGMessageReceiver.resetPush();
        } else {
            // Any other type is treated as an alert: the device id is left in AlertMessageState
            // and the messages tab is selected.
            AlertMessageState.placeholder = XGMessageReceiver.getDeviceId();
            switchTab(R.id.rbMessageTab);
        }
    }
}
