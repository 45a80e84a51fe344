/*
 * Asks the platform to accept a log upload for a user, sending a signed GET with the file
 * extension. It inherits signing, region hosts and the alert and bind-key calls through AlertApi,
 * and needs a token and secret set as they do.
 */
package com.dorvania.yicamera.api;

import com.dorvania.yicamera.config.RegionHelper;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.LinkedHashMap;

public class LogUploadApi extends AlertApi {

    public LogUploadApi(String token, String secret) {
        super(token, secret);
    }

    public LogUploadApi() {
    }

    public void uploadLog(String userId, String fileExt, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap();
        map.put("seq", "1");
        map.put("userid", userId);
        map.put("file_ext", fileExt);
        // storage_type is added before signing, so in the China region it is part of the signed
        // string; in other regions it is absent.
        if (RegionHelper.isChina())
            map.put("storage_type", "mifds");
        RequestParams requestParams = new RequestParams(map);
        requestParams.put("hmac", signParams(map, this.token + "&" + this.secret));
        client.get(buildPltUrl("/v3/devices/upload_log"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v3/devices/upload_log", requestParams);
    }
}
