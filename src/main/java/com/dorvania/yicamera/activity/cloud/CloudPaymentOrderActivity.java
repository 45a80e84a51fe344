/*
 * Confirms payment for one cloud order from the intent and runs it through Alipay or WeChat Pay;
 * the choice is held as the selected state of two title views. For Alipay, the server builds an
 * order string that is fed to a PayTask, and its result code comes back through onResult. Result
 * codes can also arrive as IntHolder events on RxBus. Both routes post the code to resultHandler,
 * which shows a toast. On success, it checks the device's server info for a backup conflict, turns
 * cloud storage off if one is found, and then reopens the order list with this order's code.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.IntHolder;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.task.PayTask;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.syvolin.log.AntsLog;

public class CloudPaymentOrderActivity extends SimpleBarRootActivity implements PayTask.PayCallback{
	/**
	 * Kept so that onDestroy can stop the RxBus subscription and no event reaches the handler
	 * after the activity is gone.
	 */
	rx.Subscription eventSubscription;
	private TextView alipayTitle, wxPayTitle,priceText,discountText;
	private Button payButton;

	private CloudOrderInfo order;
	private String orderCode;
	private String recordTime;
	private String couponCode = "";

    private IWXAPI wxApi;
    /**
     * Result codes from every route meet in this handler. 5000 is the only code that goes on to
     * refreshServiceStatus and a device sync; the others only show a toast, and 5001 and 5004 show
     * the same failure text.
     */
    private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 5000:
				getHelper().showToast(R.string.cloud_order_pay_success);
				refreshServiceStatus();
				DevicesManager.getInstance().queueDeviceSync(deviceUid);
				break;
			case 5001:
				getHelper().showToast(R.string.cloud_order_pay_failure);
				break;
			case 5002:
				getHelper().showToast(R.string.cloud_order_pay_cancel);
				break;
			case 5003:
				getHelper().showToast(R.string.cloud_order_pay_wait);
				break;
			case 5004:
				getHelper().showToast(R.string.cloud_order_pay_failure);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Set from the order's uid in onCreate and read by the handler, the PayTask and the service
	 * calls, so it must be set before any payment starts.
	 */
	private String deviceUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_payment_order);
		setTitle(R.string.cloud_payment_order_title);
        // Made once the activity has its context, which the SDK reads.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",true);
        wxApi.registerApp("YOUR_WX_APP_ID");

		LabelLayout layoutAlipay = findView(R.id.alipayLabel);
		LabelLayout layoutWxPay = findView(R.id.wxPayLabel);

		alipayTitle = layoutAlipay.getTitleView();
		wxPayTitle = layoutWxPay.getTitleView();
		// Alipay starts selected, so tapping pay without choosing a method goes to Alipay.
		alipayTitle.setSelected(true);
		wxPayTitle.setSelected(false);
		payButton = (Button) findView(R.id.btnPayment);
		priceText = (TextView) findView(R.id.orderPaymentText);
		discountText = (TextView) findView(R.id.discountPaymentText);
		TextView deviceName = (TextView) findView(R.id.paymentOrderDeviceName);
		TextView recordTimeText = (TextView) findView(R.id.paymentOrderRecordTime);
		TextView serviceDate = (TextView) findView(R.id.paymentOrderServiceDate);
		layoutAlipay.setOnClickListener(this);
		layoutWxPay.setOnClickListener(this);
		payButton.setOnClickListener(this);
		setPaymentIcon(alipayTitle);
		setPaymentIcon(wxPayTitle);

		order = (CloudOrderInfo) getIntent().getSerializableExtra("chooseOrder");
		deviceUid = order.uid;
		DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(deviceUid);
		String deviceNickName = "";
		if (deviceInfo != null) {
			deviceNickName = deviceInfo.nickName;
		} else {
			deviceNickName = DevicesManager.getInstance().getDeviceDisplayName(this, order.model);
		}
		orderCode = order.orderCode;
		String serviceTime = TimeUtil.formatDateRange(order.serviceStartTime, order.serviceEndTime);
		recordTime = CloudApi2.getRecordTimeText(this, order.recordType, order.recordCycle);
		// The saving that the plan screen hands on with the order.
		final String discount = order.saveMoneyText;

		deviceName.setText(getString(R.string.cloud_payment_order_device_name) +
				deviceNickName);
		recordTimeText.setText(recordTime);
		serviceDate.setText(getString(R.string.cloud_payment_order_current_service_date)+serviceTime);
		// The price comes under totalFee, from the order screen and from the server alike.
		priceText.setText(Html.fromHtml(String.format(getString(R.string.cloud_order_price_need_paid),order.totalFee)));
		// The saving line is made visible only when the order carries a saving text, which is
		// shown after the currency symbol.
		if(!TextUtils.isEmpty(discount)){
			String price =  CloudApi2.getCurrencySymbol() + discount;
			discountText.setText(Html.fromHtml(String.format(getString(R.string.cloud_order_price_saved),price)));
			discountText.setVisibility(View.VISIBLE);
		}
		subscribePayEvents();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.alipayLabel:
			alipayTitle.setSelected(true);
			wxPayTitle.setSelected(false);
			break;
		case R.id.wxPayLabel:
			alipayTitle.setSelected(false);
			wxPayTitle.setSelected(true);
			break;
		case R.id.btnPayment:
			// The statistics event is sent as soon as the request starts, whatever the payment's
			// later outcome.
			if (alipayTitle.isSelected()) {
				requestAlipayPayment();
                StatisticHelper.sendCloudOrderPay(CloudPaymentOrderActivity.this, StatisticHelper.PaymentType.ALIPAY);
            } else {
				requestWxPayment();
                StatisticHelper.sendCloudOrderPay(CloudPaymentOrderActivity.this, StatisticHelper.PaymentType.WEIXIN);
            }

			break;
		default:
			break;
		}
	}

	private void requestAlipayPayment() {
		showLoading();
		// A sku id is sent only together with a coupon code. It comes from the intent, defaulting
		// to 1; otherwise it stays empty.
		String skuId = "";
		if (!TextUtils.isEmpty(couponCode)) {
			skuId = String.valueOf(getIntent().getIntExtra("CHOOSE_SKU_ID", 1));
		}
		// The record time text fills two fields of the request, and order.payPrice is the amount
		// sent.
		CloudApi2.requestAlipayOrder(orderCode, couponCode, skuId, recordTime,recordTime, order.payPrice, new CloudApi2.ResultCallback<String>() {
			@Override
			public void onResponse(boolean success, int result, String msg) {
				dismissLoading();
				// A success that returns an empty order string is treated as failure with code
				// 5004, the same as a failed request.
				if (success && !TextUtils.isEmpty(msg)) {
					// This activity is also the PayTask's callback, so its onResult receives the
					// outcome code.
					PayTask payTask = new PayTask(CloudPaymentOrderActivity.this, deviceUid, orderCode, CloudPaymentOrderActivity.this);
					payTask.execute(msg);
				} else {
					resultHandler.sendEmptyMessage(5004);
				}
			}
		});
	}

	private void requestWxPayment() {
		AntsLog.D("---wxpay");
        // Returns before showing loading when WeChat is not installed, so no server order is
        // requested.
        if (!CloudApi2.isWeixinInstalled(getApplicationContext())) {
            getHelper().showToast(R.string.cloud_order_pay_no_install_weixin);
            return;
        }
		showLoading();
		String skuId = "";
		if (!TextUtils.isEmpty(couponCode)) {
			skuId = String.valueOf(getIntent().getIntExtra("CHOOSE_SKU_ID", 1));
		}
		CloudApi2.requestWxPayOrder(orderCode, couponCode, skuId, recordTime, order.payPrice, new CloudApi2.ResultCallback<com.tencent.mm.opensdk.modelpay.PayReq>() {
			@Override
			public void onResponse(boolean success, int result, com.tencent.mm.opensdk.modelpay.PayReq msg) {
				AntsLog.D("---wxpay" + success + "-" + result + "-" + msg.appId + "-" + msg.partnerId + "-" + msg.packageValue + "-" + msg.sign + "-" + msg.extData + "-" + msg.nonceStr + "-" + msg.prepayId + "-" + msg.signType+"-"+orderCode+"-"+order.payPrice);
				dismissLoading();
				// On failure, loading is dismissed and no toast is shown.
				if (success) {
					// The order code goes into a static field on CloudApi2 before the request is
					// sent. This callback does not report the payment outcome; the screen learns
					// it only from codes sent to onResult or posted as IntHolder events.
					CloudApi2.wxPayOrderCode = orderCode;
                    wxApi.sendReq(msg);
				}
			}
		});
	}

	@Override
	public void onResult(int type) {
		resultHandler.sendEmptyMessage(type);
	}

	private void subscribePayEvents() {
		// Events are moved to the main thread before they reach the handler. Each IntHolder value
		// is treated as a result code, so values other than 5000 to 5004 fall to the default case
		// and are ignored.
		eventSubscription = RxBus.getInstance().observe(IntHolder.class).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.functions.Action1<IntHolder>() {
					@Override
					public void call(IntHolder intHolder) {
						resultHandler.sendEmptyMessage(intHolder.getValue());
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unsubscribeEvents();
	}

	private void unsubscribeEvents() {
		// The check skips unsubscribing when no subscription exists or it has already ended.
		if (eventSubscription != null && !eventSubscription.isUnsubscribed()) {
			eventSubscription.unsubscribe();
		}
	}

	/**
	 * 支付成功后刷新设备信息
	 */
	private void refreshServiceStatus() {
		// showProgress(1) is paired with dismissProgress(1) in both callbacks.
		showProgress(1);
		DevicesManager.getInstance().fetchServerDeviceInfo(deviceUid, new CloudCallback<ServerDeviceInfo>() {
			@Override
			public void onSuccess(int statusCode, ServerDeviceInfo serverDeviceInfo) {
				dismissProgress(1);
				// Only routerBackup.enable == 1 counts as a conflict; a null info or a null
				// routerBackup goes straight to the order list.
				if (serverDeviceInfo != null && serverDeviceInfo.routerBackup != null && serverDeviceInfo.routerBackup.enable == 1) {
					showConflictPrompt();
				} else {
					openOrderList(orderCode);
				}
			}
			@Override
			public void onFailure(int errorCode, Bundle data) {
				dismissProgress(1);
				// A failed fetch is handled like a conflict, so cloud storage is switched off in
				// that case too.
				showConflictPrompt();
			}
		});
	}
	/**
	 * 云存储与录像机计划冲突
	 */
	private void showConflictPrompt() {
		// Cloud storage is switched off before the prompt appears. The order list opens only when
		// the user confirms; cancelling leaves this screen open.
		setCloudStorage(false);
		getHelper().showPromptDialog(R.string.cloud_people_statistics_video_backup_cloud_conflict_prompt2,
				R.string.ok,
				new SimpleDialogCallback() {
					@Override
					public void onConfirm(SimpleDialogFragment dialog) {
						openOrderList(orderCode);
					}

					@Override
					public void onCancel(SimpleDialogFragment dialog) {
					}
				});
	}
	/**
	 * 设置云存储开关
	 */
	private void setCloudStorage(boolean isOpen) {
		CloudApi2.setCloudStorageSwitch(deviceUid, isOpen, new CloudApi2.ResultCallback<Void>() {
			@Override
			public void onResponse(boolean success, int result, Void msg) {
				if (!success) {
					getHelper().showToast(R.string.cloud_people_statistics_video_backup_cloud_conflict_prompt_toast);
				}
				// A device sync is queued whether or not the switch succeeded.
				DevicesManager.getInstance().queueDeviceSync(deviceUid);
			}
		});
	}

	private void setPaymentIcon(TextView tv){
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_cloud_pay, 0);
		tv.setCompoundDrawablePadding(DensityUtil.dp2px(10.0F));
	}

	private void openOrderList(String orderCode) {
		// CLEAR_TOP removes any activities above an existing order list in the task, and finish
		// closes this screen. The order list then uses the code to query once more if the order
		// still shows status 1.
		Intent intent = new Intent(this, CloudMyOrderActivity.class);
		intent.putExtra("cloudOrderId", orderCode);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// stayTime is reported on every pause, not only when the screen is left for good.
		StatisticHelper.sendCloudOrderConfirmTime(this, stayTime);
	}
}
