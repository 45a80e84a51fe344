/*
 * Walks the China-region order screens for one camera. A paid order and an unpaid one are made
 * through CloudMyTest, then the three tab fragments of the order screen are checked. The unpaid
 * order is opened to its detail and payment screens, then cancelled from its row on the order
 * screen, which moves it to the cancelled tab. list and confirm find the tab list views and the
 * confirm dialog through the fragment manager.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.fragment.OrderCancelPaymentFragment;
import com.dorvania.yicamera.fragment.OrderNotPaymentFragment;
import com.dorvania.yicamera.fragment.OrderPaymentFragment;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;

import org.junit.Test;

/** My orders (China): paid, unpaid and cancelled tabs; an unpaid order is paid or cancelled. */
public class CloudMyOrderTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-005701-ABCDE";

    @Test
    public void ordersAreSortedByStateAndAnUnpaidOneCanBePaidOrCancelled() throws Exception {
        RegionHelper.setCountry("CHN");
        CloudMyTest.camera("13800005701", UID);
        // pay and order each return the new order's code, one paid and one left unpaid; the second
        // argument is passed through as given.
        String paid = CloudMyTest.pay(UID, "1");
        String open = CloudMyTest.order(UID, "2");

        CloudMyActivity hub = open(CloudMyActivity.class, CloudMyTest.hubIntent(UID));
        hub.findViewById(R.id.myOrderLabel).performClick();
        CloudMyOrderActivity orders = follow(hub, CloudMyOrderActivity.class);
        ListView paidList = list(orders, OrderPaymentFragment.class);
        ListView unpaidList = list(orders, OrderNotPaymentFragment.class);
        ListView cancelledList = list(orders, OrderCancelPaymentFragment.class);
        // Only the paid and unpaid adapters are waited for; the cancelled one is read directly.
        awaitTrue(() -> paidList.getAdapter() != null && unpaidList.getAdapter() != null);
        assertEquals(paid, ((CloudOrderInfo) paidList.getAdapter().getItem(0)).orderCode);
        assertEquals(1, unpaidList.getAdapter().getCount());
        assertEquals(0, cancelledList.getAdapter().getCount());

        // The item view is built with getView rather than taken from the list, which is enough for
        // performItemClick to open the detail.
        unpaidList.performItemClick(unpaidList.getAdapter().getView(0, null, unpaidList), 0, 0);
        CloudOrderDetailActivity detail = follow(orders, CloudOrderDetailActivity.class);
        // The state line is the state label followed by the not-paid text.
        assertEquals(orders.getString(R.string.cloud_order_service_state) + orders.getString(R.string.cloud_my_order_not_payment),
                ((TextView) detail.findViewById(R.id.orderServiceState)).getText().toString());
        detail.findViewById(R.id.orderDetailPayment).performClick();
        CloudPaymentOrderActivity pay = follow(detail, CloudPaymentOrderActivity.class);
        // The payment screen shows the amount due for the unpaid order.
        assertEquals("To pay: 300.0", ((TextView) pay.findViewById(R.id.orderPaymentText)).getText().toString());

        // The cancel button is tapped on a fresh row view from the adapter rather than a laid-out
        // one, and the order is still cancelled once confirm accepts the dialog.
        unpaidList.getAdapter().getView(0, null, unpaidList).findViewById(R.id.orderDetailCancel).performClick();
        confirm(orders);
        // The cancelled order moves from the unpaid tab to the cancelled tab, and the paid order
        // is untouched.
        awaitTrue(() -> cancelledList.getAdapter().getCount() == 1);
        assertEquals(open, ((CloudOrderInfo) cancelledList.getAdapter().getItem(0)).orderCode);
        assertEquals(0, unpaidList.getAdapter().getCount());
        assertEquals(1, paidList.getAdapter().getCount());
    }

    static ListView list(FragmentActivity screen, Class<? extends Fragment> tab) {
        // Each tab's fragment must be attached with a view; the first of the class wins, and a
        // missing tab fails with its class name.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView().findViewById(R.id.allOrderListView);
            }
        }
        throw new AssertionError(tab.getSimpleName());
    }

    /** Taps the confirm button of the dialog the screen shows. */
    static void confirm(FragmentActivity screen) {
        // idle runs pending work first so the dialog is attached; unlike tapDialog there is no
        // wait, so an absent dialog makes getView() throw, and the closing idle runs what the
        // button started.
        idle();
        SimpleDialogFragment dialog = (SimpleDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        dialog.getView().findViewById(R.id.btnAntsDialogRight).performClick();
        idle();
    }
}
