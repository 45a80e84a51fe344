/*
 * Shows a read-only list of cloud orders that the caller supplies through refreshOrderList. It
 * shows the "no order" text when the list is empty and the list otherwise. Tapping a row opens
 * CloudOrderDetailActivity, with the order under the "chooseOrder" extra.
 */
package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.cloud.CloudOrderDetailActivity;
import com.dorvania.yicamera.adapter.OrderAdapter;
import com.dorvania.yicamera.bean.CloudOrderInfo;

import java.util.List;

public class OrderPaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView orderListView;
    private TextView noOrderTextView;
    private OrderAdapter orderAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noOrderTextView = (TextView) findViewById(R.id.noOrderText);
        orderListView = (ListView) findViewById(R.id.allOrderListView);
        orderListView.setOnItemClickListener(this);
    }

    public void refreshOrderList(List<CloudOrderInfo> orderList) {
        // Called before onViewCreated, this returns without keeping the list.
        if (orderListView == null || noOrderTextView == null) {
            return;
        }
        if (orderList.size() == 0) {
            noOrderTextView.setVisibility(View.VISIBLE);
            orderListView.setVisibility(View.GONE);
        } else {
            noOrderTextView.setVisibility(View.GONE);
            orderListView.setVisibility(View.VISIBLE);
        }
        // The first call that reaches here creates and attaches the adapter; later calls swap its
        // data in place.
        if (orderAdapter == null) {
            orderAdapter = new OrderAdapter(getActivity(), orderList);
            orderListView.setAdapter(orderAdapter);
        } else {
            orderAdapter.resetOrderInfoList(orderList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The order passes to the detail screen as an extra; no result is expected back.
        CloudOrderInfo chooseOrder = (CloudOrderInfo) orderAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), CloudOrderDetailActivity.class);
        intent.putExtra("chooseOrder", chooseOrder);
        startActivity(intent);
    }
}
