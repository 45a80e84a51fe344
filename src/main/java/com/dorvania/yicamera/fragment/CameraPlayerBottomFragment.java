/*
 * Bottom panel of the camera player for one camera uid: a radio tab bar over a pager that cannot
 * be swiped, with five pages for direction, presets, cruise, timelapse settings and player
 * messages. newInstance passes the uid and starting tab, onCreate builds the five child pages, and
 * onActivityCreated wires the pager and tab bar and looks up the DeviceInfo. Tab i always shows
 * pager page i. refreshTabs and updateTabVisibility show only the tabs the device supports and
 * select the first visible one; the remaining public methods relay commands to a child page or to
 * CameraPlayerV2Activity.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.adapter.FragmentArrayPagerAdapter;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.view.ScrollableViewPager;
import com.tutk.IOTC.AVIOCTRLDEFs;

public class CameraPlayerBottomFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * Static, so shared by all instances; stays 0 until the delayed measurement below runs.
     */
    public static int bottomHeight;
    private int selectedTab;//0,1,2,3,4
    private ScrollableViewPager pager;
    private DirectionCtrlFragment directionFragment;
    private PlayerMessageFragment messageFragment;
    private TimelapsedSettingFragment timelapseFragment;
    private PresetManageFragment presetFragment;
    private CruiseSettingFragment cruiseFragment;
    private RadioGroup contentGroup;
    RadioButton tab1Radio, tab2Radio, tab3Radio, tab4Radio, tab5Radio;
    DeviceInfo deviceInfo;
    private String uid;
    private View rootView;

    public static CameraPlayerBottomFragment newInstance(String uid, int index) {
        CameraPlayerBottomFragment fragment = new CameraPlayerBottomFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        args.putInt("bottom_tab_show_index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uid = getArguments().getString("uid");
            // Bundle.getInt returns 0 when the key is missing, so the first tab is the default.
            selectedTab = getArguments().getInt("bottom_tab_show_index");

            // Children exist only when arguments were given, so this fragment must be made through
            // newInstance.
            directionFragment = DirectionCtrlFragment.newInstance(uid);
            messageFragment = PlayerMessageFragment.newInstance(uid);
            presetFragment = PresetManageFragment.newInstance(uid);
            cruiseFragment = CruiseSettingFragment.newInstance(uid);
            timelapseFragment = TimelapsedSettingFragment.newInstance(uid);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_camera_player_bottom, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pager = (ScrollableViewPager) findViewById(R.id.viewpager);
        // Measured after 500 ms so the first layout pass has run and the height is known.
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rootView != null)
                    bottomHeight = rootView.getMeasuredHeight();
            }
        }, 500);
        tab2Radio = (RadioButton) findViewById(R.id.tab_2);
        tab1Radio = (RadioButton) findViewById(R.id.tab_1);
        tab3Radio = (RadioButton) findViewById(R.id.tab_3);
        tab4Radio = (RadioButton) findViewById(R.id.tab_4);
        tab5Radio = (RadioButton) findViewById(R.id.tab_5);
        // Page order matches the tab order, which onCheckedChanged, setSelectedTab and the
        // first-visible-tab loop rely on.
        pager.setAdapter(new FragmentArrayPagerAdapter(getChildFragmentManager(), directionFragment, presetFragment, cruiseFragment, timelapseFragment, messageFragment));
        // A limit of five keeps every page alive, so switching tabs does not rebuild them.
        pager.setOffscreenPageLimit(5);
        // Pages change only through the tab bar.
        pager.setScrollable(false);
        contentGroup = (RadioGroup) findViewById(R.id.content_rg);
        contentGroup.setOnCheckedChangeListener(this);

        // Null when no device has this uid; the model checks below are then skipped.
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        if (deviceInfo != null) {
            // Common-model devices start with the pager and tabs hidden; refreshTabs and
            // setTabSwitchMode can show them again.
            if (deviceInfo.isModelCommon()) {
                pager.setVisibility(View.GONE);
                contentGroup.setVisibility(View.GONE);
            }
            if (deviceInfo.isModelY19()) {
                tab2Radio.setVisibility(View.GONE);
                cruiseFragment.refreshCruiseModes();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.tab_1:
                selectedTab = 0;
                break;
            case R.id.tab_2:
                selectedTab = 1;
                break;
            case R.id.tab_3:
                selectedTab = 2;
                break;
            case R.id.tab_4:
                selectedTab = 3;
                break;
            case R.id.tab_5:
                selectedTab = 4;
                break;
        }
        // An unknown id leaves selectedTab unchanged, so the pager stays on its page.
        pager.setCurrentItem(selectedTab);
    }

    public void toggleTabBar() {
        if (contentGroup.getVisibility() == View.VISIBLE)
            contentGroup.setVisibility(View.GONE);
        else
            contentGroup.setVisibility(View.VISIBLE);
    }

    public void setMessageTime(long messageTime) {
        messageFragment.setSelectionByTime(messageTime);
    }

    public void refreshChildFragments() {
        // isAdded guards each child, since a page may not be attached yet.
        if (cruiseFragment != null && cruiseFragment.isAdded())
            cruiseFragment.refreshFromDevice();
        if (presetFragment != null && presetFragment.isAdded())
            presetFragment.refreshPresets();
    }

    public void setCruiseEnabled(boolean enabled) {
        cruiseFragment.setCruiseSwitch(enabled);
    }

    public void setDirectionEnabled(boolean isEnable) {
        directionFragment.setPanoramaButtonEnabled(isEnable);
    }

    public void onSettingsClicked() {
        ((CameraPlayerV2Activity) getActivity()).startTimer();
    }

    public void sendCruiseCommand(byte mode) {
        cruiseFragment.setCruiseMode(mode,false);
    }

    public void onUidChanged(String uid) {
        ((CameraPlayerV2Activity) getActivity()).onRecordFinished(uid);
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
        // Checking a radio fires onCheckedChanged, which moves the pager; RadioGroup ignores a
        // check of the id that is already checked, so then the pager is not moved, and values
        // outside 0 to 4 are only stored.
        if (selectedTab == 0)
            contentGroup.check(R.id.tab_1);
        else if (selectedTab == 1)
            contentGroup.check(R.id.tab_2);
        else if (selectedTab == 2)
            contentGroup.check(R.id.tab_3);
        else if (selectedTab == 3)
            contentGroup.check(R.id.tab_4);
        else if (selectedTab == 4)
            contentGroup.check(R.id.tab_5);

    }

    public int[] getTabLocation() {
        int location1[] = new int[]{0, 0};
        // Fills [x, y] with the presets tab's position on screen.
        tab2Radio.getLocationOnScreen(location1);
        return location1;
    }

    public RadioButton getTab2Radio() {
        return tab2Radio;
    }

    public void refreshTabs() {
        pager.setVisibility(View.VISIBLE);
        // With movement control the supported tabs are shown; a device without it jumps to the
        // messages page, 4; when neither check holds, only the pager is made visible.
        if (deviceInfo.hasMoveControl()) {
            updateTabVisibility();
            contentGroup.setVisibility(View.VISIBLE);
            directionFragment.setDeviceInfo(deviceInfo);
            directionFragment.refreshDirectionControl();
        } else if (deviceInfo.lacksMoveControl()) {
            pager.setCurrentItem(4);
        }
    }

    public void onDeviceInfoResp(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {
        if (timelapseFragment != null)
            timelapseFragment.onDeviceInfoReceived(deviceInfo);
    }

    public void notifyActivityReady() {
        if (getActivity() instanceof CameraPlayerV2Activity) {
            ((CameraPlayerV2Activity) getActivity()).checkPinCode();
        }
    }

    private void updateTabVisibility() {
        // Each capability tab also needs the device's favorite flag, and the timelapse tab below
        // needs shareType 0.
        if (deviceInfo != null && deviceInfo.isMoveControl() && deviceInfo.favorite)
            tab1Radio.setVisibility(View.VISIBLE);
        else
            tab1Radio.setVisibility(View.GONE);

        if (deviceInfo != null && deviceInfo.isPreset() && deviceInfo.favorite)
            tab2Radio.setVisibility(View.VISIBLE);
        else
            tab2Radio.setVisibility(View.GONE);

        if (deviceInfo.favorite && (deviceInfo.isPanoramaCruise() || deviceInfo.isPresetCruise() || deviceInfo.isAlldayCruise() || deviceInfo.isDefinedCruise() || deviceInfo.isMotionTrack())) {
            tab3Radio.setVisibility(View.VISIBLE);
            cruiseFragment.refreshCruiseModes();
        } else
            tab3Radio.setVisibility(View.GONE);

        tab4Radio.setVisibility(deviceInfo != null && deviceInfo.isLapseVideo() && deviceInfo.shareType == 0 ? View.VISIBLE : View.GONE);
        // The messages tab is always shown, so the first-visible loop below stops at index 4 at
        // the latest; for example, tabs 1 and 2 hidden and tab 3 shown gives selectedTab 2, the
        // cruise page.
        tab5Radio.setVisibility(View.VISIBLE);

        // select the first visible tab
        for (int i = 0; i < contentGroup.getChildCount(); i++) {
            if (contentGroup.getChildAt(i).getVisibility() == View.VISIBLE) {
                selectedTab = i;
                break;
            }
        }
        setSelectedTab(selectedTab);
    }

    public void setTabSwitchMode(boolean simpleMode) {
        // Acts only for common-model devices with movement control: simple mode shows just the
        // messages page and hides the bar, otherwise the saved tab comes back.
        if ((deviceInfo.isModelCommon() && deviceInfo.hasMoveControl())) {
            if (simpleMode)
                pager.setCurrentItem(4);
            else
                pager.setCurrentItem(selectedTab);
            contentGroup.setVisibility(simpleMode ? View.GONE : View.VISIBLE);
        }
    }
}
