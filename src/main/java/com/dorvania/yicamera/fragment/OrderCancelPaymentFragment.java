/*
 * Shows a list of cloud orders that the caller supplies through refreshOrderList. It switches
 * between a "no order" text and the list, depending on whether the list is empty. Tapping a row
 * opens CloudOrderDetailActivity, with the tapped order under the "chooseOrder" extra.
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

public class OrderCancelPaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener{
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
        // If this is called before onViewCreated has found the views, it returns and the list is
        // not kept; the caller must call again once the view exists.
        if (orderListView == null || noOrderTextView == null) {
            return;
        }
        // An empty list hides the list view and shows the "no order" text instead.
        if (orderList.size() == 0) {
            noOrderTextView.setVisibility(View.VISIBLE);
            orderListView.setVisibility(View.GONE);
        } else {
            noOrderTextView.setVisibility(View.GONE);
            orderListView.setVisibility(View.VISIBLE);
        }
        // The adapter is built on the first call that reaches here; later calls only replace its
        // data.
        if (orderAdapter == null) {
            orderAdapter = new OrderAdapter(getActivity(), orderList);
            orderListView.setAdapter(orderAdapter);
        } else {
            orderAdapter.resetOrderInfoList(orderList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows when the fragment comes back into view, so changes to their data while
        // it was hidden are shown.
        if (orderAdapter != null) {
            orderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row's order comes from the adapter by position and is passed whole in the intent.
        CloudOrderInfo chooseOrder = (CloudOrderInfo) orderAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), CloudOrderDetailActivity.class);
        intent.putExtra("chooseOrder", chooseOrder);
        startActivity(intent);
    }
}
