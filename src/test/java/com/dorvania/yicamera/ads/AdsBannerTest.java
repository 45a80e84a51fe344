/*
 * Checks how ads from the server reach the screens and how AdsManager routes their deep links. The
 * first test puts a position-6 banner on the back end and launches the splash so
 * SplashDownloadService caches it in AdsDbManager. It then launches again and clicks the banner in
 * MainActivity to reach the coupons screen. The second test shows that cloud links start nothing
 * while signed out, open a region page once signed in, and that web links gain a language
 * parameter.
 */
package com.dorvania.yicamera.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SplashActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalWebActivity;
import com.dorvania.yicamera.activity.user.UserCouponActivity;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.service.BackgroundServicesTest;
import com.dorvania.yicamera.service.SplashDownloadService;
import com.dorvania.yicamera.view.BannerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.StandInServer;

/** Ads by position with their deep links yihomecn://..., by region and account. */
public class AdsBannerTest extends ScreenTest {

    @Test
    public void aBannerAdOfTheBackEndShowsInTheCameraListAndItsDeepLinkOpensTheCoupons() throws Exception {
        RegionHelper.setCountry("USA");
        signIn("13800010001");
        long now = System.currentTimeMillis();
        // The image is uploaded first so that the ad's imgUrl is the address the upload returned.
        String picture = BackgroundServicesTest.upload("ads/banner-10001.png", BackgroundServicesTest.PNG);
        // The ad began one minute ago and expires 86,400,000 ms (one day) from now, so it is live
        // throughout the test.
        StandInServer.addAd(new JSONObject().put("id", 10001).put("position", 6).put("adsUrl", "yihomecn://coupon/active")
                .put("imgUrl", picture).put("startDateTimestamp", now - 60000).put("expireDateTimestamp", now + 86400000), false);

        // First launch: the splash fetches the ads and its service caches them.
        launchSplash();
        List<Intent> starts = new ArrayList<>();
        // Started services are collected into starts, and the wait ends once any of them carries
        // IS_SERVICE_START_FOR_ADS set to true.
        awaitTrue(() -> BackgroundServicesTest.startedServices(SplashDownloadService.class, starts).stream()
                .anyMatch(start -> start.getBooleanExtra("IS_SERVICE_START_FOR_ADS", false)));
        // Robolectric records service starts without running them, so each captured intent is
        // handed to the service by hand.
        for (Intent start : starts) {
            BackgroundServicesTest.run(SplashDownloadService.class, start);
        }
        // Polls the store until a cached ad for position 6 appears.
        awaitTrue(() -> !AdsDbManager.getInstance().queryAdsByPosition(6).isEmpty());

        // Next launch: the banner is read again and the camera list shows it.
        launchSplash();
        MainActivity home = open(MainActivity.class);
        BannerView banner = home.findViewById(R.id.bannerView);
        // The BannerView's first child is its ViewPager; it gains pages only after the banner
        // loads, hence the wait before the click.
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        awaitTrue(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        awaitNextStarted(home, UserCouponActivity.class);
    }

    @Test
    public void cloudLinksOpenTheRegionsPageOnlyForASignedInUser() {
        Activity screen = open(MainActivity.class);
        AdsManager.handleUrl(screen, "yihomecn://cloudstorage/product");
        // With no signed-in user the link starts no activity.
        assertNull(shadowOf(screen).getNextStartedActivity());

        RegionHelper.setCountry("EU");
        signIn("13800010002");
        AdsManager.handleUrl(screen, "yihomecn://cloudstorage/product");
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(CloudInternationalWebActivity.class.getName(), page.getComponent().getClassName());
        // With the EU region the intro page is the -eu variant, passed in the path extra.
        assertEquals("https://api-activity.homecam.example/CloudServiceIntroduction-eu.html", page.getStringExtra("path"));

        // The spaces around the link are dropped: the path begins with the bare link followed by
        // ?lang=.
        AdsManager.handleUrl(screen, " http://www.camtech.example/mobile/plans ");
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra("path")
                .startsWith("http://www.camtech.example/mobile/plans?lang="));
    }

    /**
     * Opens SplashActivity with the app's launcher intent, as a tap on its icon would, then
     * advances the main looper by one second so the splash's delayed work runs.
     */
    private static void launchSplash() {
        Application app = RuntimeEnvironment.getApplication();
        open(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
