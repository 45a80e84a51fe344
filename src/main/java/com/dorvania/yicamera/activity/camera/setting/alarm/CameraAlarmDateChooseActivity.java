/*
 * Lets the user pick the weekdays an alarm period repeats on and returns them to the caller. The
 * incoming "CustomizeAlertDateIndex" extra, a comma list of 1-based positions, marks which entries
 * of the alert_custom_time array start out selected. Taps toggle entries in the shared dates list.
 * Leaving by back or by the navigation icon writes the selected positions back under the same key
 * with RESULT_OK.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

import java.util.ArrayList;
import java.util.List;

public class CameraAlarmDateChooseActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener {

    private List<DateOption> dates;
    private DateAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_date_choose);
        setTitle(R.string.camera_alarm_customize_repeat);
        dates = loadDates();
        adapter = new DateAdapter();
        ListView listView = (ListView) findViewById(R.id.dateChooseListView);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    private List<DateOption> loadDates() {
        List<DateOption> options = new ArrayList<DateOption>();
        String indices = getIntent().getStringExtra("CustomizeAlertDateIndex");
        String[] relativeDates = getResources().getStringArray(R.array.alert_custom_time);
        // Every entry starts unselected and the listed positions then switch on, so "1,7" selects
        // the first and last labels.
        Boolean[] values = new Boolean[relativeDates.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = false;
        }
        if (!TextUtils.isEmpty(indices)) {
            String[] indexes = indices.split(",");
            for (int i = 0; i < indexes.length; i++) {
                // Positions are 1-based, so each is shifted down by one to index the array.
                int index = Integer.valueOf(indexes[i]);
                values[index - 1] = true;
            }
        }
        for (int i = 0; i < relativeDates.length; i++) {
            DateOption option = new DateOption();
            option.label = relativeDates[i];
            option.selected = values[i];
            options.add(option);
        }
        return options;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DateOption option = dates.get(position);
        // Toggles the option in place; the list then redraws from the changed option.
        option.selected = !option.selected;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNavigationIconClick(View v) {
        saveAndFinish();
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    /**
     * Collects the selected positions, 1-based and in ascending order: the first, third and fifth
     * give "1,3,5". With none selected the result is an empty string, which
     * CameraAlarmCustomizeActivity treats as a one-time period.
     */
    private void saveAndFinish() {
        Intent intent = new Intent();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < dates.size(); i++) {
            DateOption option = dates.get(i);
            if (option.selected) {
                sb.append(String.valueOf(i + 1)).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        intent.putExtra("CustomizeAlertDateIndex", sb.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private final class DateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dates.size();
        }

        @Override
        public Object getItem(int position) {
            return dates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DateOption option = dates.get(position);
            DateViewHolder viewHolder = null;

            if (convertView == null) {
                viewHolder = new DateViewHolder();
                convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_alarm_date_choose, null);
                viewHolder.textView = (TextView) convertView.findViewById(R.id.itemDateChooseText);
                viewHolder.checkView = (ImageView) convertView.findViewById(R.id.itemDateChooseImage);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DateViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText(option.label);
            // The check image's selected state shows whether the day is chosen.
            viewHolder.checkView.setSelected(option.selected);
            return convertView;
        }
    }

    private final class DateViewHolder {
        public TextView textView;
        public ImageView checkView;
    }

    /**
     * One weekday row: its label and whether it is chosen.
     */
    private final class DateOption {
        String label;
        boolean selected;
    }
}
