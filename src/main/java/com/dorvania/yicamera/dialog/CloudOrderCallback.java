/*
 * Reports whether the user confirmed or cancelled an order, passing that order's info.
 */
package com.dorvania.yicamera.dialog;

import com.dorvania.yicamera.bean.CloudOrderInfo;

public interface CloudOrderCallback {

    void onOrderConfirm(CloudOrderInfo orderInfo);

    void onOrderCancel(CloudOrderInfo orderInfo);

}
