/*
 * Shows camera alerts for one selected day in a pull-to-refresh RecyclerView, with three filter
 * buttons that open either a shared camera/event-type popup list or a calendar popup. Every filter
 * or date change sets pageNum to 0 and calls the subclass's queryAlerts. onLoadSuccess takes each
 * loaded page, clears the lists on page 0, appends, and uses the page size to decide whether the
 * footer should move to an adjacent day. One popup list serves both filters: cameraFilterMode
 * decides which entries filterItems holds and which selected index FilterAdapter highlights. The
 * day range in startTimeMillis and endTimeMillis is shared by the refresh listeners, the calendar
 * listener and the subclass queries, and initViews (run from onCreateView) must come before
 * initData.
 */
package com.dorvania.yicamera.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.HeaderRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.calendar.CalendarDay;
import com.dorvania.yicamera.calendar.MaterialCalendarView;
import com.dorvania.yicamera.calendar.OnDateChangedListener;
import com.dorvania.yicamera.constants.PlatformConst.Abilities;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.AlertPopupWindow;
import com.dorvania.yicamera.view.AlertPullToRefresh;
import com.bumptech.glide.Glide;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic over the alert entity type T; subclasses supply the queries and item handling through
 * the abstract methods, while this class owns the filter popups, the day range, paging state and
 * empty-state display.
 */
public abstract class BaseMessageFragment<T> extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, BaseRecyclerAdapter.ItemClickListener, BaseRecyclerAdapter.ItemLongClickListener {
    /**
     * Optional; every call through it is null-checked, so a fragment without setCallback still
     * works.
     */
    protected AlertCallback alertCallback;
    private AlertPopupWindow calendarPopup;
    private MaterialCalendarView calendarView;
    protected int paddingPx;
    private AlertPopupWindow cameraTypePopup;
    private Drawable pullArrow;
    private Drawable pushArrow;
    protected AlertPullToRefresh pullToRefresh;
    /**
     * Lower and upper bounds of the day being shown, rewritten together by initData, the calendar
     * listener and the header and footer refresh listeners.
     */
    protected long startTimeMillis;
    protected long endTimeMillis;
    protected View emptyView;
    /**
     * Backs the recycler rows; adapter position p maps to index p - 1 here, as the click handlers
     * show.
     */
    public List<T> alertMessages;
    /**
     * Page length compared against each result size in updateFooterState; a shorter page marks the
     * day as exhausted.
     */
    public final int pageSize;
    /**
     * Zero means a fresh query: onLoadSuccess clears both lists before appending when it sees 0.
     */
    protected int pageNum;
    /**
     * Event type filter values; the -1 added in onCreate matches the value of the all-events entry
     * built in buildDynamicItems.
     */
    protected List<Integer> eventTypeIds;
    /**
     * Empty means all cameras, matching the empty uid of the first entry in buildCameraItems.
     */
    protected String selectedCameraUid;
    protected Abilities selectedAbility;
    protected HeaderRecyclerAdapter messageAdapter;
    /**
     * Index into filterItems while it holds camera entries; selectedDynamicIndex plays the same
     * part for event-type entries.
     */
    protected int selectedCameraIndex;
    protected int selectedDynamicIndex;
    /**
     * True while filterItems holds camera entries, false while it holds event types; onClick
     * rebuilds the list only when the tapped button needs the other kind.
     */
    private boolean cameraFilterMode;
    /**
     * A false value makes the next filter tap skip opening its popup and just set this back to
     * true.
     */
    protected boolean popupEnabled;
    /**
     * Camera uid to display name; whether it is empty decides in initData and layoutEmptyView if
     * there is any camera to filter on.
     */
    protected Map<String, String> cameraNames;
    protected List<DeviceInfo> cameraList;
    protected View noNetworkView;
    protected RecyclerView recyclerView;

    private TextView cameraTypeText;
    private TextView dynamicText;
    private TextView timeText;
    protected LinearLayout emptyWrapper;
    protected View emptyContainer;
    protected TextView emptyTitleText;
    protected TextView understandText;
    protected BaseMessageFragment<T>.FilterAdapter filterAdapter;
    private ListView cameraTypeList;
    /**
     * Pairs of display label and value: a camera uid in camera mode, an event type number as text
     * in event mode.
     */
    protected List<Pair<String, String>> filterItems;
    private View dividerView;

    protected boolean headerLoadEnabled;
    protected boolean footerLoadEnabled;
    /**
     * Set by updateFooterState; when true, the footer refresh moves to another day and
     * LoadMoreScrollListener stops loading.
     */
    private boolean noMoreData;
    protected List<T> loadedMessages;
    /**
     * Its size is reported with the size of loadedMessages through onCountChanged after each
     * removeAlert.
     */
    protected List<T> newMessages;

    /**
     * Within this class, onMenuOpened fires on each filter tap, onAlertLongPressed on a long
     * press, onEmptyStateChanged(false) when a change starts with nothing loaded, onCountChanged
     * after removeAlert, and onDataRefreshed at the end of refreshEmptyState.
     */
    public interface AlertCallback {
        void onCountChanged(int newCount, int total);
        void onEmptyStateChanged(boolean empty);
        void onDataRefreshed();
        void onMenuOpened();
        void onAlertLongPressed();
        void onRefreshRequested();
    }

    /**
     * Called from updateAlertSelection between the empty-state and count callbacks, so the count
     * reported reflects what this call changes.
     */
    protected abstract void removeAlert(T entity);

    /**
     * cameraList is read from DevicesManager here and again in initData, so it follows the
     * manager's list at both points.
     */
    public BaseMessageFragment() {
        alertMessages = new ArrayList();
        loadedMessages = new ArrayList<>();
        newMessages = new ArrayList<>();
        pageSize = 20;
        eventTypeIds = new ArrayList<>();
        selectedCameraUid = "";
        headerLoadEnabled = true;
        footerLoadEnabled = true;
        popupEnabled = true;
        cameraNames = new HashMap<>();
        filterItems = new ArrayList<>();
        cameraList = DevicesManager.getInstance().getDevices();
        // Twenty density-independent pixels converted once to pixels for subclasses to use.
        paddingPx = DensityUtil.dp2px(20f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved device list is used only when the manager returned none; a non-empty live list
        // is never replaced.
        if (savedInstanceState != null && savedInstanceState.containsKey("devices") && cameraList.size() == 0) {
            cameraList = (ArrayList) savedInstanceState.getSerializable("devices");
        }
        eventTypeIds.add(-1);
    }

    @Override
    public View onCreateView(LayoutInflater infalter, ViewGroup group, Bundle saveInstance) {
        // Inflated without a parent, so the layout's root layout parameters are not applied from a
        // container.
        View v = infalter.inflate(R.layout.fragment_message, null);
        initViews(v);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Wires every view, popup and listener; initData and the popups depend on calendarView,
     * pullToRefresh and the text views assigned here.
     */
    protected void initViews(View v) {
        pushArrow = getResources().getDrawable(R.drawable.alert_push_next);
        pullArrow = getResources().getDrawable(R.drawable.alert_pull_next);
        // Compound drawables set with setCompoundDrawables need explicit bounds, so both arrows
        // get bounds here before the filter texts use them.
        pushArrow.setBounds(0, 0, pushArrow.getIntrinsicWidth(), pushArrow.getIntrinsicHeight());
        pullArrow.setBounds(0, 0, pushArrow.getIntrinsicWidth(), pushArrow.getIntrinsicHeight());
        emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_no_message, null);
        // Height is the screen height minus 220 dp, so the empty message fills most of the list
        // area.
        emptyView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, DensityUtil.screenHeight - DensityUtil.dp2px(220f)));
        // The empty view sits inside a wrapper carrying RecyclerView layout params, so it can be
        // placed as a row in the recycler list.
        emptyWrapper = new LinearLayout(getActivity());
        emptyWrapper.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        emptyWrapper.addView(emptyView);
        emptyContainer = emptyView.findViewById(R.id.llEmptyContainer);
        emptyTitleText = (TextView) emptyView.findViewById(R.id.alertNoMessageText);
        understandText = (TextView) emptyView.findViewById(R.id.understandFeatureText);
        understandText.setOnClickListener(this);
        cameraTypeText = (TextView) v.findViewById(R.id.cameraTypeText);
        dynamicText = (TextView) v.findViewById(R.id.cameraDynamic);
        timeText = (TextView) v.findViewById(R.id.cameraCurrentTime);
        dividerView = v.findViewById(R.id.horizontalLineView);
        noNetworkView = v.findViewById(R.id.noNetworkRelative);
        recyclerView = (RecyclerView) v.findViewById(R.id.cameraAlertList);
        pullToRefresh = (AlertPullToRefresh) v.findViewById(R.id.alertPullToRefresh);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // A zero change duration stops item change animations from flickering rows that are
        // updated in place.
        recyclerView.getItemAnimator().setChangeDuration(0);
        // Pause image loading while the list scrolls
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(BaseMessageFragment.this).resumeRequests();
                } else {
                    Glide.with(BaseMessageFragment.this).pauseRequests();
                }
            }
        });
        pullToRefresh.setOnHeaderRefreshListener(new HeaderRefreshListener());
        pullToRefresh.setOnFooterRefreshListener(new FooterRefreshListener());
        pullToRefresh.setonHeaderUpdateTextListener(new HeaderUpdateListener());
        // Two popup roots: one holds the shared filter ListView, the other the calendar.
        View cameraRootView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_message_popupwindow, null);
        View calendarRootView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_calendar_popupwindow, null);
        LinearLayout contentLayout = (LinearLayout) cameraRootView.findViewById(R.id.content_ll);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // Bottom margin equal to the navigation bar height keeps the list content clear of that
        // bar.
        lp.setMargins(0, 0, 0, DensityUtil.navigationBarHeight);
        contentLayout.setLayoutParams(lp);
        calendarView = (MaterialCalendarView) calendarRootView.findViewById(R.id.calendarView);
        cameraTypeList = (ListView) cameraRootView.findViewById(R.id.cameraTypeList);
        cameraTypePopup = createPopup(cameraRootView);
        calendarPopup = createPopup(calendarRootView);
        filterAdapter = new FilterAdapter(getActivity());
        cameraTypeList.setAdapter(filterAdapter);
        calendarView.setShowOtherDates(true);
        noNetworkView.setVisibility(View.GONE);
        // The time button starts with the current time until a load or date pick replaces it with
        // the selected day.
        timeText.setText(TimeUtil.formatTime(new Date().getTime()));
        cameraTypeText.setOnClickListener(this);
        dynamicText.setOnClickListener(this);
        timeText.setOnClickListener(this);
        cameraTypeList.setOnItemClickListener(this);
        calendarView.setOnDateChangedListener(new DateChangeListener());
        v.findViewById(R.id.noNetworkDeleteImage).setOnClickListener(this);
    }

    /**
     * Resets every filter to all cameras, all events and today, then either locks the screen into
     * its no-camera state or starts a header refresh.
     */
    public void initData() {
        // The day string with a 235959 suffix gives the upper bound and with 000000 the lower
        // bound, so the range spans one calendar day as TimeUtil parses it.
        endTimeMillis = TimeUtil.parseTimeMillis(TimeUtil.today() + "235959");
        startTimeMillis = TimeUtil.parseTimeMillis(TimeUtil.today() + "000000");
        calendarView.setSelectedDate(TimeUtil.toCalendarDay(endTimeMillis));
        // Making today the maximum date keeps future days from being picked.
        calendarView.setMaximumDate(TimeUtil.toCalendarDay(endTimeMillis));
        selectedCameraUid = "";
        selectedCameraIndex = 0;
        cameraTypeText.setText(R.string.alert_all_camera);
        selectedDynamicIndex = 0;
        dynamicText.setText(R.string.alert_all_dynamic);
        cameraList = DevicesManager.getInstance().getDevices();
        resetQueryParams();
        // With no camera names there is nothing to query, so the lists are emptied and pull
        // loading and all three filters are disabled.
        if (cameraNames.size() == 0) {
            alertMessages.clear();
            loadedMessages.clear();
            pullToRefresh.setIsHeaderLoad(false);
            pullToRefresh.setIsFooterLoad(false);
            cameraTypeText.setEnabled(false);
            dynamicText.setEnabled(false);
            timeText.setEnabled(false);
            recyclerView.invalidate();
            recyclerView.requestLayout();
            updateViewState();
        } else {
            pageNum = 0;
            pullToRefresh.setIsHeaderLoad(true);
            pullToRefresh.setIsFooterLoad(true);
            cameraTypeText.setEnabled(true);
            dynamicText.setEnabled(true);
            timeText.setEnabled(true);
            // setOnScrollListener holds a single listener apart from the ones added by
            // addOnScrollListener, so this replaces any earlier load-more listener but leaves the
            // image-pause listener in place.
            recyclerView.setOnScrollListener(new LoadMoreScrollListener());
            pullToRefresh.startHeaderRefresh();
            // The first popup opened after init is the camera list, so filterItems is built for
            // camera mode here.
            cameraFilterMode = true;
            buildCameraItems();
        }
        layoutEmptyView();
    }

    private void layoutEmptyView() {
        // The no-camera icon and text are set only here; refreshEmptyState later switches the icon
        // for the no-alerts case.
        if (cameraNames.size() == 0) {
            emptyTitleText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.message_no_connect, 0, 0);
            emptyTitleText.setText(R.string.alert_no_camera);
        }
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lps.gravity = Gravity.CENTER;
        emptyContainer.setLayoutParams(lps);
    }

    /**
     * Simulates a tap on the popup list; onItemClick uses only the list and position, so the child
     * view passed can be whatever getChildAt returns.
     */
    public void selectItem(int index) {
        onItemClick(cameraTypeList, cameraTypeList.getChildAt(index), index, filterAdapter.getItemId(index));
    }

    /**
     * The all-cameras entry is always first, so camera index 0 means no uid filter; the other
     * entries follow the map's iteration order.
     */
    private void buildCameraItems() {
        filterItems.clear();
        Pair<String, String> pair = new Pair<>(getString(R.string.alert_all_camera), "");
        filterItems.add(pair);
        for (String uid : cameraNames.keySet()) {
            Pair<String, String> item = new Pair<>(cameraNames.get(uid), uid);
            filterItems.add(item);
        }
    }

    /**
     * Must run while filterItems still holds camera entries: it reads the selected camera's uid
     * before clearing and refilling the list with event types.
     */
    private void buildDynamicItems() {
        String selectedUid = filterItems.get(selectedCameraIndex).second;
        filterItems.clear();
        Pair<String, String> item0 = new Pair<>(getString(R.string.alert_all_dynamic), Integer.toString(-1));
        Pair<String, String> item1 = new Pair<>(getString(R.string.alert_move), Integer.toString(2));
        Pair<String, String> item2 = new Pair<>(getString(R.string.alert_human), Integer.toString(4));
        Pair<String, String> item3 = new Pair<>(getString(R.string.alert_baby_crying), Integer.toString(6));
        Pair<String, String> item4 = new Pair<>(getString(R.string.alert_gesture), Integer.toString(8));
        Pair<String, String> item5 = new Pair<>(getString(R.string.alert_move_trace), Integer.toString(10));
        Pair<String, String> item6 = new Pair<>(getString(R.string.alert_abnormal_sound), Integer.toString(12));
        Pair<String, String> item7 = new Pair<>(getString(R.string.alert_yi_take_photo), Integer.toString(13));
        Pair<String, String> item8 = new Pair<>(getString(R.string.alert_yi_shoot), Integer.toString(16));
        filterItems.add(item0);
        // Each flag of the selected camera adds one entry, so a camera with no flags set shows
        // only the all-events entry; entries appear in flag order, not in value order.
        DevicesManager.DeviceFlags flags = DevicesManager.getInstance().getDeviceFlags(selectedUid);
        if (flags.devicesPresent) {
            filterItems.add(item1);
        }
        if (flags.needsNightMode) {
            filterItems.add(item4);
        }
        if (flags.needsAlarmPrompt) {
            filterItems.add(item2);
        }
        if (flags.needsCloudPrompt) {
            filterItems.add(item6);
        }
        if (flags.needsRecordPrompt) {
            filterItems.add(item3);
        }
        if (flags.needsLiveSetting) {
            filterItems.add(item5);
        }
        if (flags.needsTimelapse) {
            filterItems.add(item7);
        }
        if (flags.needsSharePrompt) {
            filterItems.add(item8);
        }
    }

    protected abstract void resetQueryParams();

    /**
     * Called with true after each filter or date change with pageNum at 0, and from the footer and
     * load-more paths for further pages.
     */
    protected abstract void queryAlerts(boolean running);

    /**
     * Requests data first and then refreshes the view state, for both a resume and a plain reload.
     */
    public void reloadData(boolean isResume) {
        requestData(isResume);
        updateViewState();
    }

    protected abstract void requestData(boolean isResume);

    /**
     * Builds a new list from the key set, so callers can change it without touching cameraNames.
     */
    protected List<String> getCameraUids() {
        List<String> mList = new ArrayList();
        for (String uid : this.cameraNames.keySet()) {
            mList.add(uid);
        }
        return mList;
    }


    /**
     * Date strings parsed with TimeUtil.parseDate to mark the days that have alerts in the
     * calendar.
     */
    protected abstract List<String> getAlertDates();

    protected abstract void updateViewState();

    /**
     * Receives the raw page from onLoadSuccess, which can be null when the load returned nothing.
     */
    protected abstract void appendAlerts(List<T> alerts);

    protected abstract void onHeaderRefreshed();

    /**
     * Marks the returned days on the calendar, only when there is at least one, and logs them as a
     * bracketed comma-separated list.
     */
    private void initAlertDataCalendar() {
        List<String> days = getAlertDates();
        String logStr = "[";
        if (days != null && days.size() > 0) {
            CalendarDay[] alertDays = new CalendarDay[days.size()];
            for (int i = 0; i < days.size(); i++) {
                logStr = logStr + ((String) days.get(i)) + ",";
                alertDays[i] = TimeUtil.toCalendarDay(TimeUtil.parseDate((String) days.get(i)).getTime());
            }
            this.calendarView.setAlertCalendar(alertDays);
        }
        logStr = logStr + "]";
        AntsLog.d("BaseMessageFragment", "initAlertDataCalendar days:" + logStr);
    }

    /**
     * Both popups share this setup: width and height of -1 (match parent), focusable, and an
     * animation style.
     */
    private AlertPopupWindow createPopup(View view) {
        AlertPopupWindow popup = new AlertPopupWindow(view, -1, -1);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setAnimationStyle(R.style.popAlertAnimation);
        // Any touch on the popup root closes it; returning false lets the touch still reach the
        // views inside.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return false;
            }
        });
        // On any dismiss all three buttons get back the pull arrow, whichever one opened the
        // popup.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                cameraTypeText.setCompoundDrawables(null, null, pullArrow, null);
                dynamicText.setCompoundDrawables(null, null, pullArrow, null);
                timeText.setCompoundDrawables(null, null, pullArrow, null);
            }
        });
        return popup;
    }

    protected abstract void showEmptyHint();

    /**
     * True enters selection mode: long press and load-more are removed and pull and filter
     * controls disabled; false requests data again and restores them.
     */
    public void setSelectionMode(boolean mode) {
        if (mode) {
            messageAdapter.setOnItemLongClickListener(null);
            recyclerView.setOnScrollListener(null);
            // Entering selection mode with nothing loaded reports a non-empty state to the
            // callback.
            if (loadedMessages.isEmpty() && alertCallback != null) {
                alertCallback.onEmptyStateChanged(false);
            }
        } else {
            requestData(false);
            recyclerView.setOnScrollListener(new LoadMoreScrollListener());
            messageAdapter.setOnItemLongClickListener(this);
        }

        pullToRefresh.setIsHeaderLoad(!mode);
        pullToRefresh.setIsFooterLoad(!mode);
        cameraTypeText.setEnabled(!mode);
        dynamicText.setEnabled(!mode);
        timeText.setEnabled(!mode);
        updateViewState();
    }

    /**
     * Unknown uids fall back to the camera_id string followed by the id shown by
     * DeviceUtil.getShowDeviceId, so a name is produced even for cameras missing from cameraNames.
     */
    protected String getCameraName(String cameraId) {
        return cameraNames.containsKey(cameraId) ? cameraNames.get(cameraId)
                : getString(R.string.camera_id) + DeviceUtil.getShowDeviceId(cameraId, false);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // The calendar marks are rebuilt on each open, and an open filter list is closed first
            // so only one popup is on screen.
            case R.id.cameraCurrentTime:
                if (alertCallback != null) {
                    alertCallback.onMenuOpened();
                }
                initAlertDataCalendar();
                if (cameraTypePopup.isShowing()) {
                    cameraTypePopup.dismiss();
                }
                if (popupEnabled) {
                    timeText.setCompoundDrawables(null, null, pushArrow, null);
                    calendarPopup.showAsDropDown(dividerView);
                } else {
                    popupEnabled = true;
                }
                StatisticHelper.onClick(getActivity(), StatisticHelper.ClickEvent.ALERT_CLICK_CALENDAR);
                return;
            case R.id.cameraDynamic:
                if (alertCallback != null) {
                    alertCallback.onMenuOpened();
                }
                // Switches filterItems to event types only when it currently holds cameras;
                // repeated taps reuse the built list.
                if (cameraFilterMode) {
                    cameraFilterMode = false;
                    buildDynamicItems();
                    filterAdapter.notifyDataSetChanged();
                }
                if (calendarPopup.isShowing()) {
                    calendarPopup.dismiss();
                }
                if (popupEnabled) {
                    dynamicText.setCompoundDrawables(null, null, pushArrow, null);
                    cameraTypePopup.showAsDropDown(dividerView);
                    return;
                } else {
                    popupEnabled = true;
                    return;
                }
            case R.id.cameraTypeText:
                if (alertCallback != null) {
                    alertCallback.onMenuOpened();
                }
                // Mirror of the event case: rebuilds camera entries only when the list is in event
                // mode.
                if (!cameraFilterMode) {
                    cameraFilterMode = true;
                    buildCameraItems();
                    filterAdapter.notifyDataSetChanged();
                }
                if (calendarPopup.isShowing()) {
                    calendarPopup.dismiss();
                }
                if (popupEnabled) {
                    cameraTypeText.setCompoundDrawables(null, null, pushArrow, null);
                    cameraTypePopup.showAsDropDown(dividerView);
                    return;
                } else {
                    popupEnabled = true;
                    return;
                }
            case R.id.noNetworkDeleteImage:
                noNetworkView.setVisibility(View.GONE);
                return;
            case R.id.understandFeatureText:
                onUnderstandClick();
                return;
            default:
                return;
        }
    }

    protected void onUnderstandClick() {
    }

    /**
     * Set before a new query so that the next onLoadSuccess scrolls the list back to the first row
     * once.
     */
    private boolean scrollToTop;

    /**
     * Handles picks in the shared popup list; the current mode decides whether the pick sets the
     * camera or the event filter, and either way the query restarts from page 0.
     */
    public void onItemClick(AdapterView<?> mAdapterView, View view, int position, long id) {
        if (mAdapterView == cameraTypeList) {
            scrollToTop = true;
            cameraTypePopup.dismiss();
            String showLabel = filterItems.get(position).first;
            String valueId = filterItems.get(position).second;
            if (cameraFilterMode) {
                selectedCameraIndex = position;
                selectedCameraUid = valueId;
                cameraTypeText.setText(showLabel);
                cameraTypeText.setCompoundDrawables(null, null, pullArrow, null);
            } else {
                selectedDynamicIndex = position;
                eventTypeIds.clear();
                selectedAbility = null;
                // The chosen value replaces all previous event types; the all-events entry leaves
                // just -1 with selectedAbility null.
                eventTypeIds.add(Integer.valueOf(valueId));
                // Each event filter also includes its paired event type
                if (Integer.valueOf(valueId).intValue() == 2) {
                    eventTypeIds.add(Integer.valueOf(1));
                    selectedAbility = Abilities.MOTION_DETECT;
                } else if (Integer.valueOf(valueId).intValue() == 4) {
                    eventTypeIds.add(Integer.valueOf(3));
                    selectedAbility = Abilities.HUMAN_DETECT;
                } else if (Integer.valueOf(valueId).intValue() == 6) {
                    eventTypeIds.add(Integer.valueOf(5));
                    selectedAbility = Abilities.BABY_CRY;
                } else if (Integer.valueOf(valueId).intValue() == 8) {
                    eventTypeIds.add(Integer.valueOf(7));
                    selectedAbility = Abilities.GESTURES;
                } else if (Integer.valueOf(valueId).intValue() == 10) {
                    eventTypeIds.add(Integer.valueOf(9));
                    selectedAbility = Abilities.MOTION_TRACK_WARNING;
                } else if (Integer.valueOf(valueId).intValue() == 12) {
                    eventTypeIds.add(Integer.valueOf(11));
                    selectedAbility = Abilities.ABNORMAL_VOICE;
                } else if (Integer.valueOf(valueId).intValue() == 13) {
                    eventTypeIds.add(Integer.valueOf(14));
                    selectedAbility = Abilities.VOICE_CMD;
                } else if (Integer.valueOf(valueId).intValue() == 16) {
                    eventTypeIds.add(Integer.valueOf(15));
                    selectedAbility = Abilities.VOICE_CMD;
                }
                dynamicText.setText(showLabel);
                dynamicText.setCompoundDrawables(null, null, pullArrow, null);
            }
            pageNum = 0;
            queryAlerts(true);
        }
    }

    /**
     * Row 0 is not an alert, so taps there are ignored; adapter position 3 opens alertMessages
     * index 2.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (position > 0) {
            openAlert(alertMessages.get(position - 1), position - 1);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        if (position > 0) {
            if (alertCallback != null) {
                alertCallback.onAlertLongPressed();
            }
            updateAlertSelection(alertMessages.get(position - 1));
        }
    }

    protected void updateAlertSelection(T entity) {
        if (loadedMessages.isEmpty() && alertCallback != null) {
            alertCallback.onEmptyStateChanged(false);
        }
        removeAlert(entity);
        if (alertCallback != null) {
            alertCallback.onCountChanged(newMessages.size(), loadedMessages.size());
        }
    }

    protected abstract void openAlert(T entity, int position);

    /**
     * newCount is taken before appendAlerts, so the footer decision uses the page's own size, with
     * null counted as 0.
     */
    protected void onLoadSuccess(List<T> alerts) {
        AntsLog.d("BaseMessageFragment", "onSuccessUpdateView pageNum:" + pageNum);
        int newCount = alerts == null ? 0 : alerts.size();
        // Page 0 replaces the shown list, later pages append to it.
        if (pageNum == 0) {
            alertMessages.clear();
            loadedMessages.clear();
        }
        appendAlerts(alerts);
        if (scrollToTop) {
            scrollToTop = false;
            recyclerView.scrollToPosition(0);
        }
        // The time button and calendar selection are synced to the day of endTimeMillis, which the
        // refresh and date listeners may have moved.
        timeText.setText(TimeUtil.formatDate(endTimeMillis));
        calendarView.setSelectedDate(TimeUtil.toCalendarDay(endTimeMillis));
        updateFooterState(newCount);
        refreshEmptyState();
    }

    // A short page means the selected day is exhausted; the footer then loads the previous day
    private void updateFooterState(int newCount) {
        // With pageSize 20, a page of 12 sets noMoreData to true, while a page of exactly 20
        // leaves it false and another page can be asked for.
        if (newCount < pageSize) {
            noMoreData = true;
            pullToRefresh.setIsFooterLoad(true);
        } else {
            noMoreData = false;
            pullToRefresh.setIsFooterLoad(false);
        }
    }

    /**
     * Hides the empty view when there are alerts; otherwise shows it with the no-alerts icon and
     * the understand link hidden, and then lets showEmptyHint adjust the text.
     */
    protected void refreshEmptyState() {
        if (alertMessages.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            understandText.setVisibility(View.GONE);
            emptyTitleText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.message_zzz, 0, 0);
            showEmptyHint();
            emptyView.setVisibility(View.VISIBLE);
        }
        if (alertCallback != null) {
            alertCallback.onDataRefreshed();
        }
        recyclerView.invalidate();
        recyclerView.requestLayout();
    }

    public void setCallback(AlertCallback cb) {
        alertCallback = cb;
    }

    protected abstract void onLoadFinished();

    /**
     * Feeds the shared popup list from filterItems, so notifyDataSetChanged must follow each
     * rebuild of that list.
     */
    private final class FilterAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectedIndex = 0;

        public FilterAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return filterItems.size();
        }

        public Object getItem(int index) {
            return filterItems.get(index);
        }

        public long getItemId(int index) {
            return (long) index;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String label = filterItems.get(position).first;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.alert_dynamic_item, null);
                holder.nicknameView = (TextView) convertView.findViewById(R.id.itemNickname);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.itemSelectedArrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The highlighted row is read from the mode on each bind, so switching modes changes
            // the highlight without touching this adapter's state.
            if (cameraFilterMode) {
                selectedIndex = selectedCameraIndex;
            } else {
                selectedIndex = selectedDynamicIndex;
            }
            holder.nicknameView.setText(label);
            if (selectedIndex == position) {
                holder.nicknameView.setTextColor(getResources().getColor(R.color.color_61ADFD));
                holder.arrowView.setVisibility(View.VISIBLE);
            } else {
                holder.nicknameView.setTextColor(getResources().getColor(R.color.black80));
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Runs after 100 ms on the pull view: page 0, a range on the date adjacent to the selected one
     * (flag true), query params reset, then the subclass hook.
     */
    private final class HeaderRefreshListener implements AlertPullToRefresh.OnHeaderRefreshListener {
        @Override
        public void onHeaderRefresh(AlertPullToRefresh view) {
            pullToRefresh.postDelayed(new Runnable() {
                public void run() {
                    pageNum = 0;
                    endTimeMillis = TimeUtil.parseTimeMillis(TimeUtil.getAdjacentDate(true, calendarView.getSelectedDate()) + "235959");
                    startTimeMillis = TimeUtil.parseTimeMillis(TimeUtil.getAdjacentDate(true, calendarView.getSelectedDate()) + "000000");
                    resetQueryParams();
                    onHeaderRefreshed();
                }
            }, 100);
        }
    }

    private final class FooterRefreshListener implements AlertPullToRefresh.OnFooterRefreshListener {
        @Override
        public void onFooterRefresh(AlertPullToRefresh view) {
            // When the day is exhausted, the query moves to the adjacent date with flag false from
            // page 0; otherwise it keeps the current day and pageNum for the next page.
            pullToRefresh.postDelayed(new Runnable() {
                public void run() {
                    if (noMoreData) {
                        pageNum = 0;
                        scrollToTop = true;
                        endTimeMillis = TimeUtil.parseTimeMillis(TimeUtil.getAdjacentDate(false, calendarView.getSelectedDate()) + "235959");
                        startTimeMillis = TimeUtil.parseTimeMillis(TimeUtil.getAdjacentDate(false, calendarView.getSelectedDate()) + "000000");
                    }
                    queryAlerts(true);
                }
            }, 100);
        }
    }

    private final class HeaderUpdateListener implements AlertPullToRefresh.OnHeaderUpdateTextListener {
        @Override
        public void onHeaderUpdateText() {
            // Picks the header text by whether the range starts at today's 000000 bound.
            if (startTimeMillis == TimeUtil.parseTimeMillis(TimeUtil.today() + "000000")) {
                pullToRefresh.setmHeaderTextId(R.string.alert_refresh_update_header_text);
            } else {
                pullToRefresh.setmHeaderTextId(R.string.alert_refresh_header);
            }
        }
    }

    private final class DateChangeListener implements OnDateChangedListener {
        @Override
        public void onDateChanged(@NonNull MaterialCalendarView widget, @Nullable CalendarDay date) {
            // A null date is ignored; otherwise the range moves to that day and the query restarts
            // from page 0 with a scroll to top.
            if (date != null) {
                timeText.setText(date.formatDisplay());
                endTimeMillis = TimeUtil.parseTimeMillis(date.formatCompact() + "235959");
                startTimeMillis = TimeUtil.parseTimeMillis(date.formatCompact() + "000000");
                long currentTime = TimeUtil.parseTimeMillis(TimeUtil.today() + "235959");
                pageNum = 0;
                scrollToTop = true;
                calendarPopup.dismiss();
                queryAlerts(true);
                // Whole days between today's end and the picked day's end: a day 3 days back gives
                // 3, and anything over 7 is sent as 8.
                int days = (int) ((currentTime - endTimeMillis) / 86400000);
                if (days > 7) {
                    days = 8;
                }
                StatisticHelper.sendAlertChangeDate(getActivity(), days);
                timeText.setCompoundDrawables(null, null, pullArrow, null);
            }
        }
    }

    private final class LoadMoreScrollListener extends RecyclerView.OnScrollListener {
        private LoadMoreScrollListener() {
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Loads when the list is at its bottom (cannot scroll further down), has more than one
            // child and more data may exist; each scroll event meeting these conditions calls
            // queryAlerts again.
            if (recyclerView.getChildCount() > 1 && !noMoreData && !recyclerView.canScrollVertically(1)) {
                queryAlerts(true);
            }
        }
    }

    /**
     * Cached in each row's tag by FilterAdapter.getView so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        public ImageView arrowView;
        public TextView nicknameView;

        private ViewHolder() {
        }
    }
}
