/*
 * Fills a ListView of cloud orders from a list that resetOrderInfoList can replace as a whole.
 * Each row looks up its camera's name through DevicesManager, builds its texts from string
 * resources, picks a state text with stateText, and wires pay and cancel to the callback set with
 * setSimpleOrderListener.
 */
package com.dorvania.yicamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.dialog.CloudOrderCallback;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.List;

/**
 * Rows of cloud orders: camera, order time, state and price. Unpaid orders (status 1) also show
 * pay and cancel, which go to the order listener when one is set.
 */
public class OrderAdapter extends BaseAdapter {
    private final Context context;
    private List<CloudOrderInfo> orders;
    private CloudOrderCallback orderListener;

    public OrderAdapter(Context context, List<CloudOrderInfo> orders) {
        this.context = context;
        this.orders = orders;
    }

    public void resetOrderInfoList(List<CloudOrderInfo> orders) {
        this.orders = orders;
        notifyDataSetChanged();
    }

    public void setSimpleOrderListener(CloudOrderCallback listener) {
        this.orderListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        return orders == null ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reset.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when there is one; every field below is set again on each call,
        // so nothing from an earlier order stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_cloud_order, parent, false);
        }
        final CloudOrderInfo order = orders.get(position);
        DeviceInfo device = DevicesManager.getInstance().findDeviceByUid(order.uid);
        // A camera still known to DevicesManager shows its nickname; one that is not found falls
        // back to the display name of the order's model.
        String deviceName = device != null ? device.nickName : DevicesManager.getInstance().getDeviceDisplayName(context, order.model);
        ((TextView) convertView.findViewById(R.id.orderDeviceName)).setText(context.getString(R.string.cloud_payment_order_device_name) + deviceName);
        ((TextView) convertView.findViewById(R.id.orderTime)).setText(context.getString(R.string.cloud_order_time) + TimeUtil.formatToNormalStyle(order.createTime));
        ((TextView) convertView.findViewById(R.id.orderServiceState)).setText(context.getString(R.string.cloud_order_service_state) + context.getString(stateText(order)));
        ((TextView) convertView.findViewById(R.id.orderPayment)).setText(String.format(context.getString(R.string.cloud_all_order_payment), order.price));
        // The pay and cancel area is visible only for status 1 with a listener set; for every
        // other order it is GONE.
        boolean unpaid = order.status == 1 && orderListener != null;
        convertView.findViewById(R.id.timeOutLayout).setVisibility(unpaid ? View.VISIBLE : View.GONE);
        // Listeners are replaced on each call, so a recycled row acts on the order it now shows.
        convertView.findViewById(R.id.orderDetailPayment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderListener.onOrderConfirm(order);
            }
        });
        convertView.findViewById(R.id.orderDetailCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderListener.onOrderCancel(order);
            }
        });
        return convertView;
    }

    /** Paid orders (2) are in use unless not started or used up; 1 is unpaid, -1 canceled. */
    private int stateText(CloudOrderInfo order) {
        // For example, status 2 with notUsed set gives the not-used text even if usedUp is also
        // set, because notUsed is tested first; status 2 with both false, or any status other than
        // 1 and -1, falls through to the in-use text.
        if (order.status == 2) {
            if (order.notUsed) {
                return R.string.cloud_order_service_not_used;
            } else if (order.usedUp) {
                return R.string.cloud_order_service_used;
            }
        } else if (order.status == 1) {
            return R.string.cloud_my_order_not_payment;
        } else if (order.status == -1) {
            return R.string.cloud_my_order_cancel_payment;
        }
        return R.string.cloud_order_service_using;
    }
}
