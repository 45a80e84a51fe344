/*
 * Subclasses JPushMessageReceiver and overrides nothing, so it adds no behaviour of its own.
 */
package com.dorvania.yicamera.activity;

import cn.jpush.android.service.JPushMessageReceiver;

public class mxReceiver extends JPushMessageReceiver {
}
