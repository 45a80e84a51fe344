/*
 * Picker that lists time zones from three string-array resources and returns the chosen one to the
 * caller. The arrays timezone_id, timezone_utc_offset and timezone_name are indexed in parallel,
 * so index n in each describes the same zone. The adapter draws one row per entry in the name
 * array, showing its name and offset. Tapping a row puts that index's three values into the result
 * Intent under "TimeZoneID", "TimeZoneOffset" and "TimeZoneName", then sets RESULT_OK and
 * finishes. Leaving without a tap returns RESULT_CANCELED.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

public class CameraTimeZoneActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener {
    /**
     * These stay null until onCreate loads them. The adapter reads them, so it is attached only
     * after all three are loaded.
     */
    private String[] timeZoneIds = null;
    private String[] timeZoneOffsets = null;
    private String[] timeZoneNames = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_time_zone);
        setTitle(R.string.timezone_choose);
        timeZoneIds = getResources().getStringArray(R.array.timezone_id);
        timeZoneOffsets = getResources().getStringArray(R.array.timezone_utc_offset);
        timeZoneNames = getResources().getStringArray(R.array.timezone_name);
        ListView listView = (ListView) findViewById(R.id.timeZoneListView);
        listView.setAdapter(new TimeZoneAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.putExtra("TimeZoneID", timeZoneIds[position]);
        intent.putExtra("TimeZoneOffset", timeZoneOffsets[position]);
        intent.putExtra("TimeZoneName", timeZoneNames[position]);
        setResult(RESULT_OK, intent);
        finish();
    }

    public final class ViewHolder {
        public TextView timeZoneNameView;
        public TextView utcOffsetView;
    }

    public final class TimeZoneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes from the name array alone. The offset and id arrays must be at
            // least as long, or drawing or tapping a later row throws
            // ArrayIndexOutOfBoundsException.
            return timeZoneNames.length;
        }

        @Override
        public Object getItem(int position) {
            return timeZoneNames[position];
        }

        @Override
        public long getItemId(int position) {
            // The list is a fixed array, so the position itself serves as a stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row inflates item_time_zone and caches its two TextViews in the view's tag. A
            // recycled row reuses those cached views and only has its text replaced.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_time_zone, null);
                holder.timeZoneNameView = (TextView) convertView.findViewById(R.id.itemTimeZoneName);
                holder.utcOffsetView = (TextView) convertView.findViewById(R.id.itemTimeZoneUTC);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.timeZoneNameView.setText(timeZoneNames[position]);
            holder.utcOffsetView.setText(timeZoneOffsets[position]);
            return convertView;
        }
    }
}
