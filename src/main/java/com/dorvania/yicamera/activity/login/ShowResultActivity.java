/*
 * Simple result page: it shows up to three lines of text passed in the text1, text2 and text3
 * intent extras, and closes itself from a return button.
 */
package com.dorvania.yicamera.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

public class ShowResultActivity extends SimpleBarRootActivity {
    private TextView resultText1;
    private TextView resultText2;
    private TextView resultText3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and to the views
        // inflated afterwards.
        setTheme(R.style.CameraConnectionTheme);
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_show_result);

        Intent intent = getIntent();
        String text1 = intent.getStringExtra("text1");
        String text2 = intent.getStringExtra("text2");
        String text3 = intent.getStringExtra("text3");

        resultText1 = (TextView) findViewById(R.id.text1);
        resultText2 = (TextView) findViewById(R.id.text2);
        resultText3 = (TextView) findViewById(R.id.text3);

        // Each view gets its text and is made visible only when its extra is present; a missing
        // extra leaves the view as the layout defines it.
        if (text1 != null) {
            resultText1.setText(text1);
            resultText1.setVisibility(View.VISIBLE);
        }
        if (text2 != null) {
            resultText2.setText(text2);
            resultText2.setVisibility(View.VISIBLE);
        }
        if (text3 != null) {
            resultText3.setText(text3);
            resultText3.setVisibility(View.VISIBLE);
        }

        // Return simply finishes this page; ResetPasswordActivity2 finishes itself before opening
        // it, so going back does not show the reset form.
        findView(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
