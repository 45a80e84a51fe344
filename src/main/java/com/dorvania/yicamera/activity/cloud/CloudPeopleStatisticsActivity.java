/*
 * Shows one camera's people-counting figures as day, week and month charts, and lets the user turn
 * counting on, choose a monitored area and set a time window. onCreate starts two cloud requests
 * in parallel. The device's server settings feed refreshViews and the switch rows. The hourly
 * count timeline is stored, folded into daily totals by buildMonthlyCounts, and then drawn by
 * updateCharts. A radio group and a three-page pager move together, and the summary strings worked
 * out while charting are shown for the selected tab. Each settings change builds a new statistics
 * object and sends it through saveStatistics, which makes it the current state only after the
 * server accepts it.
 */
package com.dorvania.yicamera.activity.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfoPeopleStatistics;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.ScrollableViewPager;
import com.dorvania.yicamera.view.zjSwitch;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The activity is the click, radio-group and switch listener for its own views; each handler's
 * switch on view ids decides which control fired.
 */
public class CloudPeopleStatisticsActivity extends SimpleBarRootActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, com.dorvania.yicamera.view.OnSwitchChangedListener {
    /**
     * Holds hourly counts keyed by hour-start time in milliseconds, and is held at class level,
     * not per instance. The timeline request fills it, the day chart and the show-data row read
     * it, and onDestroy resets it to null.
     */
    public static SortedMap<Long, Integer> peopleCountData = null;
    /**
     * Value passed to a chart's left axis when every count it plots is zero.
     */
    private final float maxPercent = 100;
    /**
     * Step sizes for walking hour and day keys: 3,600,000 ms per hour and 86,400,000 ms per day.
     */
    private final long hourMillis = 1000 * 60 * 60;
    private final long dayMillis = 1000 * 60 * 60 * 24;
    /**
     * Read from the launching Intent and true when the extra is absent. When false, the switch row
     * is disabled and refreshViews never shows counting as on.
     */
    private boolean openCloud;
    private AntsCamera camera;
    /**
     * The 31 day buckets built from peopleCountData; the week and month charts read them.
     */
    private SortedMap<Long, Integer> dailyCounts = null;
    private RadioGroup radioGroup;
    private String uid;
    private PopupWindow popupWindow;
    private ScrollableViewPager viewPager;
    private TextView descriptionText1;
    private TextView descriptionText2;
    private TextView valueText1;
    private TextView valueText2;
    private View dayLine;
    private View weekLine;
    private View monthLine;
    private LineChart dayChart;
    private BarChart weekChart;
    private LineChart monthChart;
    private LabelLayout openSwitchLayout;
    private LabelLayout monitorAreaLayout;
    private LabelLayout timeSettingLayout;
    private TextView timeSpanText;
    private LabelLayout showDataLayout;
    private ServerDeviceInfo serverDeviceInfo = null;

    /**
     * The last settings the server confirmed, null until the device-info request succeeds. It is
     * replaced and never edited in place, so a failed save leaves it as it was.
     */
    private ServerDeviceInfoPeopleStatistics peopleStatistics = null;
    /**
     * The day, week and month chart views, built once in initCharts and served by pagerAdapter by
     * index.
     */
    private View[] pages = new View[3];
    /**
     * Selected tab as 0 day, 1 week, 2 month. Each chart setup writes the summary text only while
     * its own tab is showing.
     */
    private int currentTab = 0;
    private String[] weekdayNames;
    private zjSwitch openSwitch;

    /**
     * Per-tab totals, kept as strings so a tab switch can show them without recomputing; "--"
     * stands until a chart finds a nonzero total.
     */
    private String dayValue = "--", weekValue = "--", monthValue = "--";
    /**
     * Per-tab label of the busiest hour, weekday or date, with the same "--" placeholder.
     */
    private String dayTime = "--", weekTime = "--", monthTime = "--";

    private DeviceInfo deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_people_statistics);
        setTitle(R.string.cloud_people_statistics_title);
        setToolbarColor(getResources().getColor(R.color.white));
        // Views and charts must exist before the openCloud check below uses the switch row, and
        // before either callback tries to fill them.
        initViews();
        initCharts();
        openCloud = getIntent().getBooleanExtra("chooseIsOpenCloud", true);
        if (!openCloud) {
            openSwitchLayout.setLayoutEnable(false);
            openSwitch.setEnabled(false);
        }
        uid = getIntent().getStringExtra("uid");
        // deviceInfo supplies the camera and the uid for the timeline query and the crop intents.
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();

        // Loading ids 2 and 3 tag the two parallel requests, so each callback dismisses only its
        // own indicator.
        showLoading(2);
        DevicesManager.getInstance().fetchServerDeviceInfo(uid, new CloudCallback<ServerDeviceInfo>() {
            @Override
            public void onSuccess(int resultCode, ServerDeviceInfo object) {
                dismissLoading(2);
                // The whole server record is kept because saveStatistics needs it; only its
                // statistics part drives the rows.
                serverDeviceInfo = object;
                peopleStatistics = object.peopleStatistics;
                refreshViews();
            }

            @Override
            public void onError(int resultCode, Bundle errorInfo) {
                // On failure serverDeviceInfo stays null, so later saves only refresh the views.
                dismissLoading(2);
            }
        });
        showLoading(3);
        DevicesManager.getInstance().queryMetadataTimeline(deviceInfo.uid, String.valueOf(1), new CloudCallback<SortedMap<Long, Integer>>() {
            @Override
            public void onSuccess(int resultCode, SortedMap<Long, Integer> object) {
                dismissLoading(3);
                peopleCountData = object;
                // dailyCounts must be built before updateCharts, because the week and month charts
                // read it.
                dailyCounts = buildMonthlyCounts(peopleCountData);
                updateCharts();

            }

            @Override
            public void onError(int resultCode, Bundle errorInfo) {
                // On failure no chart gets data, and each keeps the no-data text set in
                // styleChart.
                dismissLoading(3);
            }
        });

    }

    private void initViews() {
        viewPager = (ScrollableViewPager) findViewById(R.id.peopleStatisticsViewPager);
        radioGroup = (RadioGroup) findViewById(R.id.peopleStatisticsRadioGroup);
        descriptionText1 = (TextView) findViewById(R.id.peopleStatisticsDescription1);
        descriptionText2 = (TextView) findViewById(R.id.peopleStatisticsDescription2);
        valueText1 = (TextView) findViewById(R.id.peopleStatisticsValue1);
        valueText2 = (TextView) findViewById(R.id.peopleStatisticsValue2);
        dayLine = findView(R.id.line_below_text_day);
        weekLine = findView(R.id.line_below_text_week);
        monthLine = findView(R.id.line_below_text_month);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageListener);
        // Registered before the day button is checked, so that check runs onCheckedChanged and
        // fills in the day descriptions and placeholder values at start.
        radioGroup.setOnCheckedChangeListener(this);

        ((RadioButton) findViewById(R.id.peopleStatisticsRadioDay)).setChecked(true);
        dayLine.setVisibility(View.VISIBLE);
        weekLine.setVisibility(View.INVISIBLE);
        monthLine.setVisibility(View.INVISIBLE);
        openSwitchLayout = (LabelLayout) findViewById(R.id.llCloudPeopleStatisticsSwitchOpen);
        openSwitchLayout.setOnClickListener(this);
        openSwitch = (zjSwitch) openSwitchLayout.getIndicatorView();
        // Starts off; refreshViews turns it on once enabled settings arrive.
        openSwitch.setChecked(false);
        openSwitch.setOnSwitchChangedListener(this);
        monitorAreaLayout = (LabelLayout) findViewById(R.id.llCloudPeopleStatisticsMonitorArea);
        monitorAreaLayout.setOnClickListener(this);
        timeSettingLayout = (LabelLayout) findViewById(R.id.llCloudPeopleStatisticsTimeSetting);
        timeSettingLayout.setOnClickListener(this);
        // This description view shows the time-window text written by refreshViews.
        timeSpanText = (TextView) timeSettingLayout.getDescriptionView();
        showDataLayout = (LabelLayout) findViewById(R.id.llCloudPeopleStatisticsShowData);
        showDataLayout.setOnClickListener(this);
        findViewById(R.id.llCloudPeopleStatisticsHelp).setOnClickListener(this);
        // Weekday labels for setupWeekChart, picked by day-of-week index modulo the array length.
        weekdayNames = getResources().getStringArray(R.array.alert_calendar_time);
    }

    private void initCharts() {
        // Each chart page is inflated without a parent; the pager attaches it when instantiateItem
        // runs.
        View dayView = getLayoutInflater().inflate(R.layout.view_chart_people_statistics_day, null, false);
        dayChart = (LineChart) dayView.findViewById(R.id.peopleStatisticsChartDay);
        View weekView = getLayoutInflater().inflate(R.layout.view_chart_people_statistics_week, null, false);
        weekChart = (BarChart) weekView.findViewById(R.id.peopleStatisticsChartWeek);
        View monthView = getLayoutInflater().inflate(R.layout.view_chart_people_statistics_month, null, false);
        monthChart = (LineChart) monthView.findViewById(R.id.peopleStatisticsChartMonth);

        styleChart(dayChart);
        styleChart(weekChart);
        styleChart(monthChart);

        pages[0] = dayView;
        pages[1] = weekView;
        pages[2] = monthView;
    }

    private void refreshViews() {
        // Counting shows as on only when the stored settings are enabled and cloud is open; the
        // area and time rows follow the same state. Every save attempt calls this to redraw from
        // stored state.
        if (isStatisticsEnabled() && openCloud) {
            openSwitch.setChecked(true);
            monitorAreaLayout.setLayoutEnable(true);
            timeSettingLayout.setLayoutEnable(true);
        } else {
            openSwitch.setChecked(false);
            monitorAreaLayout.setLayoutEnable(false);
            timeSettingLayout.setLayoutEnable(false);
        }
        if (peopleStatistics != null) {
            // A flag of 0 shows the full-day text. Otherwise startTime and endTime hold epoch
            // seconds and are multiplied by 1000 for formatting, so 1,700,000,000 s becomes
            // 1,700,000,000,000 ms.
            if (peopleStatistics.timePeriodFlag == 0) {
                timeSpanText.setText(R.string.cloud_my_cloud_people_statistics_timespan_fullday);
            } else {
                String timeSpanString = TimeUtil.formatHourMinute(peopleStatistics.startTime * 1000) + "-" + TimeUtil.formatHourMinute(peopleStatistics.endTime * 1000);
                timeSpanText.setText(timeSpanString);
            }
        }
    }

    /**
     * Serves the three fixed page views; no view is created per position.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // An identity check works because instantiateItem returns the page view itself as the
            // key object.
            return view == object;
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pages[position]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pages[position], position);
            return pages[position];
        }
    };

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        // Syncs the radio group to the swiped page. The group's first three children must be the
        // day, week and month RadioButtons in that order, since the child index is taken as the
        // page index.
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
        }
    };

    private void showPopup() {
        // Created once on first use and reused; both its buttons route to onClick.
        if (popupWindow == null) {
            View view = getLayoutInflater().inflate(R.layout.pop_cloud_people_statistics, null);
            view.findViewById(R.id.settingCancel).setOnClickListener(this);
            view.findViewById(R.id.btnSetting).setOnClickListener(this);
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Undoes the dimming when the popup closes, whichever button closed it.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    getHelper().setBackgroundAlpha(1.0f, false);
                }
            });
        }
        // Avoids dimming again and showing a second time while already open.
        if (!popupWindow.isShowing()) {
            getHelper().setBackgroundAlpha(0.5f, true);
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the shared count map so it does not outlive the screen; the show-data row treats
        // null as no data.
        peopleCountData = null;
        System.gc();
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Each branch sets the tab index, the underline, the pager page, the descriptions and the
        // cached value strings for that tab.
        switch (id) {
            case R.id.peopleStatisticsRadioDay:
                currentTab = 0;
                dayLine.setVisibility(View.VISIBLE);
                weekLine.setVisibility(View.INVISIBLE);
                monthLine.setVisibility(View.INVISIBLE);
                // Moving the pager can fire onPageSelected, which checks this same button again.
                viewPager.setCurrentItem(0);
                descriptionText1.setText(R.string.cloud_people_statistics_day_description1);
                descriptionText2.setText(R.string.cloud_people_statistics_day_description2);
                valueText1.setText(dayValue);
                valueText2.setText(dayTime);
                break;
            case R.id.peopleStatisticsRadioWeek:
                currentTab = 1;
                dayLine.setVisibility(View.INVISIBLE);
                weekLine.setVisibility(View.VISIBLE);
                monthLine.setVisibility(View.INVISIBLE);
                viewPager.setCurrentItem(1);
                descriptionText1.setText(R.string.cloud_people_statistics_week_description1);
                descriptionText2.setText(R.string.cloud_people_statistics_week_description2);
                valueText1.setText(weekValue);
                valueText2.setText(weekTime);
                break;
            case R.id.peopleStatisticsRadioMonth:
                currentTab = 2;
                dayLine.setVisibility(View.INVISIBLE);
                weekLine.setVisibility(View.INVISIBLE);
                monthLine.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(2);
                descriptionText1.setText(R.string.cloud_people_statistics_month_description1);
                descriptionText2.setText(R.string.cloud_people_statistics_month_description2);
                valueText1.setText(monthValue);
                valueText2.setText(monthTime);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSwitchChanged(zjSwitch switchButton, boolean isChecked) {
        // Turning on does not save anything. It shows the guide popup and sets the switch back
        // off, because enabling needs an area from the crop flow (request 4002). Turning off saves
        // either a copy with enabled false or, when counting was not enabled, a fresh object.
        if (switchButton == openSwitch) {
            if (isChecked) {
                showPopup();
                openSwitch.setChecked(false);
            } else {
                ServerDeviceInfoPeopleStatistics peopleStatistics = new ServerDeviceInfoPeopleStatistics();
                if (isStatisticsEnabled()) {
                    // Cloned so the stored settings stay unchanged until the server accepts the
                    // save.
                    peopleStatistics = (ServerDeviceInfoPeopleStatistics) this.peopleStatistics.clone();
                    peopleStatistics.enabled = false;
                }
                saveStatistics(peopleStatistics, getString(R.string.cloud_people_statistics_switch_failed));
            }
            // Reports the switch state as it stands after the branch above has run.
            StatisticHelper.sendOnOffEvent(this, "PeopleCounting", openSwitch.isChecked());
        }
    }

    @Override
    public void onClick(View v) {
        // Reuses the launching Intent, so the time-setting screen gets its existing extras, such
        // as uid, plus the ones added below.
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.btnSetting:
                popupWindow.dismiss();
                // Goes to the guide flow, which returns through request 4002 like the monitor-area
                // screen.
                startCropActivity(true);
                break;
            case R.id.settingCancel:
                popupWindow.dismiss();
                break;
            case R.id.llCloudPeopleStatisticsSwitchOpen:
                // Flips the switch itself, then calls the handler as if the switch had been
                // toggled.
                openSwitch.setChecked(!openSwitch.isChecked());
                onSwitchChanged(openSwitch, openSwitch.isChecked());
                break;
            case R.id.llCloudPeopleStatisticsHelp:
                openHelpPage();
                break;
            case R.id.llCloudPeopleStatisticsMonitorArea:
                startCropActivity(false);
                break;
            case R.id.llCloudPeopleStatisticsTimeSetting:
                intent.setClass(this, CloudPeopleStatisticsTimeSettingActivity.class);
                // Sends the current flag and hours. When counting is off, or both stored times are
                // 0, it sends flag 0 and 8 to 20 instead. Stored seconds are multiplied by 1000
                // before the hour is taken.
                if (isStatisticsEnabled()) {
                    intent.putExtra("alertFlag", peopleStatistics.timePeriodFlag);
                    if (peopleStatistics.startTime == 0 && peopleStatistics.endTime == 0) {
                        intent.putExtra("alertStartTime", 8);
                        intent.putExtra("alertEndTime", 20);
                    } else {
                        intent.putExtra("alertStartTime", TimeUtil.getHourOfDay(peopleStatistics.startTime * 1000));
                        intent.putExtra("alertEndTime", TimeUtil.getHourOfDay(peopleStatistics.endTime * 1000));
                    }
                } else {
                    intent.putExtra("alertFlag", 0);
                    intent.putExtra("alertStartTime", 8);
                    intent.putExtra("alertEndTime", 20);
                }
                // Request code 4003 is matched in onActivityResult, which hands the result to
                // setAlertTime.
                startActivityForResult(intent, 4003);
                break;
            case R.id.llCloudPeopleStatisticsShowData:
                // Opens the data page only after the timeline has loaded; otherwise it shows a
                // toast.
                if (peopleCountData != null) {
                    startActivity(new Intent(this, CloudPeopleStatisticsShowDataActivity.class));
                } else {
                    getHelper().showToast(getString(R.string.cloud_people_statistics_data_not_exist));
                }
                break;
            default:
                break;
        }
    }

    private void saveStatistics(final ServerDeviceInfoPeopleStatistics peopleStatistics, final String alertText) {
        // Without server info nothing can be sent, so the views are redrawn from the stored
        // settings, which also resets a switch the user just flipped.
        if (serverDeviceInfo == null) {
            refreshViews();
        } else {
            showLoading(1);
            DevicesManager.getInstance().saveDevicePeopleStatistics(serverDeviceInfo, peopleStatistics, new CloudCallback() {
                @Override
                public void onSuccess(int resultCode, Object object) {
                    AntsLog.d("CloudPeopleStatisticsActivity", "setPeopleStatisticsAlgoParams succeed.");
                    dismissLoading(1);
                    // The new settings become current only here, after the server accepted them.
                    CloudPeopleStatisticsActivity.this.peopleStatistics = peopleStatistics;

                    refreshViews();
                    // Queues a device sync for this uid after a successful server change.
                    DevicesManager.getInstance().queueDeviceSync(uid);
                }

                @Override
                public void onError(int resultCode, Bundle errorInfo) {
                    dismissLoading(1);
                    // Redrawing from the unchanged stored settings undoes any optimistic UI
                    // change, such as the switch set on in the 4002 result path.
                    refreshViews();
                    getHelper().showToast(alertText);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 4002:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing corner extra counts as 0.
                    int areaTopLeftX = data.getIntExtra("alarm_region_crop_top_left_x", 0);
                    int areaTopLeftY = data.getIntExtra("alarm_region_crop_top_left_y", 0);
                    int areaBottomRightX = data.getIntExtra("alarm_region_crop_bottom_right_x", 0);
                    int areaBottomRightY = data.getIntExtra("alarm_region_crop_bottom_right_y", 0);
                    ServerDeviceInfoPeopleStatistics peopleStatistics = new ServerDeviceInfoPeopleStatistics();
                    // A new object is built from the returned area. Enabled is set true and
                    // resolution is set to 5.
                    peopleStatistics.enabled = true;

                    peopleStatistics.resolution = 5;
                    peopleStatistics.leftTopX = areaTopLeftX;
                    peopleStatistics.leftTopY = areaTopLeftY;
                    peopleStatistics.rightBottomX = areaBottomRightX;
                    peopleStatistics.rightBottomY = areaBottomRightY;
                    // An existing time window is carried over when counting was already on;
                    // otherwise the window is full day with zero times.
                    if (!isStatisticsEnabled()) {
                        peopleStatistics.timePeriodFlag = 0;
                        peopleStatistics.startTime = 0;
                        peopleStatistics.endTime = 0;
                    } else {
                        peopleStatistics.timePeriodFlag = this.peopleStatistics.timePeriodFlag;
                        peopleStatistics.startTime = this.peopleStatistics.startTime;
                        peopleStatistics.endTime = this.peopleStatistics.endTime;
                    }
                    // The switch shows on before the save finishes; a failed save's refreshViews
                    // turns it back off.
                    openSwitch.setChecked(true);
                    saveStatistics(peopleStatistics, getString(R.string.cloud_people_statistics_switch_failed));
                } else {
                    // A cancelled area choice keeps the switch off unless counting was already
                    // enabled.
                    if (!isStatisticsEnabled()) {
                        openSwitch.setChecked(false);
                    }
                }
                break;
            case 4003:
                if (resultCode == Activity.RESULT_OK) {
                    // The defaults of 8 and 20 match the hours sent when the screen was opened.
                    int timePeriodFlag = data.getIntExtra("alertFlag", 0);
                    int startTime = data.getIntExtra("alertStartTime", 8);
                    int endTime = data.getIntExtra("alertEndTime", 20);
                    setAlertTime(timePeriodFlag, startTime, endTime);
                }
                break;

            default:
                break;
        }
    }

    private void setAlertTime(int timePeriodFlag, int startTime, int endTime) {
        // Only changes enabled settings; otherwise the chosen time is dropped without saving.
        if (isStatisticsEnabled()) {
            ServerDeviceInfoPeopleStatistics peopleStatistics = (ServerDeviceInfoPeopleStatistics) this.peopleStatistics.clone();
            peopleStatistics.timePeriodFlag = timePeriodFlag;
            // Builds today's date at the chosen hour in local time. Minutes and seconds are
            // cleared, and leftover milliseconds vanish in the division by 1000. For example,
            // start 8 becomes today at 08:00:00, stored as epoch seconds. The end time reuses the
            // same calendar, so it falls on the same day.
            Calendar alertTime = Calendar.getInstance();
            alertTime.set(Calendar.MINUTE, 0);
            alertTime.set(Calendar.SECOND, 0);
            alertTime.set(Calendar.HOUR_OF_DAY, startTime);
            peopleStatistics.startTime = alertTime.getTimeInMillis() / 1000;
            alertTime.set(Calendar.HOUR_OF_DAY, endTime);
            peopleStatistics.endTime = alertTime.getTimeInMillis() / 1000;
            saveStatistics(peopleStatistics, getString(R.string.cloud_people_statistics_time_set_failed));
        }
    }

    private void startCropActivity(boolean needShowGuide) {
        // The area starts as all zeros when no settings have loaded yet.
        int areaTopLeftX = 0, areaTopLeftY = 0, areaBottomRightX = 0, areaBottomRightY = 0;
        if (peopleStatistics != null) {
            areaTopLeftX = peopleStatistics.leftTopX;
            areaTopLeftY = peopleStatistics.leftTopY;
            areaBottomRightX = peopleStatistics.rightBottomX;
            areaBottomRightY = peopleStatistics.rightBottomY;
            AntsLog.d("CloudPeopleStatisticsActivity", "algoInfo.areaTopLeftX=" + peopleStatistics.leftTopX);
            AntsLog.d("CloudPeopleStatisticsActivity", "algoInfo.areaTopLeftY=" + peopleStatistics.leftTopY);
            AntsLog.d("CloudPeopleStatisticsActivity", "algoInfo.areaBottomRightX=" + peopleStatistics.rightBottomX);
            AntsLog.d("CloudPeopleStatisticsActivity", "algoInfo.areaBottomRightY=" + peopleStatistics.rightBottomY);
        }
        Intent intent;
        // The guide and the direct monitor-area screen both receive the current corners and both
        // answer on request 4002.
        if (needShowGuide) {
            intent = new Intent(this, CloudPeopleStatisticsGuidePagerActivity.class);
        } else {
            intent = new Intent(this, CloudPeopleStatisticsMonitorAreaActivity.class);
        }
        intent.putExtra("uid", deviceInfo.uid);
        intent.putExtra("alarm_region_crop_top_left_x", areaTopLeftX);
        intent.putExtra("alarm_region_crop_top_left_y", areaTopLeftY);
        intent.putExtra("alarm_region_crop_bottom_right_x", areaBottomRightX);
        intent.putExtra("alarm_region_crop_bottom_right_y", areaBottomRightY);
        startActivityForResult(intent, 4002);
    }

    private boolean isStatisticsEnabled() {
        // Null-safe test used before any access that needs loaded, enabled settings.
        return peopleStatistics != null && peopleStatistics.enabled;
    }

    private void updateCharts() {
        // All three charts are drawn only when the timeline has entries and their sum is nonzero;
        // otherwise the charts keep their no-data text and the summaries stay "--".
        if (peopleCountData != null && peopleCountData.size() != 0) {
            int resultJudge = 0;//如果查询的次数全部为0，不显示图表
            for (Map.Entry<Long, Integer> entry : peopleCountData.entrySet()) {
                resultJudge += entry.getValue();
            }
            if (resultJudge != 0) {
                setupDayChart(peopleCountData, dayChart);
                setupWeekChart(dailyCounts, weekChart);
                setupMonthChart(dailyCounts, monthChart);
            }
        }
    }

    private void styleChart(BarLineChartBase chart) {
        // Minimum height is 9/16 of the screen width, so 1080 px gives 9720 / 16 = 607 px after
        // integer division.
        chart.setMinimumHeight(DensityUtil.screenWidth * 9 / 16);
        chart.setDrawGridBackground(false);
        chart.setDescription("");
        chart.setNoDataText(getResources().getString(R.string.cloud_people_statistics_chart_no_data));
        Paint p = chart.getPaint(7);
        p.setColor(getResources().getColor(R.color.black70));

        // disable dragging the chart
        chart.setDragEnabled(false);
        // disable scaling (pinch zoom)
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        // With touch off, the charts are display-only.
        chart.setTouchEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.a(0f);
        leftAxis.h();
        leftAxis.a(10f, 10f, 0f);
        leftAxis.c(false);

        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getAxisRight().b(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.a(false);

        Legend legend = chart.getLegend();
        legend.b(false);
    }

    private void setupDayChart(SortedMap<Long, Integer> aPeopleCounts, BarLineChartBase chart) {
        // Builds three line sets over 24 hourly x slots: today's completed hours, the single
        // latest completed hour, and a tail that runs from that point through the later hours
        // using yesterday's counts.
        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<Entry> yValuesAll = new ArrayList<Entry>();
        ArrayList<Entry> yValues = new ArrayList<Entry>();
        ArrayList<Entry> yValues2 = new ArrayList<Entry>();
        int maxPeopleCount = 0;
        String maxTime = "";
        int dayResult = 0;

        long nowTimeHour = TimeUtil.getTodayStartMillis();//当天的00:00
        int nowTimeHourInt = TimeUtil.getHourOfDay(new Date().getTime()) - 1;//当前小时减一（24小时制）
        // At 10:30, nowTimeHourInt is 9. Slots 0–9 take today's counts, and slots 10–23 take the
        // same hour yesterday. Between 00:00 and 00:59 it is -1, so every slot comes from
        // yesterday, the first set stays empty and the total is 0.
        for (int i = 0; i < 24; i++) {
            long checkHour = nowTimeHour + i * hourMillis;
            String showTime = TimeUtil.formatHourMinute(checkHour);
            if (i <= nowTimeHourInt) {
                Integer count = 0;
                // Counts are found by exact hour-start key, so a key off an hour boundary is not
                // shown.
                if (peopleCountData.containsKey(checkHour)) {
                    count = peopleCountData.get(checkHour);
                }
                // Slot 0 seeds the maximum, and the strict comparison keeps the earliest hour on
                // ties.
                if (i == 0 || count > maxPeopleCount) {
                    maxPeopleCount = count;
                    maxTime = showTime;
                }

                dayResult += count;
                yValues.add(new Entry(count, i));
                // The latest completed hour goes into both other sets, so the yesterday tail
                // starts at the same point where today's line ends.
                if (i == nowTimeHourInt) {
                    yValues2.add(new Entry(count, i));
                    yValuesAll.add(new Entry(count, i));
                }
            } else if (i > nowTimeHourInt) {
                Integer count = 0;
                if (peopleCountData.containsKey(checkHour - dayMillis)) {
                    count = peopleCountData.get(checkHour - dayMillis);
                }
                yValuesAll.add(new Entry(count, i));
            }
            xValues.add(showTime);
        }

        LineDataSet setYValues = new LineDataSet(yValues, "DataSet");
        setYValues.b(getResources().getColor(R.color.people_statistics_line_blue));
        setYValues.b(9f);
        setYValues.a(false);
        setYValues.c(true);
        setYValues.b(false);
        // From API level 18 a drawable resource is given to the set; older versions get the plain
        // colour instead.
        if (Utils.getSDKInt() >= 18) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.shape_people_statistics_blue);
            setYValues.a(drawable);
        } else {
            setYValues.h(getResources().getColor(R.color.people_statistics_line_blue));
        }

        LineDataSet setList = new LineDataSet(yValues2, "DataSet2");
        setList.b(getResources().getColor(R.color.people_statistics_line_blue));
        setList.b(true);
        setList.a(false);
        setList.c(false);

        LineDataSet setZeroList = new LineDataSet(yValuesAll, "DataSet3");
        setZeroList.b(getResources().getColor(R.color.people_statistics_line_blue));
        setZeroList.a(5f, 5f, 0f);
        setZeroList.b(5f, 5f, 0f);
        setZeroList.b(false);
        setZeroList.a(false);
        setZeroList.c(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(setYValues);
        dataSets.add(setList);
        dataSets.add(setZeroList);

        LineData data = new LineData(xValues, dataSets);
        // An all-zero series takes the branch that passes maxPercent to the left axis.
        if (maxPeopleCount == 0) {
            chart.getAxisLeft().b(maxPercent);
        } else {
            chart.getAxisLeft().l();
        }
        chart.setData(data);
        // A zero total keeps the "--" placeholders and skips invalidate.
        if (dayResult == 0) {
            dayValue = "--";
            dayTime = "--";
        } else {
            chart.invalidate();
            dayValue = dayResult + "";
            dayTime = maxTime;
        }
        // Visible text changes only when the day tab is selected; otherwise onCheckedChanged shows
        // the cached strings later.
        if (currentTab == 0) {
            valueText1.setText(dayValue + "");
            valueText2.setText(dayTime);
        }
    }

    private void setupWeekChart(SortedMap<Long, Integer> peopleCounts, BarLineChartBase chart) {
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<BarEntry> yValues = new ArrayList<>();
        // 518,400,000 ms is 6 × 86,400,000, so slots 0–6 run from six days ago through today.
        long nowTime = TimeUtil.getTodayStartMillis() - 518400000l;

        int maxPeopleCount = 0;
        String maxTime = "";
        int weekResult = 0;
        for (int i = 0; i < 7; i++) {
            // Each key equals a prefilled bucket (30 days ago plus 24 + i days), so the lookup
            // finds a value even for a day with no counts.
            int count = peopleCounts.get(nowTime + i * dayMillis).intValue();
            // The modulo keeps the index inside the names array, whatever numbering getDayOfWeek
            // uses.
            String shotTime = weekdayNames[TimeUtil.getDayOfWeek(nowTime + i * dayMillis) % weekdayNames.length];
            if (i == 0 || count > maxPeopleCount) {
                maxPeopleCount = count;
                maxTime = shotTime;
            }
            weekResult += count;
            xValues.add(shotTime);
            yValues.add(new BarEntry(count, i));
        }
        BarDataSet set1 = new BarDataSet(yValues, "DataSet");
        set1.a(35f);
        // Shows bar labels as whole numbers, so 12.0 becomes "12".
        set1.setValueFormatter(new ValueFormatter() {
            //自定义数值显示
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return (int) value + "";
            }
        });
        set1.b(getResources().getColor(R.color.people_statistics_line_blue));

        ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xValues, dataSets);
        // Scans the seven days in order; the strict comparison keeps the earliest day on ties for
        // the busiest label.
        data.a(10f);
        if (maxPeopleCount == 0) {
            chart.getAxisLeft().b(maxPercent);
        } else {
            chart.getAxisLeft().l();
        }
        chart.setData(data);
        if (weekResult == 0) {
            weekValue = "--";
            weekTime = "--";
        } else {
            chart.invalidate();
            weekValue = weekResult + "";
            weekTime = maxTime;
        }
        if (currentTab == 1) {
            valueText1.setText(weekValue + "");
            valueText2.setText(weekTime);
        }
    }

    private void setupMonthChart(SortedMap<Long, Integer> peopleCounts, BarLineChartBase chart) {
        ArrayList<String> xValues = new ArrayList<String>();
        ArrayList<Entry> yValues = new ArrayList<Entry>();
        int countNumber = 0;
        int maxPeopleCount = 0;
        String maxTime = "";
        int monthResult = 0;

        // Walks the 31 day buckets in ascending key order; the x index is the bucket's position,
        // and dates serve as labels.
        for (Long datetimeLong : peopleCounts.keySet()) {
            int count = peopleCounts.get(datetimeLong).intValue();
            String shotTime = "";
            shotTime = TimeUtil.formatDate(datetimeLong);
            // The first bucket seeds the maximum, and a strict comparison keeps the earliest date
            // on ties.
            if (countNumber == 0 || count > maxPeopleCount) {
                maxPeopleCount = count;
                maxTime = shotTime;
            }
            monthResult += count;
            xValues.add(shotTime);
            yValues.add(new Entry(count, countNumber));
            countNumber++;
        }
        LineDataSet setYValues = new LineDataSet(yValues, "DataSet");
        setYValues.b(getResources().getColor(R.color.people_statistics_line_blue));
        setYValues.b(9f);
        setYValues.a(false);
        setYValues.c(true);
        setYValues.b(true);
        if (Utils.getSDKInt() >= 18) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.shape_people_statistics_blue);
            setYValues.a(drawable);
        } else {
            setYValues.h(getResources().getColor(R.color.people_statistics_line_blue));
        }
        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(setYValues);

        LineData data = new LineData(xValues, dataSets);
        if (maxPeopleCount == 0) {
            chart.getAxisLeft().b(maxPercent);
        } else {
            chart.getAxisLeft().l();
        }
        chart.setData(data);
        if (monthResult == 0) {
            monthValue = "--";
            monthTime = "--";
        } else {
            chart.invalidate();
            monthValue = monthResult + "";
            monthTime = maxTime;
        }
        if (currentTab == 2) {
            valueText1.setText(monthValue + "");
            valueText2.setText(monthTime);
        }
    }


    private SortedMap<Long, Integer> buildMonthlyCounts(SortedMap<Long, Integer> peopleCounts) {
        // Produces one bucket per local day for the last 31 days, summed from the hourly counts.
        SortedMap<Long, Integer> monthlyCounts = new TreeMap<>();
        long nowTime = System.currentTimeMillis();
        long toDayStartTime = TimeUtil.getTodayStartMillis();//当天0点

        // 2,592,000,000 ms is 30 × 86,400,000, so 31 zeroed buckets cover 30 days ago through
        // today. Days without data still plot as 0.
        long startTime = toDayStartTime - 2592000000l;//30天前的零点
        for (int i = 0; i < 31; i++) {
            monthlyCounts.put(startTime + i * dayMillis, 0);
        }

        for (long datetimeLong : peopleCounts.keySet()) {
            int count = peopleCounts.get(datetimeLong).intValue();
            // Counts only entries from the first bucket's start up to now, each added to its day
            // start. For example, 3 people at 14:00 two days ago land in the bucket for 00:00 two
            // days ago.
            if (datetimeLong >= startTime && datetimeLong < nowTime) {
                datetimeLong = TimeUtil.getDayStartMillis(datetimeLong);
                int currentCount = 0;
                // A day start that is not among the prefilled keys starts at 0 and is added as a
                // new key.
                if (monthlyCounts.containsKey(datetimeLong)) {
                    currentCount = monthlyCounts.get(datetimeLong);
                }
                currentCount += count;
                monthlyCounts.put(datetimeLong, currentCount);
            }
        }
        return monthlyCounts;
    }

    private void openHelpPage() {
        String url = "https://help.camera-global.example/homecamera/yut_2_count.html";
        // Picks the help page by region; when neither region check matches, the first default page
        // is used.
        if (RegionHelper.isChina()) {
            url = "http://www.camera-cn.example/cong/count.html";
        } else if (RegionHelper.isUsa()) {
            url = "https://help.camera-global.example/homecamera/yut_2_count.html";
        }
        // Opens the page with an empty title.
        WebViewActivity.launch(this, "", url);
    }
}
