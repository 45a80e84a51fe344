/*
 * Turns the ads stored by AdsDbManager into what the screens show, and sends a tapped ad link to
 * its destination. refresh must run before the getters or buildBannerItems return anything. It
 * purges expired rows, deletes their image files on a background thread, caches the newest
 * floating and shop ads (in the China region only) and caches the banner list. showFloatingAd then
 * shows the cached floating ad in a dialog at most once per ad id. handleUrl maps a link to a
 * cloud, coupon, message, shop or browser page, and opens the account-bound pages only when
 * canUseCloudService allows it.
 */
package com.dorvania.yicamera.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.SplashActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.activity.camera.share.DeviceShareMessageActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalWebActivity;
import com.dorvania.yicamera.activity.user.UserCouponActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.BannerView;
import com.bumptech.glide.Glide;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsManager {
    private static AdsManager instance;
    /**
     * Only setAds and getAds touch this; refresh and the display methods never read it.
     */
    private List<AdsInfo> ads;

    private List<AdsInfo> bannerAds;
    /**
     * refresh assigns these two only when the region is China; elsewhere they stay null unless set
     * by an earlier refresh.
     */
    private AdsInfo floatingAd;
    private AdsInfo shopAd;

    private AdsManager() {
    }

    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /**
     * Database work runs on the calling thread; only the file deletion moves to a new thread.
     */
    public void refresh() {
        //清除数据库中的过期广告及对应的本地图片
        final List<String> expiredPaths = AdsDbManager.getInstance().removeExpiredAds();
        if (expiredPaths != null && !expiredPaths.isEmpty()) {
            // expiredPaths is final so the thread can still read it after refresh has returned.
            new Thread() {
                @Override
                public void run() {
                    for (String path : expiredPaths) {
                        if (!TextUtils.isEmpty(path)) {
                            AntsLog.d("AdsManager", " clear expired file " + path);
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            }.start();
        }

        //浮窗广告图
        if (RegionHelper.isChina()) {
            // The query returns only live ads with the most recently updated first, so entry 0 is
            // the newest floating ad.
            List<AdsInfo> adsInfoList =
                    AdsDbManager.getInstance().queryAdsByPosition(1);
            if (adsInfoList != null && !adsInfoList.isEmpty()) {
                floatingAd = adsInfoList.get(0);
            } else {
                floatingAd = null;
            }

            // Position 4 gets the same newest-first pick for the shop ad.
            List<AdsInfo> shopAdList =
                    AdsDbManager.getInstance().queryAdsByPosition(4);
            if (shopAdList != null && !shopAdList.isEmpty()) {
                shopAd = shopAdList.get(0);
            } else {
                shopAd = null;
            }
        }

        //轮播图
        List<AdsInfo> bannersList =
                AdsDbManager.getInstance().queryAdsByPosition(6);
        // Position 6 comes back ordered by slideshow index, so the cached banners keep that order;
        // an empty result is stored as null.
        if (bannersList != null && !bannersList.isEmpty()) {
            bannerAds = bannersList;
        } else {
            bannerAds = null;
        }

    }


    /**
     * Builds a new list on each call, in the cached order, and skips any ad whose isValid returns
     * false. With no cached banners it returns an empty list rather than null.
     */
    public List<BannerView.BannerItem> buildBannerItems() {
        List<BannerView.BannerItem> bannerItems = new ArrayList<>();
        if (bannerAds != null && !bannerAds.isEmpty()) {
            for (AdsInfo info : bannerAds) {
                if (info.isValid()) {
                    BannerView.BannerItem bannerItem =
                            new BannerView.BannerItem(info.localPath, info.adsUrl, info.imgUrl);
                    bannerItems.add(bannerItem);
                }
            }
        }
        return bannerItems;
    }


    public AdsInfo getFloatingAd() {
        return floatingAd;
    }

    public void setAds(List<AdsInfo> ads) {
        this.ads = ads;
    }

    public List<AdsInfo> getAds() {
        return ads;
    }

    public AdsInfo getShopAd() {
        return shopAd;
    }

    /**
     * Shows the cached floating ad unless its id equals the one stored under ADS_LAST_SHOW_PIC
     * (default -1 when nothing is stored), so each ad appears once until a different ad is shown.
     * Only an ad that passes isValid and has type 1 is shown.
     */
    public void showFloatingAd(final BaseActivity activity) {
        if (activity != null) {
            final AdsInfo floatingAd = getInstance().getFloatingAd();
            if (floatingAd != null) {
                int lastImageId = PreferenceHelper.getInstance().getInt("ADS_LAST_SHOW_PIC", -1);
                if (lastImageId != floatingAd.id) {
                    if (floatingAd.isValid()) {
                        if (floatingAd.type == 1) {
                            View floatingView = LayoutInflater.from(activity).inflate(R.layout.floating_ads, null);
                            final Dialog dialog = new Dialog(activity, R.style.YiDialogStyle);
                            dialog.setContentView(floatingView);
                            dialog.setCancelable(true);
                            floatingView.findViewById(R.id.ibDismiss).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            // With no click URL the image is neither loaded nor clickable, so the
                            // dialog shows only the layout and its dismiss button.
                            if (!TextUtils.isEmpty(floatingAd.adsUrl)) {
                                ImageView imageView = (ImageView) floatingView.findViewById(R.id.ivFloatingAds);
                                // The picture is loaded from the downloaded file path, not from
                                // imgUrl.
                                Glide.with(activity).load(floatingAd.localPath).into(imageView);
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        handleUrl(activity, floatingAd.adsUrl);
                                        dialog.dismiss();
                                    }
                                });
                            }
                            dialog.show();
                            dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                            params.gravity = Gravity.CENTER;
                            dialog.getWindow().setAttributes(params);
                            // The id is stored only after the dialog has been shown, and that
                            // stored id is what suppresses the ad on the next call.
                            PreferenceHelper.getInstance().putInt("ADS_LAST_SHOW_PIC", floatingAd.id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts http or https links whose host and path prefix match the pattern. matches() requires
     * the whole URL to fit the pattern, and anything may follow the prefix.
     */
    private static boolean isCloudUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Pattern pattern = Pattern.compile("^https?://www.(homecam|camtech).example/((home/)?mobile|CloudApp)(.)*");
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    /**
     * Trims the URL and tries the cases in order, taking the first one that matches. A null or
     * empty URL does nothing, and so do the live scheme and any other non-http string. The cloud,
     * coupon and notification cases need canUseCloudService. If that check fails, a cloud http
     * link falls through to the generic http case, and a cloud deep link does nothing.
     */
    public static void handleUrl(Activity activity, String url) {
        if (!TextUtils.isEmpty(url)) {
            url = url.trim();
            Intent intent = new Intent();
            if ((url.equals("yihomecn://cloudstorage/product") || isCloudUrl(url)) && canUseCloudService()) {
                String cloudUrl;
                // The custom-scheme link carries no page, so a fixed page is chosen by region; an
                // http link is kept and given the app locale as its lang parameter.
                if (!url.startsWith("http")) {
                    if (RegionHelper.isChina()) {
                        cloudUrl = "https://api-activity.homecam.example/valueAddedServicePrivilegeInt.html";
                    } else if (RegionHelper.isEu()) {
                        cloudUrl = "https://api-activity.homecam.example/CloudServiceIntroduction-eu.html";
                    } else {
                        cloudUrl = "https://api-activity.homecam.example/CloudServiceIntroduction.html";
                    }
                } else {
                    cloudUrl = url + "?lang=" + RegionHelper.resolveLocale();
                }

                if (activity instanceof SplashActivity) {
                    // On the fixed pages this starts the query with "?"; otherwise it is appended with "&".
                    cloudUrl += (cloudUrl.contains("?") ? "&" : "?") + "flashscreen=true";
                }
                intent.setClass(activity, CloudInternationalWebActivity.class);
                intent.putExtra("path", cloudUrl);
                intent.putExtra("INTENT_FROM", 2);
                activity.startActivity(intent);
            } else if (url.equals("yihomecn://coupon/active") && canUseCloudService()) {
                intent.setClass(activity, UserCouponActivity.class);
                activity.startActivity(intent);
            } else if (url.equals("yihomecn://notification") && canUseCloudService()) {
                intent.setClass(activity, DeviceShareMessageActivity.class);
                activity.startActivity(intent);
            } else if (url.equals("yihomecn://live")) {

            } else if (url.equals("yihomecn://shop")) {
                // The shop page is chosen by region: China first, then USA, then every other
                // region. The last two carry the locale as lang.
                String shopUrl =
                        RegionHelper.isChina() ? "http://www.homecam.example/shopping/index.html"
                                : RegionHelper.isUsa() ? "http://www.camtech.example/amazon/index.html?lang=" +
                                        RegionHelper.resolveLocale()
                                        : "http://www.camtech.example/aliexpress/index.html?lang=" + RegionHelper.resolveLocale();
                WebViewActivity.open(activity, "", shopUrl);
            } else if (url.startsWith("http")) {
                // Any other http or https link is handed to whichever app handles ACTION_VIEW for
                // it.
                Uri uri = Uri.parse(url);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * True only for a logged-in user with a valid account who is not flagged in preferences as
     * having a weak password; when there is no user, it is false.
     */
    private static boolean canUseCloudService() {
        UserInfo userInfo = UserManager.getInstance().getUser();
        boolean isWeakPassword = PreferenceHelper.getInstance().getBoolean("USER_IS_WEEK_PASSWORD");
        return userInfo != null && userInfo.isLoggedIn() && userInfo.isAccountValid() &&
                !isWeakPassword;
    }

}
