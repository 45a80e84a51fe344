/*
 * Help screen that shows the reset instructions and sends Next to UserBrushConnectHotspotActivity;
 * it reuses the start-hotspot title.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

public class UserBrushHowResetActivity extends SimpleBarRootActivity {
    TextView noteText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_brush_how_reset);
        setTitle(R.string.user_brush_start_hotspot_title);
        setBaseLineVisible(true);
        setBaseBackgroundResource(R.color.white);
        findView(R.id.btnNext).setOnClickListener(this);
        noteText = (TextView) findView(R.id.tvNote);
        // Set as plain text, unlike the note on the sibling screens, so any HTML markup in this
        // string is shown literally.
        noteText.setText(getString(R.string.user_brush_how_reset_note));
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                startActivity(new Intent(this, UserBrushConnectHotspotActivity.class));
                break;
            default:
                break;
        }
    }

}
