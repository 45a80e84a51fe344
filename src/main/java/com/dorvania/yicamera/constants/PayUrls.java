/*
 * Returns the regional URLs of two payment pages, each passed through BaseApiClient.host so that
 * yicamera.server can replace their scheme and host. The query each URL ends with is kept as
 * written, including the empty lang parameter.
 */
package com.dorvania.yicamera.constants;

import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.config.RegionHelper;

public class PayUrls {
    public static String getPaypalUrl() {
        // There is no China branch: China, like any region other than USA, EU or Israel, gets the
        // last host.
        if (RegionHelper.isUsa()) {
            return BaseApiClient.host("https://plt-api-us.camcloud.example/page/paypal/index.jsp?lang=");
        } else if (RegionHelper.isEu() || RegionHelper.isIsrael()) {
            return BaseApiClient.host("https://plt-api-de.camcloud.example/page/paypal/index.jsp?lang=");
        } else {
            return BaseApiClient.host("https://plt-api-sg.camcloud.example/page/paypal/index.jsp?lang=");
        }
    }

    public static String getDhpayUrl() {
        if (RegionHelper.isUsa()) {
            return BaseApiClient.host("https://plt-api-us.camcloud.example/page/dhpay/index.jsp?flag=1");
        } else if (RegionHelper.isEu() || RegionHelper.isIsrael()) {
            return BaseApiClient.host("https://plt-api-de.camcloud.example/page/dhpay/index.jsp?flag=1");
        } else {
            return BaseApiClient.host("https://plt-api-sg.camcloud.example/page/dhpay/index.jsp?flag=1");
        }
    }
}
