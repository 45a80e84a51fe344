/*
 * Builds its rows once in onCreate from the static map, so later changes to the map are not shown
 * until the activity is recreated. A null or empty map hides both the list and its layout and
 * shows a no-data view. Otherwise each entry is copied into a timestamp/count pair, the pairs are
 * sorted, and an adapter binds each row's count and formatted time.
 */
package com.dorvania.yicamera.activity.cloud;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

/**
 * Lists the people count per time from CloudPeopleStatisticsActivity.peopleCountData, a shared
 * static map, newest first.
 */
public class CloudPeopleStatisticsShowDataActivity extends SimpleBarRootActivity {

    /**
     * Stays null when there is no data. The adapter is set only in the branch that fills it, so
     * getCount never sees null.
     */
    private List<Pair<Long, Integer>> pairs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_people_statistics_show_data);
        setTitle(R.string.cloud_people_statistics_arrow_data);

        ListView lvCloudPeopleStatisticsData = (ListView) this.findViewById(R.id.lvCloudPeopleStatisticsData);

        if (null == CloudPeopleStatisticsActivity.peopleCountData || CloudPeopleStatisticsActivity.peopleCountData.isEmpty()) {
            lvCloudPeopleStatisticsData.setVisibility(View.GONE);
            findView(R.id.lvCloudPeopleStatisticsLayout).setVisibility(View.GONE);
            findView(R.id.rlNoHumanTrafficData).setVisibility(View.VISIBLE);
        } else {
            pairs = new ArrayList<Pair<Long, Integer>>();

            SortedMap<Long, Integer> sortedMap = CloudPeopleStatisticsActivity.peopleCountData;
            // The map's own key order is discarded by the sort below.
            Iterator iterator = sortedMap.keySet().iterator();
            while (iterator.hasNext()) {
                Long key = (Long) iterator.next();
                Integer data = sortedMap.get(key);
                Pair<Long, Integer> pair = new Pair<Long, Integer>(key, data);
                pairs.add(pair);
            }

            Collections.sort(pairs, new PairTimeComparator());

            lvCloudPeopleStatisticsData.setAdapter(new CloudPeopleStatisticsDataAdapter());
        }
    }

    // Sorts newest time first
    private class PairTimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            Pair<Long, Integer> p1 = (Pair<Long, Integer>) o1;
            Pair<Long, Integer> p2 = (Pair<Long, Integer>) o2;
            // The arguments are swapped to get descending order. Example: p1 at 100 and p2 at 300
            // gives compare(300, 100) > 0, so p2 comes first. Long.compare avoids the overflow a
            // subtraction could hit.
            return Long.compare(p2.first, p1.first);
        }
    }

    public final class ViewHolder {
        public TextView dataText;
        public TextView timeText;
    }

    public final class CloudPeopleStatisticsDataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pairs.size();
        }

        @Override
        public Object getItem(int position) {
            return pairs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row inflates the layout and caches its two TextViews in the tag. A recycled
            // row reads them back from the tag instead of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getApplication()).inflate(R.layout.item_cloud_people_statistics_data, null);
                holder.dataText = (TextView) convertView.findViewById(R.id.itemCloudPeopleStatisticsData);
                holder.timeText = (TextView) convertView.findViewById(R.id.itemCloudPeopleStatisticsTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // String concatenation turns the Integer into text. A null count would show as "null".
            holder.dataText.setText("" + pairs.get(position).second);
            holder.timeText.setText("" + TimeUtil.formatDateTime(pairs.get(position).first));

            return convertView;
        }
    }
}
