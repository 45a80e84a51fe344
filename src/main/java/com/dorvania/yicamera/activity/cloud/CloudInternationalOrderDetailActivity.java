package com.dorvania.yicamera.activity.cloud;

/**
 * The order that the international cloud web page asks to show (chooseOrder): the read-only
 * detail of CloudInternationalSubscriptionDetailActivity, which takes the same extra.
 */
public class CloudInternationalOrderDetailActivity extends CloudInternationalSubscriptionDetailActivity {
}
