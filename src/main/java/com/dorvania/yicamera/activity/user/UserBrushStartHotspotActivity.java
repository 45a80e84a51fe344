/*
 * Shows the hotspot instructions and offers two ways forward. Next goes to
 * UserBrushConnectHotspotActivity, and the underlined tvHowReset text goes to
 * UserBrushHowResetActivity, which itself leads to the same connect screen.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

public class UserBrushStartHotspotActivity extends SimpleBarRootActivity {
    private TextView howResetText, noteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_brush_start_hotspot);
        setTitle(R.string.user_brush_start_hotspot_title);
        setBaseLineVisible(true);
        setBaseBackgroundResource(R.color.white);
        findView(R.id.btnNext).setOnClickListener(this);
        howResetText = (TextView) findView(R.id.tvHowReset);
        noteText = (TextView) findView(R.id.tvNote);
        // tvHowReset acts as a link, so it gets a click handler and an underline instead of being
        // a button.
        howResetText.setOnClickListener(this);
        // 下划线
        howResetText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Formatted with no arguments, so only escapes such as %% are processed before the HTML is
        // rendered.
        noteText.setText(Html.fromHtml(String.format(getString(R.string.user_brush_start_hotspot_note))));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btnNext:
            startActivity(new Intent(this, UserBrushConnectHotspotActivity.class));
            break;
        case R.id.tvHowReset:
            startActivity(new Intent(this, UserBrushHowResetActivity.class));
            break;
        }
    }
}
