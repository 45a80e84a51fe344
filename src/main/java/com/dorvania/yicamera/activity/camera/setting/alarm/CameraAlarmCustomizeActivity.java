/*
 * Lets the user edit up to three alarm time periods, each an hour range with either a set of
 * repeat weekdays or a single date. Periods arrive as a JSON array in the "Timeperiods" extra, or
 * are built from the older start and end hour extras. They live in the periods list, which the
 * list adapter, the bottom popup and the save and delete handlers all share. Tapping a row or the
 * add button fills selectedIndex, startHour, endHour and repeatDays and then opens the popup,
 * whose save or delete changes the list. Leaving the screen writes the list back into
 * "Timeperiods" as the result.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the item click and long-click listener for its own list; its onClick override from the
 * base activity serves both the add button and the popup's buttons.
 */
public class CameraAlarmCustomizeActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private static final String TAG = "CameraAlarmCustomizeActivity";

    private PeriodAdapter adapter;
    private ListView listView;
    private TextView addButton;
    private PopupWindow popupWindow;
    private TextView dateText;
    private List<Period> periods;
    private TextView saveText;
    private Button deleteButton;
    private WheelView startWheel;
    private WheelView endWheel;
    /**
     * Twenty-four hour labels where index i shows hour i, so a wheel's current item is the hour it
     * displays.
     */
    private ArrayList<String> hourLabels;

    /**
     * Repeat days of the period being edited, as 1-based weekday numbers joined by commas such as
     * "2,3,4,5,6"; empty means a one-time period. describeRepeat reads this field rather than a
     * parameter, so it must be set before each call.
     */
    private String repeatDays;
    /**
     * Hours the wheels move to when the popup opens; an end hour of 0 stands for midnight at the
     * end of the day.
     */
    private int startHour = 8;
    private int endHour = 18;
    /**
     * Position of the period being edited, or -1 while adding a new one; the popup's save and
     * delete act on this value.
     */
    private int selectedIndex = -1;
    /**
     * Weekday names, looked up by day number minus one when describeRepeat lists a custom set of
     * days.
     */
    private String[] calendarTimes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_customize);
        setTitle(R.string.camera_alarm_customize_title);
        calendarTimes = getResources().getStringArray(R.array.alert_calendar_time);
        loadPeriods();
        adapter = new PeriodAdapter();
        addButton = (TextView) findViewById(R.id.addCustomizeAlarm);
        // At most three periods are allowed, so the add button is hidden once the list holds
        // three.
        addButton.setVisibility(periods.size() != 3 ? View.VISIBLE : View.GONE);
        listView = (ListView) findViewById(R.id.customizeListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        addButton.setOnClickListener(this);
        initPopupWindow();
    }

    private void loadPeriods() {
        periods = new ArrayList<Period>();
        String Timeperiods = getIntent().getStringExtra("Timeperiods");
        AntsLog.d(TAG, "timePeriods : " + (Timeperiods == null ? "null" : Timeperiods));
        try {
            // Without a JSON list, the single-range extras are used, but only when alertFlag is
            // "2"; any other flag leaves the list empty.
            if (TextUtils.isEmpty(Timeperiods)) {
                String alertFlag = getIntent().getStringExtra("alertFlag");
                if (TextUtils.isEmpty(alertFlag) || !alertFlag.equals("2")) {
                    return;
                }
                repeatDays = "1,2,3,4,5,6,7";
                int startTime = getIntent().getIntExtra("alertStartTime", 8);
                int endTime = getIntent().getIntExtra("alertEndTime", 18);
                // A start of 0 adds nothing. A range that crosses midnight is split in two: start
                // 22 and end 6 become 22 to 0 and 0 to 6, where end 0 means midnight. Equal hours
                // such as 8 and 8 also split, into 8 to 0 and 0 to 8.
                if (startTime != 0) {
                    if (startTime >= endTime) {
                        addPeriod(startTime, 0, describeRepeat(), repeatDays);
                        addPeriod(0, endTime, describeRepeat(), repeatDays);
                    } else {
                        addPeriod(startTime, endTime, describeRepeat(), repeatDays);
                    }
                }
                return;
            } else {
                // Entries without both starttime and endtime are skipped; the other fields fall
                // back to the opt defaults of 0, empty string or false.
                JSONArray jsonArray = new JSONArray(Timeperiods);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    if (jsonObject.has("starttime") && jsonObject.has("endtime")) {
                        Period period = new Period();
                        period.startTime = jsonObject.optInt("starttime");
                        period.endTime = jsonObject.optInt("endtime");
                        // A stored end hour of 24 is kept as 0 in memory so it matches a wheel
                        // index; onNavigationIconClick turns 0 back into 24.
                        if (period.endTime == 24) {
                            period.endTime = 0;
                        }
                        period.repeatDays = jsonObject.optString("repeatday");
                        String onceDay = jsonObject.optString("onceday");
                        // For a repeating period, onceDate holds the readable repeat label that is
                        // shown as the row subtitle. The repeatDays field is set first because
                        // describeRepeat reads it.
                        if (TextUtils.isEmpty(onceDay)) {
                            repeatDays = period.repeatDays;
                            period.onceDate = describeRepeat();
                        } else {
                            period.onceDate = onceDay;
                        }
                        period.enabled = jsonObject.optBoolean("enable");
                        // expired is true only for a one-time period whose date has passed; see
                        // isPeriodActive.
                        period.expired = isPeriodActive(period.repeatDays, period.onceDate, period.endTime);
                        periods.add(period);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initPopupWindow() {
        View contentView = getLayoutInflater().inflate(R.layout.pop_setting_alarm_time_international, null);
        endWheel = (WheelView) contentView.findViewById(R.id.wwEndTime);
        startWheel = (WheelView) contentView.findViewById(R.id.wwStartTime);
        contentView.findViewById(R.id.customizeCancel).setOnClickListener(this);
        contentView.findViewById(R.id.custormRepeat).setOnClickListener(this);
        contentView.findViewById(R.id.popDeleteAlertBtn).setOnClickListener(this);
        deleteButton = (Button) contentView.findViewById(R.id.popDeleteAlertBtn);
        saveText = (TextView) contentView.findViewById(R.id.customizeSave);
        dateText = (TextView) contentView.findViewById(R.id.popAlertDateText);
        saveText.setOnClickListener(this);
        initWheels();
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(R.style.popAlarmAnimation);
        // Outside touches close the popup, and the dismiss listener below then runs.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Restores the full alpha that showPopupWindow dimmed to 0.5.
                getHelper().setBackgroundAlpha(1.0f, false);
            }
        });
    }

    private void initWheels() {
        hourLabels = new ArrayList<String>();
        for (int i = 0; i < 24; i++) {
            hourLabels.add(TimeUtil.formatHour(i));
        }
        // Both wheels share one adapter over the same hour labels.
        ArrayWheelAdapter<Object> wwAdapter = new ArrayWheelAdapter<Object>(this, hourLabels.toArray());
        endWheel.setViewAdapter(wwAdapter);
        startWheel.setViewAdapter(wwAdapter);
        endWheel.setCyclic(true);
        startWheel.setCyclic(true);
        // Both wheels start on index 12; showPopupWindow moves them to startHour and endHour
        // before every display.
        endWheel.setCurrentItem(hourLabels.size() / 2);
        startWheel.setCurrentItem(hourLabels.size() / 2);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.addCustomizeAlarm:
                // A new period starts as 8 to 18 on weekdays 2 to 6, with no row selected.
                selectedIndex = -1;
                startHour = 8;
                endHour = 18;
                repeatDays = "2,3,4,5,6";
                showPopupWindow();
                break;
            case R.id.customizeCancel:
                if (popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.customizeSave:
                savePeriod();
                break;
            case R.id.custormRepeat:
                // Opens the weekday picker with the current days; its reply arrives in
                // onActivityResult under the same request code, 2010.
                Intent intent = new Intent(this, CameraAlarmDateChooseActivity.class);
                intent.putExtra("CustomizeAlertDateIndex", repeatDays);
                startActivityForResult(intent, 2010);
                break;
            case R.id.popDeleteAlertBtn:
                // The delete button is visible only while editing an existing row, so
                // selectedIndex is a real position here.
                deletePeriod(selectedIndex);
                break;
        }
    }

    private void showPopupWindow() {
        // Adding shows OK and the label for repeatDays. Editing shows the stored label, or the
        // never text for a one-time period, together with a delete button.
        if (selectedIndex == -1) {
            deleteButton.setVisibility(View.GONE);
            saveText.setText(R.string.ok);
            dateText.setText(describeRepeat());
        } else {
            Period period = periods.get(selectedIndex);
            String dateValue = period.onceDate;
            if (TextUtils.isEmpty(period.repeatDays)) {
                dateValue = getString(R.string.camera_alarm_customize_never);
            }
            deleteButton.setVisibility(View.VISIBLE);
            saveText.setText(R.string.camera_alarm_customize_save);
            dateText.setText(dateValue);
        }
        // Dims the activity behind the popup; the dismiss listener undoes this.
        getHelper().setBackgroundAlpha(0.5f, true);
        setWheelPositions(startHour, endHour);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    private void setWheelPositions(int start, int end) {
        startWheel.setCurrentItem(start);
        endWheel.setCurrentItem(end);
    }

    private void savePeriod() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Wheel positions are the hours 0 to 23 directly.
        int start = startWheel.getCurrentItem();
        int end = endWheel.getCurrentItem();
        // The label text is passed on as the date; for a one-time period addOrUpdatePeriod
        // replaces it with a computed date.
        String onceDay = dateText.getText().toString();
        addOrUpdatePeriod(selectedIndex, start, end, onceDay, repeatDays);
    }

    /**
     * Checks the range, then either appends a period (index -1) or overwrites the one at index,
     * and refreshes the list. A rejected range shows an alert whose confirm reopens the popup at
     * the startHour and endHour fields, not at the rejected wheel values.
     */
    private void addOrUpdatePeriod(int index, int startTime, int endTime, String oneDay, String repeatDays) {
        // A one-time period gets today's date, or tomorrow's when its end hour is not midnight and
        // has already been reached. At 15:00, an end of 14 gives tomorrow and an end of 0 gives
        // today.
        if (TextUtils.isEmpty(repeatDays)) {
            long current = System.currentTimeMillis();
            Calendar c = Calendar.getInstance();
            AntsLog.d(TAG, "addAlertTimeItem mCurrentHour : " + c.get(Calendar.HOUR_OF_DAY)
                    + ", mEndTime : " + endTime);
            if (endTime > 0 && endTime <= c.get(Calendar.HOUR_OF_DAY)) {
                c.add(Calendar.DAY_OF_YEAR, 1);
                current = c.getTimeInMillis();
            }
            oneDay = TimeUtil.formatDate(current);
        }
        // Start must come before end unless end is 0 (midnight): 9 to 17 and 22 to 0 pass, while
        // 18 to 8 and 10 to 10 are rejected.
        if (startTime >= endTime && endTime > 0) {
            getHelper().showAlertDialog(R.string.camera_alarm_customize_exceed_max, R.string.ok,
                    new SimpleDialogCallback() {
                        @Override
                        public void onConfirm(SimpleDialogFragment fragment) {
                            showPopupWindow();
                        }

                        @Override
                        public void onCancel(SimpleDialogFragment fragment) {
                        }
                    });
        } else {
            if (index == -1) {
                addPeriod(startTime, endTime, oneDay, repeatDays);
            } else {
                Period period = periods.get(index);
                period.startTime = startTime;
                period.endTime = endTime;
                period.onceDate = oneDay;
                period.repeatDays = repeatDays;
                // Saving an edit re-enables the period and clears expired.
                period.enabled = true;
                period.expired = false;
            }
            adapter.notifyDataSetChanged();
            // Re-checks the three-period limit after an add.
            addButton.setVisibility(periods.size() != 3 ? View.VISIBLE : View.GONE);
        }
    }

    private void addPeriod(int startTime, int endTime, String oneDay, String repeatDays) {
        Period period = new Period();
        period.startTime = startTime;
        period.endTime = endTime;
        period.repeatDays = repeatDays;
        period.onceDate = oneDay;
        period.enabled = true;
        period.expired = false;
        periods.add(period);
    }

    /**
     * Returns true when a period has expired. A repeating period never does. A one-time period
     * does when the day difference from its date to now is positive, or on the same day once a
     * non-midnight end hour has been reached.
     */
    private boolean isPeriodActive(String repeatDays, String once, int endTime) {
        if (!TextUtils.isEmpty(repeatDays)) {
            return false;
        }
        long date1 = TimeUtil.parseDate(once).getTime();
        int diffDays = TimeUtil.daysBetween(date1, System.currentTimeMillis());
        if (diffDays == 0) {
            int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            return endTime > 0 && endTime <= now;
        }
        if (diffDays > 0) {
            return true;
        }
        return false;
    }

    /**
     * Turns the repeatDays field into a label. Empty gives the never text, seven days give the
     * every-day text, "2,3,4,5,6" the workday text and "1,7" the weekend text. Any other set lists
     * weekday names, so "1,3" gives calendarTimes[0] and calendarTimes[2] joined by a comma.
     */
    private String describeRepeat() {
        String result;
        if (TextUtils.isEmpty(repeatDays)) {
            result = getString(R.string.camera_alarm_customize_never);
        } else {
            String[] days = repeatDays.split(",");
            if (days.length == 7) {
                result = getString(R.string.camera_alarm_customize_everyday);
            } else if (days.length == 5 && days[0].equals("2") && days[4].equals("6")) {
                result = getString(R.string.camera_alarm_customize_workday);
            } else if (days.length == 2 && days[0].equals("1") && days[1].equals("7")) {
                result = getString(R.string.camera_alarm_customize_weekend);
            } else {
                StringBuffer sb = new StringBuffer();
                for (String day : days) {
                    if (!TextUtils.isEmpty(day)) {
                        int index = Integer.valueOf(day);
                        sb.append(calendarTimes[index - 1]).append(",");
                    }
                }
                // Drops the trailing comma.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }
                result = sb.toString();
            }
        }
        return result;
    }

    /**
     * A removal always leaves room under the three-period limit, so the add button is shown again.
     */
    private void deletePeriod(int index) {
        periods.remove(index);
        adapter.notifyDataSetChanged();
        addButton.setVisibility(View.VISIBLE);
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    public void onNavigationIconClick(View v) {
        // Builds the result from every period: hours as strings with end 0 written as 24, the
        // enable flag, the repeat days, and onceday only for one-time periods, since onceDate
        // otherwise holds a label.
        Intent intent = new Intent();
        JSONArray jsonArray = new JSONArray();
        for (Period period : periods) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.accumulate("starttime", String.valueOf(period.startTime));
                int endTime = period.endTime == 0 ? 24 : period.endTime;
                jsonObject.accumulate("endtime", String.valueOf(endTime));
                jsonObject.accumulate("enable", period.enabled);
                jsonObject.accumulate("repeatday", period.repeatDays);
                if (TextUtils.isEmpty(period.repeatDays)) {
                    jsonObject.accumulate("onceday", period.onceDate);
                } else {
                    jsonObject.accumulate("onceday", "");
                }
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        intent.putExtra("Timeperiods", jsonArray.toString());
        // Back also comes through here, so the list is always returned with RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Loads the tapped period into the edit fields before the popup reads them.
        selectedIndex = position;
        Period period = periods.get(position);
        startHour = period.startTime;
        endHour = period.endTime;
        repeatDays = period.repeatDays;
        showPopupWindow();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        getHelper().showConfirmDialog(R.string.camera_alarm_customize_delete_dialog,
                new SimpleDialogCallback() {
                    @Override
                    public void onConfirm(SimpleDialogFragment fragment) {
                        deletePeriod(position);
                    }

                    @Override
                    public void onCancel(SimpleDialogFragment fragment) {
                    }
                });
        // Returning true consumes the long press, so the row's item click does not also fire.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An empty reply means no days were chosen, which turns the period being edited into a
        // one-time period.
        if (requestCode == 2010 && resultCode == RESULT_OK && data != null) {
            repeatDays = data.getStringExtra("CustomizeAlertDateIndex");
            dateText.setText(describeRepeat());
        }
    }

    /**
     * Renders each period as a row with its hour range, its date or repeat label, and an enable
     * switch whose changes are written straight into the Period.
     */
    private final class PeriodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return periods.size();
        }

        @Override
        public Object getItem(int position) {
            return periods.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Period period = periods.get(position);
            PeriodViewHolder viewHolder = null;

            if (convertView == null) {
                viewHolder = new PeriodViewHolder();
                convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_camera_customize_alarm, null);
                viewHolder.labelLayout = (LabelLayout) convertView.findViewById(R.id.alertTimeLayout);
                viewHolder.titleView = viewHolder.labelLayout.getTitleView();
                viewHolder.subtitleView = viewHolder.labelLayout.getSubtitleView();
                viewHolder.switchView = (zjSwitch) viewHolder.labelLayout.getIndicatorView();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PeriodViewHolder) convertView.getTag();
            }

            // An expired period shows as off, whatever its enabled flag says.
            boolean enabled = period.enabled;
            if (period.expired) {
                enabled = false;
            }

            String dateString = period.onceDate;
            // One-time rows show only part of the stored date: without dayBeforeMonth everything
            // from the sixth character on, otherwise the ninth and tenth characters followed by
            // the fifth to seventh.
            if (TextUtils.isEmpty(period.repeatDays)) {
                dateString = !AppConfig.dayBeforeMonth ? period.onceDate.substring(5) : (period.onceDate.substring(8, 10)
                        + period.onceDate.substring(4, 7));
            }

            viewHolder.titleView.setText(TimeUtil.formatHour(period.startTime) + " - " + TimeUtil.formatHour(period.endTime));
            viewHolder.subtitleView.setText(dateString);
            viewHolder.switchView.setChecked(enabled);
            viewHolder.labelLayout.setSelected(enabled);

            final LabelLayout labelLayout = viewHolder.labelLayout;
            // A new listener is set on every bind, so a recycled row always updates the period at
            // its current position.
            viewHolder.switchView.setOnSwitchChangedListener(new com.dorvania.yicamera.view.OnSwitchChangedListener() {
                @Override
                public void onSwitchChanged(zjSwitch checkSwitch, boolean isChecked) {
                    period.enabled = isChecked;
                    labelLayout.setSelected(isChecked);
                    // Switching an expired one-time period back on runs it through
                    // addOrUpdatePeriod, which gives it a fresh date and clears expired; if its
                    // range is rejected, the alert appears instead.
                    if (period.expired && isChecked) {
                        addOrUpdatePeriod(position, period.startTime, period.endTime, period.onceDate, period.repeatDays);
                    }
                }
            });
            return convertView;
        }
    }

    private final class PeriodViewHolder {
        public LabelLayout labelLayout;
        public TextView titleView;
        public TextView subtitleView;
        public zjSwitch switchView;
    }

    /**
     * One alarm period, with hours 0 to 23 where end 0 means midnight. repeatDays holds
     * comma-joined 1-based weekdays, or is empty for a one-time period. onceDate holds the date
     * for a one-time period and the repeat label otherwise.
     */
    private class Period {
        public int startTime;
        public int endTime;
        public String onceDate;
        public String repeatDays;
        public boolean enabled;
        public boolean expired;
    }

}
