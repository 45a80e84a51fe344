/*
 * Shows the About screen: the installed version name, a website address picked by region, and
 * entries that open the privacy policy, the terms of use, a share sheet and the contact screen.
 * onCreate makes this activity the click listener for every tappable view and fills websiteUrl.
 * onClick later reuses that field for both the browser intent and the shared text, so onCreate
 * must run before any click.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.LabelLayout;

public class AboutActivity extends SimpleBarRootActivity {

    /**
     * Set in onCreate by the region chain and read by the website and share clicks.
     */
    private String websiteUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abount);
        setTitle(R.string.about);
        TextView tvAppVersion = (TextView) findView(R.id.tvAppVersion);
        LabelLayout llWebSite = (LabelLayout) findViewById(R.id.llWebsite);
        TextView website = (TextView) llWebSite.getDescriptionView();
        // Caps the description view at 20 ems so a long address does not widen the label row.
        website.setMaxEms(20);
        TextView tvPrivacyPolicy = (TextView) findView(R.id.privacyPolicy);
        TextView tvTermsOfUse = (TextView) findView(R.id.termsOfUse);

        // All five listeners go to this activity's onClick, which dispatches on the view id.
        tvPrivacyPolicy.setOnClickListener(this);
        tvTermsOfUse.setOnClickListener(this);
        llWebSite.setOnClickListener(this);
        findView(R.id.llSNS).setOnClickListener(this);
        findView(R.id.contactUs).setOnClickListener(this);

        try {
            PackageManager manager = getPackageManager();
            // Flags 0 asks for no extra package data, since only versionName is read; if the
            // lookup fails, the catch blanks the label.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            String version = info.versionName;
            // The app_version resource is used as a format pattern, with the version name as its
            // only argument.
            tvAppVersion.setText(String.format(getString(R.string.app_version), version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            tvAppVersion.setText("");
        }

        if (RegionHelper.isChina()) {
            // The contact entry is hidden for the China region, so its click case cannot be
            // reached there.
            findView(R.id.contactUs).setVisibility(View.GONE);
        }
        websiteUrl = "http://www.vendor-site.example";
        // Branches are tested in order and the first matching region wins; a region that matches
        // none keeps the value assigned just above.
        if (RegionHelper.isChina()){
            websiteUrl = "http://www.vendor-site.example";
        } else if (RegionHelper.isUsa() || RegionHelper.isJapan()) {
            websiteUrl = "http://www.vendor-site.example";
        } else if (RegionHelper.isIsrael() || RegionHelper.isEu()) {
            websiteUrl = "http://www.vendor-site.example";
        } else if (RegionHelper.isTaiwan()) {
            websiteUrl = "http://www.vendor-site.example";
        } else if (RegionHelper.isKorea()) {
            websiteUrl = "http://www.vendor-site.example";
        } else if (RegionHelper.isSoutheastAsia()) {
            websiteUrl = "http://www.vendor-site.example";
        }
        website.setText(websiteUrl);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.privacyPolicy:
                // China gets one page, Taiwan another, and every other region falls back to the
                // third; the empty title is passed to WebViewActivity as is.
                WebViewActivity.launch(this, "", (RegionHelper.isChina() ? "http://api.vendor-cloud.example/legal/privacy_agreement?lang=zh-CN"
                        : RegionHelper.isTaiwan() ? "https://api.vendor-cloud.example/apilegal/tw_privacy_policy" : "https://api.vendor-cloud.example/apilegal/en_privacy_policy"));
                break;
            case R.id.llWebsite:
                Intent hyperlinksIntent = new Intent();
                hyperlinksIntent.setAction("android.intent.action.VIEW");
                hyperlinksIntent.setData(Uri.parse(websiteUrl));
                // resolveActivity returns null when no installed app handles VIEW for this URI;
                // the tap then does nothing instead of throwing ActivityNotFoundException.
                if (hyperlinksIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(hyperlinksIntent);
                }
                break;
            case R.id.llSNS:
                // SNS分享
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Shares the address chosen in onCreate as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, websiteUrl);
                // 判断有没有可以响应的activity
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            case R.id.termsOfUse:
                // Uses the same three-way region choice as the privacy case.
                WebViewActivity.launch(this, "", (RegionHelper.isChina() ? "http://api.vendor-cloud.example/legal/terms_of_use?lang=zh-CN"
                        : RegionHelper.isTaiwan() ? "https://api.vendor-cloud.example/apilegal/tw_terms_of_us" : "https://api.vendor-cloud.example/apilegal/en_terms_of_us"));
                break;
            case R.id.contactUs:
                openActivity(ContactUsActivity.class);
                break;

            default:
                break;
        }
    }

}
