/*
 * Shows the contact page and opens FeedbackActivity when the feedback row is tapped; the activity
 * itself listens for clicks on that row.
 */
package com.dorvania.yicamera.activity.user;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;

/**
 * Contact entry of the About page (outside China): the app reaches customer service through the
 * feedback form, which this page opens.
 */
public class ContactUsActivity extends SimpleBarRootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        setTitle(R.string.contact_us);
        setBaseLineVisible(true);
        // The row reports to onClick below, which matches it by its id.
        findView(R.id.llFeedback).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llFeedback) {
            openActivity(FeedbackActivity.class);
        }
    }
}
