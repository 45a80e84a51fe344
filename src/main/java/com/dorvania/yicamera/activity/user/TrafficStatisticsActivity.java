/*
 * Second screen of the user section: it shows two charts of recent daily traffic, one for Wi-Fi
 * and one for mobile data, read from TrafficDataManager, with totals and a caption giving the
 * start date. onCreate binds the views and then calls loadStatistics once. That method sums each
 * series and picks MB or GB for each series from its peak. It then rounds the peak to an axis
 * height and passes values and labels to each StatisticsView. totalTraffic links loading to the
 * delete menu: the confirm dialog appears only when it is above zero, and a successful clear
 * resets the texts and charts without reloading.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.TrafficDataManager;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.StatisticsView;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 流量统计
 */
public class TrafficStatisticsActivity extends SimpleBarRootActivity {

    private static final String TAG = "TrafficStatisticsActivity";

    private StatisticsView netFlowStatisticsView;
    private StatisticsView wifiFlowStatisticsView;
    private TextView timeView;
    private TextView netFlowText;
    private TextView wifiFlowText;

    /**
     * Units start as MB and switch to GB in loadStatistics when the series peak is at least 1024.
     * Nothing switches them back.
     */
    private String wifiUnit = "MB";
    private String netUnit = "MB";

    /**
     * Sum of both series in the units the manager returns, taken before any GB conversion. Only
     * deleteStatistics reads it, to decide whether there is anything to clear.
     */
    private double totalTraffic = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_statistics);

        setTitle(R.string.traffic_statistics);
        addImageMenuItem(R.id.delete, R.drawable.traffic_delete);

        timeView = (TextView) findView(R.id.tStatisticsTime);
        netFlowText = (TextView) findView(R.id.tStatisticsNetFlow);
        wifiFlowText = (TextView) findView(R.id.tStatisticsWifiFlow);
        netFlowStatisticsView = (StatisticsView) findViewById(R.id.netFlowStatisticsView);
        wifiFlowStatisticsView = (StatisticsView) findViewById(R.id.wifiFlowStatisticsView);

        // The caption date is the same as the leftmost x label, 14 days back.
        String startTime = TimeUtil.getDateBeforeDays(14);
        timeView.setText(String.format(getString(R.string.traffic_statistics_time), startTime));

        loadStatistics();
    }

    private void loadStatistics() {
        // Argument 1 gives the series used for Wi-Fi and argument 0 the series used for mobile
        // data.
        List<Double> wifiAllTrafficList = TrafficDataManager.getInstance().getRecentTraffic(1);
        List<Double> netAllTrafficList = TrafficDataManager.getInstance().getRecentTraffic(0);

        double wifiAllTraffic = 0;
        double netAllTraffic = 0;

        // Both totals are summed over the Wi-Fi list's length, so the two series are expected to
        // hold the same number of days.
        for (int i = 0; i < wifiAllTrafficList.size(); i++) {
            wifiAllTraffic += wifiAllTrafficList.get(i);
            netAllTraffic += netAllTrafficList.get(i);
            AntsLog.d(TAG, "initDatas wifiAllTraffic : " + wifiAllTraffic + ",netAllTraffic : " + netAllTraffic);
        }
        totalTraffic = wifiAllTraffic + netAllTraffic;

        double wifiMaxValue = getMaxValue(wifiAllTrafficList);
        double netMaxValue = getMaxValue(netAllTrafficList);

        // A floor of 10 keeps a usable axis for empty or tiny data: all zeros gives peak 10, axis
        // height 10 and midpoint 5.
        wifiMaxValue = wifiMaxValue > 10 ? wifiMaxValue : 10;
        netMaxValue = netMaxValue > 10 ? netMaxValue : 10;

        // A peak of 1024 or more divides the total, the peak and every point by 1024, so the
        // chart, the total and the labels all stay in GB together.
        if (wifiMaxValue >= 1024) {
            wifiAllTraffic /= 1024;
            wifiMaxValue /= 1024;
            wifiUnit = "GB";
            convertListToGb(wifiAllTrafficList);
        }
        if (netMaxValue >= 1024) {
            netAllTraffic /= 1024;
            netMaxValue /= 1024;
            netUnit = "GB";
            convertListToGb(netAllTrafficList);
        }

        // The axis height rounds the peak to a multiple of 10, up when the remainder over 10 is
        // above 2 and otherwise down: 37 gives 40, 31 gives 30, 10 gives 10.
        double wifiBase = wifiMaxValue % 10;
        int wifiHeightInt = (int) wifiMaxValue / 10;
        int netTrafficBase = (int) netMaxValue / 10;

        wifiHeightInt = wifiBase > 2 ? wifiHeightInt + 1 : wifiHeightInt;
        int netHeightInt = netMaxValue % 10 > 2 ? netTrafficBase + 1 : netTrafficBase;

        float wifiCoordinateHeight = wifiHeightInt * 10;
        float netCoordinateHeight = netHeightInt * 10;

        // After GB conversion the peak can fall below 10. For example, 1536 MB becomes 1.5 GB,
        // which rounds to height 0, so the axis uses the peak itself (1.5). A 5 GB peak has
        // remainder 5, so it rounds up to 10 GB instead.
        if (wifiCoordinateHeight == 0 && wifiUnit.equals("GB")) {
            wifiCoordinateHeight = (float) wifiMaxValue;
        }
        if (netCoordinateHeight == 0 && netUnit.equals("GB")) {
            netCoordinateHeight = (float) netMaxValue;
        }

        // The middle y label is half the axis height.
        float wifiAverageTraffic = wifiCoordinateHeight / 2;
        float netAverageTraffic = netCoordinateHeight / 2;

        //设置流量总计(一位小数)
        if (netAllTraffic == 0) {
            netFlowText.setText("0" + netUnit);
        } else {
            // Non-zero totals are printed with one decimal in the default locale, so 123.456
            // becomes "123.5MB". A zero total prints a bare "0" instead.
            String net = String.format("%.1f", netAllTraffic);
            netFlowText.setText(net + netUnit);
        }

        if (wifiAllTraffic == 0) {
            wifiFlowText.setText("0" + wifiUnit);
        } else {
            String wifi = String.format("%.1f", wifiAllTraffic);
            wifiFlowText.setText(wifi + wifiUnit);
        }

        String wifiCoordinateHeightStr = String.format("%.1f", wifiCoordinateHeight);
        String netCoordinateHeightStr = String.format("%.1f", netCoordinateHeight);
        String wifiAverageTrafficStr = String.format("%.1f", wifiAverageTraffic);
        String netAverageTrafficStr = String.format("%.1f", netAverageTraffic);

        //设置坐标轴
        List<String> xCoordinateList = new ArrayList<>();
        // Three x labels at 14, 9 and 4 days back. Both charts share this one list.
        xCoordinateList.add(TimeUtil.getDateBeforeDays(14));
        xCoordinateList.add(TimeUtil.getDateBeforeDays(9));
        xCoordinateList.add(TimeUtil.getDateBeforeDays(4));

        List<String> wifiYCoordinateList = new ArrayList<>();
        List<String> netYCoordinateList = new ArrayList<>();

        // Y labels run from top to bottom: axis height, midpoint, zero, each with the series' own
        // unit.
        wifiYCoordinateList.add(wifiCoordinateHeightStr + wifiUnit);
        wifiYCoordinateList.add(wifiAverageTrafficStr + wifiUnit);
        wifiYCoordinateList.add("0.0" + wifiUnit);

        netYCoordinateList.add(netCoordinateHeightStr + netUnit);
        netYCoordinateList.add(netAverageTrafficStr + netUnit);
        netYCoordinateList.add("0.0" + netUnit);

        //设置WIFI和NET流量数据
        wifiFlowStatisticsView.setData(wifiCoordinateHeight, wifiAllTrafficList, xCoordinateList, wifiYCoordinateList);
        // setData receives the rounded axis height, not the raw peak, as its scale.
        netFlowStatisticsView.setData(netCoordinateHeight, netAllTrafficList, xCoordinateList, netYCoordinateList);
    }

    /**
     * Returns the largest entry, or 0 for an empty list. Because it starts at 0, negative entries
     * can never make the result negative.
     */
    private double getMaxValue(List<Double> trafficList) {
        double maxValue = 0;
        for (Double traffic : trafficList) {
            maxValue = maxValue < traffic ? traffic : maxValue;
        }
        return maxValue;
    }

    /**
     * Replaces each entry in place with value/1024, so the caller's list, which is later passed to
     * setData, holds GB values. Removing and re-adding at the same index keeps the order.
     */
    private void convertListToGb(List<Double> trafficList) {
        int size = trafficList.size();
        for (int i = 0; i < size; i++) {
            double gbTraffic = trafficList.get(i) / 1024;
            trafficList.remove(i);
            trafficList.add(i, gbTraffic);
        }
    }

    /**
     * Does nothing when totalTraffic is 0. On confirm, the boolean from clearRecentTraffic picks
     * the success or failure message. On success, both texts become "0MB" and both charts are
     * cleared, while totalTraffic and the units keep their old values.
     */
    private void deleteStatistics() {
        if (totalTraffic > 0) {
            getDialogHelper().showConfirmDialog(R.string.traffic_statistics_delete, new SimpleDialogCallback() {
                @Override
                public void onNegativeClick(SimpleDialogFragment fragment) {

                }

                @Override
                public void onPositiveClick(SimpleDialogFragment fragment) {
                    if (TrafficDataManager.getInstance().clearRecentTraffic()) {
                        netFlowText.setText("0MB");
                        wifiFlowText.setText("0MB");
                        wifiFlowStatisticsView.clearData();
                        netFlowStatisticsView.clearData();
                        getDialogHelper().showMessage(R.string.delete_success);
                    } else {
                        getDialogHelper().showMessage(R.string.delete_failed);
                    }
                }
            });
        }
    }

    @Override
    public void onMenuItemClick(View item) {
        super.onMenuItemClick(item);
        // The base class handles the item first. This switch only acts on the delete icon added in
        // onCreate.
        switch (item.getId()) {
            case R.id.delete:
                deleteStatistics();
                break;
        }
    }

}
