/*
 * Shows a device's cloud thumbnails in a sticky-header grid and lets the user pick one, whose time
 * is returned to the caller. onCreate reads the device, optional event timestamps and retention
 * days from the intent, builds a query window in seconds and calls loadRecords. The
 * pull-to-refresh header and footer then page newer and older results into the shared records
 * list, and the calendar popup reloads a single day. When event timestamps were passed in,
 * filterByEventTimes cuts every loaded page down to images within a day after one of them, and the
 * calendar marks only those dates. Scrolling keeps the date label and calendar selection on the
 * first visible image.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmNotifyActivity;
import com.dorvania.yicamera.adapter.CloudImageIndexAdapter;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.CloudImageManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.CachedImage;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.calendar.CalendarDay;
import com.dorvania.yicamera.calendar.MaterialCalendarView;
import com.dorvania.yicamera.calendar.OnDateChangedListener;
import com.dorvania.yicamera.dialog.ResultCallback;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.sticky.gridview.StickyGridHeadersGridView;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.AlertPopupWindow;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 时间轴缩略图
 */
public class CloudImageIndexActivity extends SimpleBarRootActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private static final String TAG = "CloudImageIndexActivity";

    private AlertPopupWindow calendarPopup;
    private MaterialCalendarView calendarView;

    /**
     * Query window bounds in epoch seconds, set once by resetQueryRange; header and footer paging
     * stay inside this window even after a calendar day has been loaded.
     */
    private long queryEndTime;
    private long queryStartTime;

    private TextView filterText;
    private TextView dateText;
    private TextView emptyDescText;
    private TextView openAlertView;
    private View emptyLayout;

    private String uid;
    private String model;
    private StickyGridHeadersGridView gridView;
    private AlertPullToRefresh pullToRefresh;
    private CloudImageIndexAdapter adapter;

    /**
     * Hours value toggled between 6 and 1 by the menu item and handed to the adapter through its
     * constructor and updateHeaderLength.
     */
    private int filterHours = 6;
    /**
     * Days of history to query: the device's shareLevel plus one, or 31 when that gives one or
     * less.
     */
    private int recordDays;
    private String serviceType;

    /**
     * Event times from the launching intent, converted to milliseconds; when this list is
     * non-empty it restricts which images are kept.
     */
    private List<Long> eventTimestamps = new ArrayList<>();
    /**
     * Formatted dates that match eventTimestamps one to one, used to limit the dates marked on the
     * calendar.
     */
    private List<String> eventTimeTexts = new ArrayList<>();
    /**
     * Images shown in the grid; paging treats index 0 as the newest entry and the last entry as
     * the oldest.
     */
    private List<CachedImage> records = new ArrayList<>();

    /**
     * Stays false until the asynchronous request in loadDeviceAlertState succeeds with videoFlag
     * "1".
     */
    private boolean alertEnabled;//是否开启报警消息
    private DeviceInfo deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_image_index);
        setTitle(R.string.cloud_image_index_title);
        addTextMenu(R.id.filterLength, R.string.cloud_image_index_filter1);
        filterText = (TextView) findView(R.id.filterLength);
        dateText = (TextView) findView(R.id.dateTextView);
        emptyDescText = (TextView) findView(R.id.cloudImageEmptyDes);
        openAlertView = (TextView) findView(R.id.cloudImageOpenAlert);
        gridView = (StickyGridHeadersGridView) findView(R.id.cloudImageGridView);
        emptyLayout = findView(R.id.cloudImageEmptyLayout);

        // The adapter is given the records list that the load callbacks later change before they
        // call notifyDataSetChanged.
        adapter = new CloudImageIndexAdapter(this, filterHours, records);
        gridView.setAdapter(adapter);
        pullToRefresh = (AlertPullToRefresh) findView(R.id.cloudImagePullToRefresh);
        pullToRefresh.setmHeaderTextId(R.string.cloud_image_index_header_title);
        pullToRefresh.setmFooterTextId(R.string.cloud_image_index_footer_title);
        pullToRefresh.setIsFooterLoad(true);
        pullToRefresh.setOnHeaderRefreshListener(new HeaderRefreshHandler());
        pullToRefresh.setOnFooterRefreshListener(new FooterRefreshHandler());
        dateText.setText(TimeUtil.formatDate(System.currentTimeMillis()));

        View calendarView = getLayoutInflater().inflate(R.layout.alert_calendar_popupwindow, null);
        this.calendarView = (MaterialCalendarView) calendarView.findViewById(R.id.calendarView);

        calendarPopup = createCalendarPopup(calendarView);
        this.calendarView.setShowOtherDates(true);
        this.calendarView.setMaximumDate(TimeUtil.toCalendarDay(System.currentTimeMillis()));
        this.calendarView.setOnDateChangedListener(new CalendarDateListener());

        dateText.setOnClickListener(this);
        openAlertView.setOnClickListener(this);

        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);

        Intent intent = getIntent();
        model = intent.getStringExtra("model");
        uid = intent.getStringExtra("uid");
        // Comma-separated second values, e.g. "1500000000,1500086400" becomes 1500000000000 and
        // 1500086400000 ms plus their formatted dates; a non-numeric piece makes Long.valueOf
        // throw NumberFormatException.
        String timeStamps = intent.getStringExtra("cloudImageIndexVideoTimeStamp");
        if (!TextUtils.isEmpty(timeStamps)) {
            String[] timeStampArray = timeStamps.split(",");
            for (int index = 0; index < timeStampArray.length; index++) {
                long timestamp = Long.valueOf(timeStampArray[index]) * 1000;
                String dateText = TimeUtil.formatDate(timestamp);

                eventTimestamps.add(timestamp);
                eventTimeTexts.add(dateText);
            }
        }

        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        if (deviceInfo != null) {
            serviceType = deviceInfo.apiVersion;
            // Example: shareLevel 6 gives 7 days; a missing device leaves 0 and shareLevel 0 gives
            // 1, and the next check turns both into 31.
            recordDays = deviceInfo.shareLevel + 1;
        }
        if (recordDays <= 1) {
            recordDays = 31;
        }
        loadDeviceAlertState();
        // The window has to be set before the first load because loadRecords receives these
        // fields.
        resetQueryRange();
        loadRecords(true, queryStartTime, queryEndTime);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the page stay time held in the inherited pageDuration each time the screen is
        // paused.
        StatisticHelper.sendYiEventTime(this, YiEvent.ThumbnailListPvuvstay, pageDuration);
    }

    /**
     * Replaces the grid contents with one fetch for startTime to endTime in seconds; isFirstLoad
     * only changes which empty state is shown.
     */
    private void loadRecords(final boolean isFirstLoad, long startTime, long endTime) {
        showLoading();
        CloudImageManager cloudImageManager = CloudImageManager.getInstance();
        cloudImageManager.loadCloudImages(uid, model, serviceType, startTime, endTime, 0, 80, recordDays, false, new ResultCallback<List<CachedImage>>() {
            @Override
            public void onSuccess(List<CachedImage> cachedImages) {
                dismissLoading();
                // A null list from the manager is skipped here and handled as empty below.
                if (cachedImages != null) {
                    filterByEventTimes(cachedImages);
                }
                // Cleared even on an empty result, so a day with no images leaves the grid empty
                // instead of showing the previous page.
                records.clear();
                if (cachedImages == null || cachedImages.isEmpty()) {
                    // A calendar reload, or any load once alerts are on, shows the plain empty
                    // text; only a first load with alerts off hides the filter and date bar and
                    // may offer the alert setting link.
                    if (!isFirstLoad || alertEnabled) {
                        emptyDescText.setText(R.string.cloud_image_index_empty);
                        openAlertView.setVisibility(View.GONE);
                    } else {
                        emptyDescText.setText(R.string.cloud_image_index_empty_all);
                        filterText.setVisibility(View.GONE);
                        findView(R.id.dateLayout).setVisibility(View.GONE);
                        // The link is shown only for a known device with shareType 0, and onClick
                        // relies on this when it reads deviceInfo.online.
                        if (deviceInfo != null && deviceInfo.shareType == 0) {
                            openAlertView.setVisibility(View.VISIBLE);
                        }
                    }
                    emptyLayout.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                } else {
                    records.addAll(cachedImages);
                    emptyLayout.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    filterText.setVisibility(View.VISIBLE);
                    findView(R.id.dateLayout).setVisibility(View.VISIBLE);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onStart() {
                // Loading is dismissed as soon as the request reports that it has started, as well
                // as in onSuccess.
                dismissLoading();
            }
        });
    }

    /**
     * Asks the cloud client for the device's alert switches and records whether videoFlag equals
     * "1"; errors leave alertEnabled unchanged, and an unknown device sends no request.
     */
    private void loadDeviceAlertState() {
        if (deviceInfo != null) {
            HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).getAlertSwitchInfo(deviceInfo.did, UserManager.getInstance().getUser().getUserAccount(), new CloudCallback<AlertSwitchInfo>() {
                @Override
                public void onSuccess(int rc, AlertSwitchInfo alertSwitchInfo) {
                    alertEnabled = "1".equals(alertSwitchInfo.videoFlag);
                }

                @Override
                public void onError(int errorCode, Bundle ext) {

                }
            });
        }
    }

    /**
     * Builds the default window in seconds from the start of today: the end is the start of
     * tomorrow and the start is recordDays days before today. Example: today starts at
     * 1,700,000,000 s and recordDays is 7, giving end 1,700,086,400 and start 1,699,395,200.
     */
    private void resetQueryRange() {
        long timestamp = TimeUtil.getTodayStartMillis() / 1000;
        queryEndTime = timestamp + 24 * 3600;
        // The 3600L keeps the multiplication by recordDays in long arithmetic.
        queryStartTime = timestamp - 24 * 3600L * recordDays;
    }

    /**
     * Wraps the calendar view in a focusable full-screen popup; a touch that reaches the root
     * content view dismisses it, and returning false leaves that event unconsumed.
     */
    private AlertPopupWindow createCalendarPopup(View contentView) {
        final AlertPopupWindow popup = new AlertPopupWindow(contentView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(R.style.popAlertAnimation);
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return false;
            }
        });
        return popup;
    }

    /**
     * Marks the dates from loadAlertDates on the calendar before the caller shows it; with no
     * dates, the calendar is not updated and keeps its earlier markings.
     */
    private void showCalendarPopup() {
        List<String> alertDates = loadAlertDates();
        if (alertDates != null && alertDates.size() > 0) {
            CalendarDay[] calendarDays = new CalendarDay[alertDates.size()];
            for (int i = 0; i < alertDates.size(); i++) {
                // Each date string is parsed by TimeUtil.parseDate and converted to a CalendarDay
                // through its millisecond time.
                CalendarDay calendarDay = TimeUtil.toCalendarDay(TimeUtil.parseDate(alertDates.get(i)).getTime());
                calendarDays[i] = calendarDay;
            }
            calendarView.setAlertCalendar(calendarDays);
        }
        AntsLog.d(TAG, "initAlertDataCalendar days:" + alertDates.toString());
    }

    /**
     * Merges this device's alert dates and image dates without duplicates, then keeps only the
     * dates also found in eventTimeTexts, so with no event timestamps from the intent the result
     * is empty. Example: alerts [A, B], images [B, C] and events [B, C] give [A, B, C] and then
     * [B, C].
     */
    private List<String> loadAlertDates() {
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        if (deviceInfo != null) {
            // Refreshes the model field from the device record, which also changes the model later
            // passed to loadCloudImages.
            this.model = deviceInfo.model;
        }
        boolean isV2 = DeviceInfo.isNewModel(model);

        List<String> deviceIds = new ArrayList<>();
        deviceIds.add(uid);
        List<Integer> alertTypes = CloudImageManager.getInstance().getAlertTypes(isV2);

        List<String> alertDates = AlertManager.getInstance().getAlertIds(deviceIds, alertTypes);
        List<String> imageDates = CloudImageManager.getInstance().getImageDays(uid);
        if (alertDates.isEmpty()) {
            alertDates = imageDates;
        } else if (!imageDates.isEmpty()) {
            List<String> dates = new ArrayList<>();
            for (String date : alertDates) {
                if (!imageDates.contains(date)) {
                    dates.add(date);
                }
            }
            dates.addAll(imageDates);
            alertDates = dates;
        }

        // Removes in place with a manual index so that, after a removal, the element shifted into
        // the same slot is checked next.
        int index = 0;
        while (index < alertDates.size()) {
            String date = alertDates.get(index);
            if (!eventTimeTexts.contains(date)) {
                alertDates.remove(index);
            } else {
                index++;
            }
        }
        return alertDates;
    }

    /**
     * Removes in place every image whose time in ms is not within 0 to 86,400,000 ms after some
     * event timestamp, both ends included; an empty timestamp list keeps everything. Example: an
     * event at 1,000,000,000,000 keeps an image at 1,000,003,600,000 and drops one at
     * 1,000,086,400,001.
     */
    private void filterByEventTimes(List<CachedImage> cachedImages) {
        if (!eventTimestamps.isEmpty()) {
            int index = 0;
            while (index < cachedImages.size()) {
                CachedImage image = cachedImages.get(index);

                boolean select = true;
                for (Long timestamp : eventTimestamps) {
                    if (image.time >= timestamp && image.time <= timestamp + 24 * 60 * 60 * 1000) {
                        select = false;
                        break;
                    }
                }
                // The index advances only for kept images because remove shifts the next image
                // into the current slot.
                if (select) {
                    cachedImages.remove(image);
                } else {
                    index++;
                }
            }
        }
    }

    /**
     * Pulling the header asks for images strictly newer than the first record, starting one second
     * after its time converted from ms; with no records no request is made.
     */
    private class HeaderRefreshHandler implements AlertPullToRefresh.OnHeaderRefreshListener {
        @Override
        public void onHeaderRefresh(AlertPullToRefresh refreshView) {
            if (!records.isEmpty()) {
                long startTime = records.get(0).time / 1000 + 1;
                loadNewerRecords(startTime);
            }
        }
    }

    private class CalendarDateListener implements OnDateChangedListener {

        @Override
        public void onDateChanged(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date) {
            if (date != null) {
                dateText.setText(date.formatDisplay());

                // The picked day becomes a window from 00:00:00 to 23:59:59 in seconds and is
                // loaded with isFirstLoad false; queryStartTime and queryEndTime are left
                // unchanged.
                long selectDateEndTime = TimeUtil.parseTimeMillis(date.formatCompact() + "235959") / 1000;
                long selectDateStartTime = TimeUtil.parseTimeMillis(date.formatCompact() + "000000") / 1000;
                calendarPopup.dismiss();
                AntsLog.d(TAG, "onDateChanged selectEndTime:" + selectDateEndTime + ",selectStartTime:" + selectDateStartTime);
                loadRecords(false, selectDateStartTime, selectDateEndTime);
            }
        }
    }

    /**
     * Pulling the footer asks for images strictly older than the last record, ending one second
     * before its time; with no records no request is made.
     */
    private class FooterRefreshHandler implements AlertPullToRefresh.OnFooterRefreshListener {

        @Override
        public void onFooterRefresh(AlertPullToRefresh refreshView) {
            if (!records.isEmpty()) {
                long endTime = records.get(records.size() - 1).time / 1000 - 1;
                loadOlderRecords(endTime);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dateTextView) {//日期
            showCalendarPopup();
            // The date markings are refreshed before the popup drops down below the title bar.
            calendarPopup.showAsDropDown(titleBarView);
        } else if (id == R.id.cloudImageOpenAlert) {//打开报警设置
            boolean onLine = deviceInfo.online;
            if (onLine) {
                // Reuses the launching intent so its extras, such as uid and model, go on to the
                // alarm settings; request code 4012 is matched in onActivityResult.
                Intent intent = getIntent();
                intent.setClass(CloudImageIndexActivity.this, CameraAlarmNotifyActivity.class);
                intent.putExtra("cloudImageIndexChangeSwitch", true);
                startActivityForResult(intent, 4012);
            } else {
                getHelper().showMessageDialog(R.string.offline_hint, R.string.know, new SimpleDialogCallback() {
                    @Override
                    public void onCancel(SimpleDialogFragment dlg) {

                    }

                    @Override
                    public void onConfirm(SimpleDialogFragment dlg) {

                    }
                });
            }
        }
    }

    @Override
    public void onMenuItemClick(View menu) {
        if (menu.getId() == R.id.filterLength) {
            // Toggles between 6 and 1 hours and swaps the menu label; the adapter is updated and
            // redrawn without any new load.
            if (filterHours == 6) {
                filterHours = 1;
                filterText.setText(R.string.cloud_image_index_filter6);
                StatisticHelper.sendThumbnailHourChange(this, YiEvent.ChangeTo1H.getEventName());
            } else {
                filterHours = 6;
                filterText.setText(R.string.cloud_image_index_filter1);
                StatisticHelper.sendThumbnailHourChange(this, YiEvent.ChangeTo6H.getEventName());
            }
            adapter.updateHeaderLength(filterHours);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AntsLog.d(TAG, "position:" + position);
        // The grid position indexes records directly, and the chosen image's time in milliseconds
        // goes back to the caller as CLOUD_SEEK_TIME.
        CachedImage image = records.get(position);

        Intent data = new Intent();
        data.putExtra("CLOUD_SEEK_TIME", image.time);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the alarm screen reports that the switch was opened, the empty view drops the link
        // and shows the plain empty text; alertEnabled itself is not changed.
        if (requestCode == 4012 && resultCode == RESULT_OK) {
            if(data != null){
                boolean isOpen = data.getBooleanExtra("cloudImageIndexOpenSwitch", false);
                if (isOpen) {
                    emptyDescText.setText(R.string.cloud_image_index_empty);
                    openAlertView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //滚动的时候,设置日期和MaterialCalendarView
        if(firstVisibleItem < records.size()) {
            CachedImage cachedImage = records.get(firstVisibleItem);
            dateText.setText(TimeUtil.formatDate(cachedImage.time));
            calendarView.setSelectedDate(TimeUtil.toCalendarDay(cachedImage.time));
        }
    }

    /**
     * Fetches images from queryStartTime up to endTime in seconds, appends the images that pass
     * filterByEventTimes and re-sorts records by CachedImage's natural order.
     */
    private void loadOlderRecords(final long endTime) {//footer
        AntsLog.d(TAG, "onRefresh :mQueryEndTime:" + endTime + ",queryStartTime:" + queryStartTime);
        CloudImageManager.getInstance().loadCloudImages(uid, model, serviceType, queryStartTime, endTime, 0, 80, recordDays, false, new ResultCallback<List<CachedImage>>() {
            @Override
            public void onSuccess(List<CachedImage> cachedImages) {
                if (cachedImages == null || cachedImages.isEmpty()) {
                    pullToRefresh.onFooterRefreshComplete();
                } else {
                    // The next end time is read before filtering shrinks or empties the list, so a
                    // page that filters down to nothing can retry just below its oldest unfiltered
                    // image.
                    long footerQueryEndTime = cachedImages.get(cachedImages.size() - 1).time / 1000 - 1;
                    filterByEventTimes(cachedImages);
                    if (cachedImages.isEmpty()) {
                        // Keeps stepping back one page at a time until a page keeps at least one
                        // image or the manager returns nothing.
                        loadOlderRecords(footerQueryEndTime);
                    } else {
                        records.addAll(cachedImages);
                        Collections.sort(records);
                        pullToRefresh.onFooterRefreshComplete();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onStart() {
                // The footer is released as soon as the request starts, and onSuccess releases it
                // again.
                pullToRefresh.onFooterRefreshComplete();
            }
        });
    }

    /**
     * Mirrors loadOlderRecords for the header: fetches from startTime to queryEndTime with the
     * last loadCloudImages argument true, and puts the kept images in front of records without
     * sorting.
     */
    private void loadNewerRecords(final long startTime) {//header
        AntsLog.d(TAG, "onHeaderRefresh :queryEndTime:" + queryEndTime + ",mQueryStartTime:" + startTime);
        CloudImageManager.getInstance().loadCloudImages(uid, model, serviceType, startTime, queryEndTime, 0, 80, recordDays, true, new ResultCallback<List<CachedImage>>() {
            @Override
            public void onSuccess(List<CachedImage> cachedImages) {
                if (cachedImages == null || cachedImages.isEmpty()) {
                    pullToRefresh.onHeaderRefreshComplete();
                } else {
                    // Taken from the page's first image before filtering; a page that filters to
                    // nothing retries from one second after it.
                    long headerStartTime = cachedImages.get(0).time / 1000 + 1;
                    filterByEventTimes(cachedImages);
                    if (cachedImages.isEmpty()) {
                        loadNewerRecords(headerStartTime);
                    } else {
                        records.addAll(0, cachedImages);
                        adapter.notifyDataSetChanged();
                        pullToRefresh.onHeaderRefreshComplete();
                    }
                }
            }

            @Override
            public void onStart() {
                pullToRefresh.onHeaderRefreshComplete();
            }
        });
    }
}
