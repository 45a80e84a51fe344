/*
 * Shows one cloud order passed in the intent under "chooseOrder": device name and snapshot,
 * service state, record time, service dates, order number, creation time and price. Device details
 * come from the known device with the order's uid; if none is found, a display name is built from
 * the order's model. For an order with status 1, the screen also reveals a panel with pay and
 * cancel actions. Paying opens CloudPaymentOrderActivity with the same order, and cancelling asks
 * for confirmation, calls the server and, on success, finishes with RESULT_OK.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.TimeUtil;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;

public class CloudOrderDetailActivity extends SimpleBarRootActivity {
	/**
	 * Set in showOrderInfo and read again by onClick and cancelOrder.
	 */
	private CloudOrderInfo orderInfo;
	private DeviceInfo device;

	private String recordTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_order_detail);
		setTitle(R.string.cloud_order_detail_title);
		showOrderInfo();
	}

	private void showOrderInfo() {
		orderInfo = (CloudOrderInfo) getIntent().getSerializableExtra("chooseOrder");
		device = DevicesManager.getInstance().findDeviceByUid(orderInfo.uid);
		// timeOutLayout is made visible, and the two buttons get listeners, only for status 1
		// orders.
		if(orderInfo.status == 1){
			findViewById(R.id.timeOutLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.orderDetailPayment).setOnClickListener(this);
			findViewById(R.id.orderDetailCancel).setOnClickListener(this);
		}
		TextView tvOrderDeviceName = findView(R.id.orderDeviceName);
		TextView tvOrderState = findView(R.id.orderServiceState);
		TextView tvOrderPayment = findView(R.id.orderPayment);
		TextView tvOrderRecordType = findView(R.id.orderRecordType);
		TextView tvOrderServiceTime = findView(R.id.orderServiceTime);
		TextView tvOrderNum = findView(R.id.orderNo);
		TextView tvOrderTime = findView(R.id.orderTime);
		final ImageView ivOrderDeviceImg = findView(R.id.orderDeviceImage);
		String deviceName;
		String imagePath = "";
		if (device != null) {
			deviceName = device.nickName;
			imagePath = device.getSnapshotPath();
		} else {
			deviceName = DevicesManager.getInstance().getDeviceDisplayName(this, orderInfo.model);
		}
		recordTime = CloudApi2.getRecordTimeText(this, orderInfo.recordType, orderInfo.recordCycle);
		String serviceTime = TimeUtil.formatDateRange(orderInfo.serviceStartTime, orderInfo.serviceEndTime);
		String orderTime = TimeUtil.formatToNormalStyle(orderInfo.createTime);

		tvOrderDeviceName.setText(getString(R.string.cloud_payment_order_device_name) + deviceName);
		tvOrderState.setText(getString(R.string.cloud_order_service_state) + getServiceState(orderInfo));
		tvOrderRecordType.setText(getString(R.string.cloud_payment_order_record_time) + recordTime);
		tvOrderServiceTime.setText(getString(R.string.cloud_payment_order_service_date) + serviceTime);
		tvOrderNum.setText(getString(R.string.cloud_order_no) + orderInfo.orderCode);
		tvOrderTime.setText(getString(R.string.cloud_order_time) + orderTime);
		// A discount counts only while the current time in milliseconds is before discountEndTime;
		// after that the full price is shown.
		if(orderInfo.hasDiscount && System.currentTimeMillis() < orderInfo.discountEndTime){
            double printPrice;
            // Type 7 keeps the final price in discountPrice, while other types keep the amount
            // taken off. Example: with price 30 and discountPrice 10, type 7 prints 10 and other
            // types print 20.
            if(orderInfo.discountType == 7){
                printPrice = orderInfo.discountPrice;
            }else {
                printPrice = (orderInfo.price - orderInfo.discountPrice) ;
            }
            // The shown price never drops below 0.01; for example, price 5 minus discountPrice 8
            // gives -3, which prints as 0.01.
            if(printPrice < 0.01){
                printPrice = 0.01;
            }
			tvOrderPayment.setText(String.format(getString(R.string.cloud_all_order_payment),printPrice));
		}else {
			tvOrderPayment.setText(String.format(getString(R.string.cloud_all_order_payment),orderInfo.price));
		}
		// The snapshot is loaded only if its file is on disk; otherwise the default picture is set
		// directly.
		File imgFile = new File(imagePath);
		if (imgFile.exists()) {
			// With disk and memory caching off, the file at this path is read afresh on every
			// load, and a half-size thumbnail is requested alongside it.
			com.bumptech.glide.Glide.with(this).load(imagePath).asBitmap()
					.thumbnail(0.5F)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.skipMemoryCache(true)
					.placeholder(R.drawable.img_camera_pic_def)
					.dontAnimate()
					.into(new SimpleTarget<Bitmap>() {
						@Override
						public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
							ivOrderDeviceImg.setImageBitmap(bitmap);
						}
					});
		} else {
			ivOrderDeviceImg.setImageResource(R.drawable.img_camera_pic_def);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// These ids arrive here only for status 1 orders, since showOrderInfo sets the listeners
		// only in that case.
		switch (v.getId()) {
			case R.id.orderDetailCancel:
				cancelOrder();
				break;
			case R.id.orderDetailPayment:
				Intent intent = new Intent(CloudOrderDetailActivity.this,CloudPaymentOrderActivity.class);
				// The whole order goes under the same "chooseOrder" key that
				// CloudPaymentOrderActivity reads.
				intent.putExtra("chooseOrder",orderInfo);
				startActivity(intent);
				break;
		}
	}

	private void cancelOrder() {
		// The server call runs only after the user confirms; onCancel does nothing.
		getHelper().showConfirmDialog(R.string.cloud_order_cancel_prompt, new SimpleDialogCallback() {
			@Override
			public void onConfirm(SimpleDialogFragment dialog) {
				showLoading();
				CloudApi2.cancelOrder(orderInfo.uid, orderInfo.orderCode, false, new CloudApi2.ResultCallback() {
					@Override
					public void onResponse(boolean success, int result, Object msg) {
						dismissLoading();
						if (success) {
							getHelper().showToast(R.string.cloud_order_cancel_succcess);
							// RESULT_OK lets a caller that started this screen for a result see
							// that the order was cancelled.
							finishWithResult();
						} else {
							getHelper().showToast(R.string.cloud_order_cancel_failure);
						}
					}
				});
			}

			@Override
			public void onCancel(SimpleDialogFragment dialog) {
			}
		});
	}

	/**
	 * Starts from the in-use text and then overrides it. For status 2, notUsed picks the not-used
	 * text (it wins if both flags are set) and usedUp picks the used text. Status 1 and -1 pick
	 * the unpaid and cancelled texts, and any other status keeps the in-use text.
	 */
	private String getServiceState(CloudOrderInfo order) {
		int serviceStateId = R.string.cloud_order_service_using;
		if (order.status == 2) {
			if (order.notUsed) {
				serviceStateId = R.string.cloud_order_service_not_used;
			} else if (order.usedUp) {
				serviceStateId = R.string.cloud_order_service_used;
			}
		} else if (order.status == 1) {
			serviceStateId = R.string.cloud_my_order_not_payment;
		} else if (order.status == -1) {
			serviceStateId = R.string.cloud_my_order_cancel_payment;
		}
		return getString(serviceStateId);
	}

	private void finishWithResult() {
		Intent i = new Intent();
		setResult(RESULT_OK, i);
		finish();
	}
}
