/*
 * Checks the FAQ and feedback screen: the camera-log switch, the FAQ link, and a feedback report
 * that is uploaded and then read back. The log switch must store false under a key that defaults
 * to true. The report's text must reach the upload URL that FeedbackActivity holds, which the test
 * reads by reflection once the success dialog shows. read fetches whatever is stored at that URL.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

/** FAQ and feedback: the camera-log switch, the FAQ page and feedback uploaded to the URL the back end gives. */
public class FaqAndFeedbackActivityTest extends ScreenTest {

    @Test
    public void logSwitchFaqPageAndFeedbackUpload() throws Exception {
        RegionHelper.setCountry("USA");
        signIn("13800000741");
        FaqAndFeedbackActivity help = open(FaqAndFeedbackActivity.class);
        help.findViewById(R.id.llUploadLog).performClick();
        // The default passed is true, so a false result shows the click stored the setting.
        assertFalse(PreferenceHelper.getInstance().getBoolean("isUploadDeviceLog", true));
        help.findViewById(R.id.llFAQ).performClick();
        assertEquals("http://api.vendor-cloud.example/faq", awaitNextStarted(help, WebViewActivity.class).getStringExtra("path"));

        help.findViewById(R.id.llFeedback).performClick();
        FeedbackActivity feedback = follow(help, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.edtUser)).setText("bob");
        ((EditText) feedback.findViewById(R.id.edtContent)).setText("Night view is too dark");
        feedback.findViewById(R.id.btnOk).performClick();
        // Polls until the latest dialog shows the upload success text, so the upload has finished
        // before the URL is read.
        awaitTrue(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(R.id.tvAntsDialogContent) != null && feedback.getString(R.string.feedback_upload_success)
                    .equals(((TextView) d.findViewById(R.id.tvAntsDialogContent)).getText().toString());
        });
        Field uploadUrl = FeedbackActivity.class.getDeclaredField("uploadUrl");
        uploadUrl.setAccessible(true);
        // The uploaded report must contain the feedback text after the "Advice: " label.
        assertTrue(read((String) uploadUrl.get(feedback)).contains("Advice: Night view is too dark"));
    }

    /** What the back end holds at an upload URL. */
    private static String read(String url) throws Exception {
        // Reads in 8192-byte chunks until read returns -1 at end of stream, then decodes the bytes
        // as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
