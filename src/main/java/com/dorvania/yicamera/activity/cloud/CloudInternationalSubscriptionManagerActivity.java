/*
 * Lists the user's cloud storage orders that have not ended yet. Each order is a card with a
 * horizontal strip of its bound devices, and tapping a card opens a detail screen. onResume calls
 * loadOrders every time the screen returns. loadOrders queries CloudApi2, filters the results into
 * the shared orders list, sorts it and refreshes orderAdapter, and bindItem reads that same list
 * by position. While loading it also collects two flags, hasCancelledOrder and
 * hasServiceTimeSeven, which go to the detail screen along with the chosen order.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.TimeUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudInternationalSubscriptionManagerActivity extends SimpleBarRootActivity implements BaseRecyclerAdapter.ItemClickListener {
    private BaseRecyclerAdapter orderAdapter;
    /**
     * Backing list for orderAdapter. loadOrders clears and refills it in place, and the adapter's
     * anonymous class reads this field directly, so both always see the same contents.
     */
    private List<CloudOrderInfo> orders;
    /**
     * Set when any fetched order has orderState 3 or 7, including orders filtered out of the list.
     * It is only ever set to true, so it stays true across later reloads.
     */
    private boolean hasCancelledOrder;
    /**
     * Set once any fetched order has serviceTime 7. Like hasCancelledOrder, it is never set back
     * to false.
     */
    private boolean hasServiceTimeSeven;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_international_subscription_manager);
        setTitle(R.string.cloud_my_device_manager);
        // Starts empty, so the adapter reports zero items until loadOrders fills it after
        // onResume.
        orders = new ArrayList<CloudOrderInfo>();
        RecyclerView recyclerView = (RecyclerView) findView(R.id.subscriptionManagerRecyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // initAdapter must run before setAdapter and setOnItemClickListener, because both use the
        // orderAdapter field that it assigns.
        initAdapter();
        recyclerView.setAdapter(orderAdapter);
        orderAdapter.setOnItemClickListener(this);
    }

    private void initAdapter() {
        orderAdapter = new BaseRecyclerAdapter(R.layout.item_subscription_manager_list) {
            @Override
            public void bindItem(BaseViewHolder holder, final int position) {
                CloudOrderInfo orderInfo = orders.get(position);
                // An empty uid string gives zero devices instead of one empty uid, because split
                // would return a single empty element. For example, "a,b" gives two entries and ""
                // gives none.
                final String[] uids = orderInfo.uid.isEmpty() ? new String[0] : orderInfo.uid.split(",");
                // Nicknames pair with uids by index: the i-th nickname is the fallback name for
                // the i-th uid.
                final String[] nicknames = orderInfo.nickname.split(",");
                final RecyclerView deviceRecyclerView = (RecyclerView) holder.getView(R.id.recyclerView);
                // A fresh horizontal layout manager and inner adapter are set on every bind
                // because the nested RecyclerView in a recycled card may have shown another order.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CloudInternationalSubscriptionManagerActivity.this);
                linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                deviceRecyclerView.setLayoutManager(linearLayoutManager);
                if (uids.length > 0) {
                    deviceRecyclerView.setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.cloudNoDeviceText).setVisibility(View.GONE);
                } else {
                    //未绑定设备显示
                    deviceRecyclerView.setVisibility(View.GONE);
                    holder.getTextView(R.id.cloudNoDeviceText).setVisibility(View.VISIBLE);
                }
                // The inner adapter captures this order's uids and nicknames arrays, so each card
                // lists only its own devices. Its item count is the number of uids.
                deviceRecyclerView.setAdapter(new BaseRecyclerAdapter(R.layout.item_cloud_choose_device) {
                    @Override
                    public void bindItem(BaseViewHolder holder, int position2) {
                        String uid = uids[position2];
                        String nickname = nicknames[position2];
                        // A device still known to DevicesManager supplies its current nickname and
                        // snapshot path. Otherwise the name comes from the order's stored nickname
                        // and a removed-binding label is shown.
                        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
                        TextView deviceStateText = holder.getTextView(R.id.deviceStateText);
                        final String finalNickname;
                        // Stays empty for devices no longer bound, so the File check below fails
                        // and the default camera image is shown.
                        String path = "";
                        if (deviceInfo != null) {
                            finalNickname = deviceInfo.nickName;
                            path = deviceInfo.getSnapshotPath();
                            deviceStateText.setVisibility(View.GONE);
                        } else {
                            finalNickname = DevicesManager.getInstance().getDeviceDisplayName(CloudInternationalSubscriptionManagerActivity.this, nickname);
                            deviceStateText.setVisibility(View.VISIBLE);
                            deviceStateText.setText(R.string.cloud_international_subscription_removed_binding);
                        }
                        if (new File(path).exists()) {
                            final ImageView deviceIcon = holder.getImageView(R.id.deviceIcon);
                            // Loads the snapshot as a bitmap with a half-size thumbnail first and
                            // with disk and memory caching turned off. The SimpleTarget puts the
                            // result on the ImageView captured before the call, and a load error
                            // falls back to the default image.
                            Glide.with(CloudInternationalSubscriptionManagerActivity.this).load(path).asBitmap().thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.drawable.img_camera_pic_def).dontAnimate().into(new SimpleTarget<Bitmap>(){
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    deviceIcon.setImageBitmap(resource);
                                }
                            });
                        } else {
                            holder.getImageView(R.id.deviceIcon).setImageResource(R.drawable.img_camera_pic_def);
                        }
                        holder.getTextView(R.id.deviceNickname).setText(finalNickname);
                        // The select mark in the shared device item layout is always hidden here
                        // because this strip only displays devices.
                        holder.getImageView(R.id.deviceSelectIcon).setVisibility(View.GONE);
                    }

                    @Override
                    public int getItemCount() {
                        return uids.length;
                    }
                });

                String state = getString(R.string.cloud_international_subscription_service_card_state_using);
                String orderTypeDesc = getString(R.string.cloud_international_subscription_order_service);
                // orderType 1 gets no order-type prefix and keeps the "using" state text. Other
                // types take their state from orderState: 3 or 7 shows the cancel-payment text and
                // anything else shows in-subscription.
                if (orderInfo.orderType == 1) {
                    orderTypeDesc = "";
                    holder.getTextView(R.id.subscriptionState).setText(R.string.cloud_international_subscription_service_card_state);
                } else {
                    if (orderInfo.orderState == 3 || orderInfo.orderState == 7) {
                        state = getString(R.string.cloud_my_order_cancel_payment);
                    } else {
                        state = getString(R.string.cloud_international_subscription_in_subscription);
                    }
                    holder.getTextView(R.id.subscriptionState).setText(R.string.cloud_international_subscription_subscription_state);
                }
                holder.getTextView(R.id.orderItemState).setText(state);
                // The service line is the type prefix (empty for orderType 1) followed by
                // CloudApi2's description of the order.
                holder.getTextView(R.id.orderItemServiceType)
                        .setText(orderTypeDesc + CloudApi2.getServiceDescription(CloudInternationalSubscriptionManagerActivity.this, orderInfo));
                TextView trialServiceTimeText = holder.getTextView(R.id.orderItemTrialServiceTime);
                // Only trial orders show the extra trial date line. Other orders hide it, so a
                // recycled card never keeps an old trial date.
                if (orderInfo.isTrial()) { // 试用套餐
                    trialServiceTimeText.setVisibility(View.VISIBLE);
                    trialServiceTimeText.setText(getString(R.string.cloud_payment_order_service_date_trial) +
                            TimeUtil.formatDate(orderInfo.trialTime));
                } else {
                    trialServiceTimeText.setVisibility(View.GONE);
                }
                holder.getTextView(R.id.orderItemServiceTime)
                        .setText(getString(R.string.cloud_payment_order_service_date) +
                                TimeUtil.formatDateRange(orderInfo.startTime, orderInfo.endTime));
                holder.getTextView(R.id.orderItemCreateTime)
                        .setText(getString(R.string.cloud_order_time) + TimeUtil.formatToNormalStyle(orderInfo.createTime));
            }

            @Override
            public int getItemCount() {
                return orders.size();
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume means the list is fresh when the user comes back from the
        // detail screen or any other screen.
        loadOrders();
    }

    private void loadOrders() {
        showLoading();
        CloudApi2.queryOrders("", true, new CloudApi2.ResultCallback<List<CloudOrderInfo>>() {
            @Override
            public void onResult(boolean success, int statusCode, List<CloudOrderInfo> orderInfos) {
                dismissLoading();
                // The list is cleared and the adapter notified before success is checked. A failed
                // query therefore leaves an empty list while the visibility of the list, warning
                // and empty-state views stays unchanged.
                orders.clear();
                orderAdapter.notifyDataSetChanged();
                if (success) {
                    for (CloudOrderInfo orderInfo :
                            orderInfos) {
                        // Both flags are computed over every returned order, not just the ones
                        // kept for display.
                        if (orderInfo.orderState == 3 || orderInfo.orderState == 7) {
                            hasCancelledOrder = true;
                        }
                        if (!hasServiceTimeSeven && orderInfo.serviceTime == 7) {
                            hasServiceTimeSeven = true;
                        }
                        // Keeps only orders whose endTime is not yet past and whose state is not
                        // 7. For example, an unexpired order in state 3 is shown, while a state-7
                        // order only sets hasCancelledOrder and is hidden.
                        if (orderInfo.endTime >= System.currentTimeMillis() && orderInfo.orderState != 7) {
                            orders.add(orderInfo);
                        }
                    }
                    // With nothing to show, the list and warning are hidden and the
                    // empty-subscription text is shown instead.
                    if (orders.isEmpty()) {
                        findView(R.id.subscriptionManagerRecyclerView).setVisibility(View.GONE);
                        findView(R.id.warn_text).setVisibility(View.GONE);
                        findView(R.id.emptySubscriptionText).setVisibility(View.VISIBLE);
                    } else {
                        // Sorts by CloudOrderInfo's natural ordering. The second notify is needed
                        // because the earlier one ran against the empty list.
                        Collections.sort(orders);
                        orderAdapter.notifyDataSetChanged();
                        findView(R.id.subscriptionManagerRecyclerView).setVisibility(View.VISIBLE);
                        findView(R.id.warn_text).setVisibility(View.VISIBLE);
                        findView(R.id.emptySubscriptionText).setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick2(View view, int position) {
        // Ignores a click whose position is past the end of the current list, which can happen
        // after a reload has shrunk it.
        if (position < orders.size()) {
            Intent intent = new Intent(this, CloudInternationalManagerDetailActivity.class);
            // The chosen order is passed together with the two flags gathered from all fetched
            // orders.
            intent.putExtra("chooseOrder", orders.get(position));
            intent.putExtra("cloudOrderHadCancel", hasCancelledOrder);
            intent.putExtra("CLOUD_ORDER_HAD_SERVICE_TIME7", hasServiceTimeSeven);
            startActivity(intent);
        }
    }
}
