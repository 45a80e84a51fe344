/*
 * Shows a terms text loaded from a bundled asset: by default the terms-of-use title with
 * agreement_chn.txt, or the cloud-service title with cloud_chn.txt when the launching intent's
 * "serviceAgreement" extra equals "cloudServiceAgreement".
 */
package com.dorvania.yicamera.activity.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

import java.io.IOException;
import java.io.InputStream;

public class AgreementActivity extends SimpleBarRootActivity {

    private TextView agreementView;

    private String agreementFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        setToolbarColor(getResources().getColor(R.color.windowBackground));
        String serverAgreement = getIntent().getStringExtra("serviceAgreement");
        int agreementTitleRes = R.string.terms_of_use;
        agreementFileName = "agreement_chn.txt";
        // The isEmpty guard lets a missing extra fall back to the defaults instead of failing on
        // equals; any other value also keeps them.
        if(!TextUtils.isEmpty(serverAgreement) && serverAgreement.equals("cloudServiceAgreement")) {
            agreementTitleRes = R.string.cloud_service_choose_service_agreement_title;
            agreementFileName = "cloud_chn.txt";
        }
        setTitle(agreementTitleRes);
        agreementView = (TextView) findViewById(R.id.agreementTV);

        InputStream input = null;
        try {
            input = getAssets().open(agreementFileName);
            // The buffer is sized from available() and filled by one read call, then decoded with
            // the platform default charset.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            String text = new String(buffer);
            agreementView.setText(text);
        } catch (IOException e) {
            // A missing or unreadable asset is rethrown unchecked, so onCreate fails rather than
            // showing an empty view; the finally block still closes the stream and only logs a
            // failed close.
            throw new RuntimeException(e);
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
