/*
 * Reuses the subscription manager screen unchanged and replaces only its title.
 */
package com.dorvania.yicamera.activity.cloud;

import android.os.Bundle;

import com.dorvania.yicamera.R;

/**
 * "My subscriptions" outside China: the user's running subscriptions with their cameras, each
 * opening its management page. That list is CloudInternationalSubscriptionManagerActivity's, shown
 * here under this title.
 */
public class CloudInternationalMySubscriptionActivity extends CloudInternationalSubscriptionManagerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so this title replaces whatever the parent set there.
        setTitle(R.string.cloud_international_my_order);
    }
}
