/*
 * Lists unpaid cloud orders and drives what can be done with them. The caller supplies the orders
 * through refreshOrderList. Rows report confirm and cancel back to this fragment, which serves as
 * the adapter's CloudOrderCallback. A tapped row opens the detail screen for a result, and on
 * RESULT_OK the host activity is asked to refresh using the tapped order's id. The casts assume
 * the host activity is a CloudMyOrderActivity, which shows the loading indicator and refreshes the
 * orders.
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
import com.dorvania.yicamera.activity.cloud.CloudMyOrderActivity;
import com.dorvania.yicamera.activity.cloud.CloudOrderDetailActivity;
import com.dorvania.yicamera.activity.cloud.CloudPaymentOrderActivity;
import com.dorvania.yicamera.adapter.OrderAdapter;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.dialog.CloudOrderCallback;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;

import java.util.List;

public class OrderNotPaymentFragment extends BaseFragment implements AdapterView.OnItemClickListener, CloudOrderCallback {

    private ListView orderListView;
    private TextView noOrderTextView;
    private OrderAdapter orderAdapter;
    /**
     * Remembers the last tapped order, so onActivityResult can pass its id to refreshOrders.
     */
    private String selectedOrderId;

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
        // Returns early, and the list is not kept, when the views are not yet found.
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
        if (orderAdapter == null) {
            orderAdapter = new OrderAdapter(getActivity(), orderList);
            // The listener is set only when the adapter is created; later list resets keep the
            // same adapter and listener.
            orderAdapter.setSimpleOrderListener(this);
            orderListView.setAdapter(orderAdapter);
        } else {
            orderAdapter.resetOrderInfoList(orderList);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (orderAdapter != null) {
            orderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CloudOrderInfo chooseOrder = (CloudOrderInfo) orderAdapter.getItem(position);
        selectedOrderId = chooseOrder.orderId;
        Intent intent = new Intent(getActivity(), CloudOrderDetailActivity.class);
        intent.putExtra("chooseOrder", chooseOrder);
        // Request code 4005 is the one that onActivityResult checks.
        startActivityForResult(intent, 4005);
    }


    @Override
    public void onOrderConfirm(CloudOrderInfo orderInfo) {
        // Confirming opens the payment screen with the order; no result is requested back.
        Intent intent = new Intent(getActivity(), CloudPaymentOrderActivity.class);
        intent.putExtra("chooseOrder", orderInfo);
        startActivity(intent);
    }

    @Override
    public void onOrderCancel(final CloudOrderInfo orderInfo) {
        // The order is cancelled only after the user confirms the dialog; the dialog's onCancel
        // does nothing.
        getActivityHelper().showConfirmDialog(R.string.cloud_order_cancel_prompt, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                // getActivity can be null if the fragment has detached while the dialog was open,
                // so the loading indicator is then skipped.
                if (getActivity() != null) {
                    ((CloudMyOrderActivity) getActivity()).showLoading();
                }
                // The order is cancelled by its user id and order id; the result arrives in
                // onResult, which may run after the fragment has detached.
                CloudApi2.cancelOrder(orderInfo.userId, orderInfo.orderId, false, new CloudApi2.ApiCallback() {
                    @Override
                    public void onResult(boolean success, int errorCode, Object object) {
                        if (getActivity() != null) {
                            ((CloudMyOrderActivity) getActivity()).dismissLoading();
                        }

                        if (success) {
                            getActivityHelper().showToast(R.string.cloud_order_cancel_succcess);
                            // A successful cancel refreshes the orders with null as the argument,
                            // where a returning detail screen passes selectedOrderId instead.
                            if (getActivity() != null) {
                                ((CloudMyOrderActivity) getActivity()).refreshOrders(null);
                            }
                        } else {
                            getActivityHelper().showToast(R.string.cloud_order_cancel_failure);
                        }
                    }
                });
            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the detail screen opened by onItemClick triggers a refresh; other
        // codes are left to the superclass call above.
        if (requestCode == 4005) {
            if (resultCode == getActivity().RESULT_OK) {
                ((CloudMyOrderActivity) getActivity()).refreshOrders(selectedOrderId);
            }
        }
    }
}
