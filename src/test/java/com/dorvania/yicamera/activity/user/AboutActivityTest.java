/*
 * Checks the About screen: the shown version, the privacy page the web screen loads for the USA
 * region, and the path from the contact page to feedback.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.config.RegionHelper;

import org.junit.Test;

/** About: the version, the privacy page in the web screen and the contact page leading to feedback. */
public class AboutActivityTest extends ScreenTest {

    @Test
    public void versionPrivacyPageAndContact() {
        // The region set here decides which privacy page URL the web screen loads.
        RegionHelper.setCountry("USA");
        AboutActivity about = open(AboutActivity.class);
        assertEquals(String.format(about.getString(R.string.app_version), "1.0"),
                ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());

        about.findViewById(R.id.privacyPolicy).performClick();
        Activity page = follow(about, WebViewActivity.class);
        // The web view is read as the first child of barContent.
        WebView web = (WebView) ((ViewGroup) page.findViewById(R.id.barContent)).getChildAt(0);
        assertEquals("https://api.vendor-cloud.example/apilegal/en_privacy_policy", shadowOf(web).getLastLoadedUrl());

        about.findViewById(R.id.contactUs).performClick();
        Activity contact = follow(about, ContactUsActivity.class);
        contact.findViewById(R.id.llFeedback).performClick();
        // Passes once FeedbackActivity is started from the contact screen.
        awaitNextStarted(contact, FeedbackActivity.class);
    }
}
