/*
 * Covers the ways into buying from the cloud web pages and the native introduction. The first test
 * opens the hub for a camera on plan 2 and checks that the privilege page receives that product id
 * and loads its URL. It then opens the introduction without a camera, which leads to the camera
 * chooser, and with a uid, which goes straight to the service chooser. The second test signs in a
 * user with two cameras and opens the web introduction from the cloud tab. It calls the page's buy
 * entry directly, picks the second camera, and checks that the payment screen names only that
 * camera.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.config.RegionHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The cloud web pages and the native introduction: the page asked for, and the purchase they start. */
public class CloudWebPagesTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-006101-ABCDE";

    @Test
    public void privilegePageOfTheHubAndTheIntroductionLeadToBuying() throws Exception {
        RegionHelper.setCountry("USA");
        CloudMyTest.camera("13800006101", UID);
        // The product id "2" paid here is the value key_produce_id must carry below.
        CloudMyTest.pay(UID, "2");

        CloudMyActivity hub = open(CloudMyActivity.class, CloudMyTest.hubIntent(UID));
        awaitTrue(() -> hub.getString(R.string.cloud_order_service_using).equals(CloudMyTest.text(hub.findViewById(R.id.enterMyCloud))));
        hub.findViewById(R.id.my_privilege_tv).performClick();
        Intent privilege = awaitNextStarted(hub, CloudInternationalWebActivity.class);
        // The extra is read from the started intent before the page is opened with that same
        // intent.
        assertEquals("2", privilege.getStringExtra("key_produce_id"));
        CloudInternationalWebActivity page = open(CloudInternationalWebActivity.class, privilege);
        assertEquals("https://api-activity.vendor.example/myPrivilegeIntroduction.html",
                shadowOf(CloudSubscribeTest.webView(page)).getLastLoadedUrl());

        // Opened with no extras. Its list holds six items, and purchase goes to the camera chooser
        // with its title bar hidden.
        CloudIntroductionActivity intro2 = open(CloudIntroductionActivity.class);
        assertEquals(6, ((RecyclerView) intro2.findViewById(R.id.rvIntroduction)).getAdapter().getItemCount());
        intro2.findViewById(R.id.btPurchaseCloud).performClick();
        CloudDeviceChooseActivity devices = follow(intro2, CloudDeviceChooseActivity.class);
        assertEquals(View.GONE, devices.findViewById(R.id.titleLayout).getVisibility());
        ListView list = devices.findViewById(R.id.deviceList);
        // The chooser lists one camera because only UID was seeded in this test.
        awaitTrue(() -> list.getAdapter().getCount() == 1);
        // With a uid extra, purchase skips the chooser and passes the same uid to the service
        // chooser.
        CloudIntroductionActivity forCamera = open(CloudIntroductionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudIntroductionActivity.class).putExtra("uid", UID));
        forCamera.findViewById(R.id.btPurchaseCloud).performClick();
        assertEquals(UID, awaitNextStarted(forCamera, CloudServiceChooseActivity.class).getStringExtra("uid"));
    }

    @Test
    public void buyingFromTheCloudTabsIntroductionIsForTheCameraPickedFirst() throws Exception {
        userWithCameras("u6102@example.com", 10000, UID, "TNPUSAQ-006102-ABCDE");
        MainActivity home = signInThroughLoginScreen(USA, "u6102@example.com", CloudMyTest.PASSWORD);
        home.findViewById(R.id.rbCloudTab).performClick();
        // idle() lets the tab switch attach the "cloud" fragment. Without it, findFragmentByTag or
        // getView can return null.
        idle();
        home.getSupportFragmentManager().findFragmentByTag("cloud").getView().findViewById(R.id.myCloudIntroduce).performClick();
        CloudInternationalWebActivity page = follow(home, CloudInternationalWebActivity.class);
        // The page's buy button calls this.
        page.startBuyCloud();
        // The second camera is picked on purpose, so the payment check can tell it apart from the
        // first.
        CloudMyActivity hub = CloudMyTest.pick(follow(page, CloudDeviceChooseActivity.class), "TNPUSAQ-006102-ABCDE");
        hub.findViewById(R.id.buyMyCloudLabel).performClick();
        CloudInternationalChooseProductActivity choose = follow(hub, CloudInternationalChooseProductActivity.class);
        awaitTrue(() -> choose.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        idle();
        choose.findViewById(R.id.serviceAgreementImage).performClick();
        // The agreement image is clicked before Next, in the order a user follows on this screen.
        choose.findViewById(R.id.btnNext).performClick();
        CloudInternationalChoosePaymentActivity payment = follow(choose, CloudInternationalChoosePaymentActivity.class);
        // The payment screen names only the picked camera.
        assertEquals("Camera: TNPUSAQ-006102-ABCDE", CloudMyTest.text(payment, R.id.cloudDeviceNames));
    }
}
