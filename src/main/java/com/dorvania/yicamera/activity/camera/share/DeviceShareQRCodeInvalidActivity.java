/*
 * Shows the reason passed in the intent, or a default text, under the share theme, and closes when
 * OK is pressed.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

/**
 * Tells why a scanned share QR code cannot be accepted (the deviceShareMessage extra, for example
 * a code of another region); OK closes it.
 */
public class DeviceShareQRCodeInvalidActivity extends SimpleBarRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window and views are
        // created.
        setTheme(R.style.CameraShareTheme);
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        setContentView(R.layout.activity_device_share_qrcode_invalid);
        setTitle(R.string.devshare_accept_qrcode_invalid);
        String message = getIntent().getStringExtra("deviceShareMessage");
        ((TextView) findView(R.id.tvMessage)).setText(TextUtils.isEmpty(message) ? getString(R.string.devshare_accept_qrcode_invalid) : message);
        findView(R.id.btnOk).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOk) {
            finish();
        }
    }
}
