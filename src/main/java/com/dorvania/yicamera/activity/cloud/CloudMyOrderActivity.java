/*
 * Shows the user's cloud orders on three ViewPager pages, one each for status 2, 1 and -1, and
 * keeps the pager and a RadioGroup of tabs in step in both directions. refreshOrders resets the
 * retry counter, shows loading and queries all orders. On success, dispatchOrders sorts the orders
 * by status, hands each list to its fragment and keeps the lists so that a tab switch can hand
 * them over again. When the intent names an order that the first response still shows with status
 * 1, the query repeats once after two seconds before any list is shown.
 */
package com.dorvania.yicamera.activity.cloud;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.FragmentArrayPagerAdapter;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.fragment.OrderCancelPaymentFragment;
import com.dorvania.yicamera.fragment.OrderNotPaymentFragment;
import com.dorvania.yicamera.fragment.OrderPaymentFragment;
import com.dorvania.yicamera.util.DensityUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class CloudMyOrderActivity extends SimpleBarRootActivity implements RadioGroup.OnCheckedChangeListener {
	private RadioGroup radioGroup;
	private ViewPager viewPager;

	/**
	 * These hold the lists last sorted by dispatchOrders. onCheckedChanged passes them back to a
	 * fragment when its tab is picked, so they must be non-null before the first tab is checked.
	 */
	private List<CloudOrderInfo> paymentOrders;
	private List<CloudOrderInfo> notPaymentOrders;
	private List<CloudOrderInfo> cancelOrders;

	private OrderPaymentFragment paymentFragment;
	private OrderNotPaymentFragment notPaymentFragment;
	private OrderCancelPaymentFragment cancelPaymentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_my_order);
		setBaseLineVisible(true);
		setTitle(R.string.cloud_my_order);
		radioGroup = (RadioGroup) findViewById(R.id.myOrderRG);
		viewPager = (ViewPager) findViewById(R.id.orderViewPager);

		paymentFragment = new OrderPaymentFragment();
		notPaymentFragment = new OrderNotPaymentFragment();
		cancelPaymentFragment = new OrderCancelPaymentFragment();
		Fragment[] fragments = new Fragment[]{paymentFragment, notPaymentFragment, cancelPaymentFragment};

		viewPager.setAdapter(new FragmentArrayPagerAdapter(getSupportFragmentManager(), fragments));
		// A limit equal to the page count keeps all three fragments alive, so refreshOrderList can
		// reach each one even when its page is off screen.
		viewPager.setOffscreenPageLimit(fragments.length);
		radioGroup.setOnCheckedChangeListener(this);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// This assumes the tab for page n is child 2n of the group; for example, page 2
				// checks child 4. Checking it fires onCheckedChanged, which sets the same page
				// again.
				RadioButton rb = (RadioButton) radioGroup.getChildAt(position * 2);
				rb.setChecked(true);
			}
		});
		// The lists are created before a tab is checked below, because setChecked fires
		// onCheckedChanged, which hands these lists to a fragment.
		paymentOrders = new ArrayList<>();
		notPaymentOrders = new ArrayList<>();
		cancelOrders = new ArrayList<>();

		RadioButton rbOrderPayment = findView(R.id.rbOrderPayment);
		RadioButton rbOrderNotPayment = findView(R.id.rbOrderNotPayment);
		RadioButton rbOrderCancelPayment = findView(R.id.rbOrderCancelPayment);

		setTabIcon(rbOrderPayment);
		setTabIcon(rbOrderNotPayment);
		setTabIcon(rbOrderCancelPayment);
		// The extra defaults to true, so without it the status 2 tab opens first.
		boolean isSuccess = getIntent().getBooleanExtra("cloudOrderIsSuccess",true);
		if (isSuccess){
			rbOrderPayment.setChecked(true);
		}else {
			rbOrderNotPayment.setChecked(true);
		}
		String orderCode = getIntent().getStringExtra("cloudOrderId");
        refreshOrders(orderCode);
	}

	public void refreshOrders(String orderCode) {
		// Resetting the counter allows one delayed retry for each refresh.
		queryCount = 0;
		showLoading();
		queryCloudOrders(orderCode);
	}
	
	/**
	 * Counts how many delayed retries this refresh has used; the check in queryCloudOrders caps it
	 * at one.
	 */
	private int queryCount = 0;


    private void queryCloudOrders(final String orderCode) {
		String deviceUid = "";
		AntsLog.d("CloudMyOrderActivity","queryCloudInfo orderCode: " + orderCode);
		CloudApi2.queryCloudOrderInfos(deviceUid, false, new CloudApi2.ResultCallback<List<CloudOrderInfo>>() {
            @Override
            public void onResponse(boolean success, int result, List<CloudOrderInfo> msg) {
                if (success) {
                    // 指定订单仍为未支付时，延迟重新查询一次
                    if (!(TextUtils.isEmpty(orderCode) || queryCount >= 1)) {
                        // The counter goes up before the scan, so once a response has been
                        // checked, no later query in this refresh retries. Example: the first
                        // response lists the order with status 1, so the count becomes 1 and a
                        // query runs after 2000 ms; the second response skips this block and
                        // dispatches the order with whatever status it has then.
                        queryCount++;
                        for (CloudOrderInfo order : msg) {
                            if (order.orderCode.equals(orderCode) && order.status == 1) {
                                queryOrdersDelayed(orderCode, 2000);
                                // Returning here skips dismissLoading, so the loading view stays
                                // up through the delay and the repeated query.
                                return;
                            }
                        }
                    }

                    dispatchOrders(msg);

                } else {
                    // On failure, the stored lists and the fragments keep their previous contents.
                    getHelper().showToast( R.string.request_failure);
                }
                dismissLoading();
            }
        });
    }

	private void setTabIcon(RadioButton view){
		Drawable drawable = getResources().getDrawable(R.drawable.ic_cloud_tab);
		// The drawable is sized to a third of the screen width and 3 dp high, and it is set as the
		// bottom drawable, so it draws under the tab text.
		drawable.setBounds(0, 0, DensityUtil.screenWidth/3, DensityUtil.dp2px(3.0F));
		view.setCompoundDrawables(null, null, null, drawable);
	}

    private void queryOrdersDelayed(final String orderCode, int time) {
        AntsLog.d("CloudMyOrderActivity", "refreshQueryCloudUserOrderInfos  orderCode : " + orderCode);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                queryCloudOrders(orderCode);
            }
        }, time);
    }

	/**
	 * Orders with any status other than -1, 1 or 2 appear on no page. Example: statuses [2, 1, 2,
	 * 0] give two orders on the status 2 page, one on the status 1 page, none on the -1 page, and
	 * the 0 order is dropped.
	 */
	private void dispatchOrders(List<CloudOrderInfo> orders) {
		List<CloudOrderInfo> paymentOrders = new ArrayList<>();
		List<CloudOrderInfo> notPaymentOrders = new ArrayList<>();
		List<CloudOrderInfo> cancelPaymentOrders = new ArrayList<>();
		for (CloudOrderInfo order : orders) {
			if (order.status == -1) {
				cancelPaymentOrders.add(order);
			} else if (order.status == 1) {
				notPaymentOrders.add(order);
			} else if (order.status == 2) {
				paymentOrders.add(order);
			}
		}

		paymentFragment.refreshOrderList(paymentOrders);
		notPaymentFragment.refreshOrderList(notPaymentOrders);
		cancelPaymentFragment.refreshOrderList(cancelPaymentOrders);

		// The lists are stored after the fragments are refreshed, so a later tab switch hands the
		// same lists over again.
		this.paymentOrders = paymentOrders;
		this.notPaymentOrders = notPaymentOrders;
		this.cancelOrders = cancelPaymentOrders;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each case moves the pager to the matching page and hands that fragment its stored list
		// again. When the call comes from onPageSelected, setCurrentItem targets the page already
		// showing.
		switch (checkedId) {
			case R.id.rbOrderPayment:
				viewPager.setCurrentItem(0);
				paymentFragment.refreshOrderList(paymentOrders);
				break;
			case R.id.rbOrderNotPayment:
				viewPager.setCurrentItem(1);
				notPaymentFragment.refreshOrderList(notPaymentOrders);
				break;
			case R.id.rbOrderCancelPayment:
				viewPager.setCurrentItem(2);
				cancelPaymentFragment.refreshOrderList(cancelOrders);
				break;
		}
	}
}
