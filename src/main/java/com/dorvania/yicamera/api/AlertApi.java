/*
 * Sends signed GET requests to the regional platform host for a user's alert list, their push
 * alerts, and QR bind keys. Each method fills an insertion-ordered map and signs it with
 * signParams, using the token and secret joined by "&" as the key. It then adds the result as
 * hmac, sends the request on the shared client and logs the endpoint. Responses reach the caller
 * only through the handler passed in, and the two-argument constructor must have set the token and
 * secret.
 */
package com.dorvania.yicamera.api;

import com.dorvania.yicamera.util.TimeUtil;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.LinkedHashMap;

/**
 * 获取报警接口
 */
public class AlertApi extends BaseApiClient {
    public AlertApi(String token, String secret) {
        super(token, secret);
    }

    /**
     * With this constructor, token and secret stay null, so the signing key built below is the
     * text "null&null".
     */
    public AlertApi() {
    }

    public void getPushAlerts(String uid, String userId, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        // signParams joins the pairs in insertion order, so reordering these puts changes the hmac
        // the server has to match.
        LinkedHashMap<String, String> map = new LinkedHashMap();
        map.put("seq", "1");
        map.put("userid", userId);
        map.put("uid", uid);
        RequestParams requestParams = new RequestParams(map);
        // The hmac goes into the request after the map is signed, so it is never part of the
        // signed string.
        requestParams.put("hmac", signParams(map, this.token + "&" + this.secret));
        client.get(buildPltUrl("/v2/alert/get_push"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v2/alert/get_push", requestParams);
    }

    public void listAlerts(String userId, long startTime, long endTime, int pageSize, boolean isBackup, int days, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap();
        map.put("seq", "0");
        map.put("userid", userId);
        // The empty type and sub_type still enter the signed string, as "type=&sub_type=".
        map.put("type", "");
        map.put("sub_type", "");
        map.put("from", String.valueOf(startTime));
        map.put("to", String.valueOf(endTime));
        map.put("limit", String.valueOf(pageSize));
        // String.valueOf sends the flag as "true" or "false".
        map.put("fromDB", String.valueOf(isBackup));
        map.put("expires", String.valueOf(days));
        RequestParams requestParams = new RequestParams(map);
        requestParams.put("hmac", signParams(map, this.token + "&" + this.secret));
        client.get(buildPltUrl("/v2/alert/list"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v2/alert/list", requestParams);
    }

    public void getBindKey(String userId, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap();
        map.put("seq", "1");
        map.put("userid", userId);
        // The timestamp is one of the signed pairs, so each call normally yields a different hmac.
        map.put("timestamp", TimeUtil.getTimestamp() + "");
        RequestParams requestParams = new RequestParams(map);
        requestParams.put("hmac", signParams(map, this.token + "&" + this.secret));
        client.get(buildPltUrl("/v2/qrcode/get_bindkey"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v2/qrcode/get_bindkey", requestParams);
    }

    public void checkBindKey(String bindKey, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap();
        map.put("seq", "1");
        map.put("bindkey", bindKey);
        map.put("timestamp", TimeUtil.getTimestamp() + "");
        RequestParams requestParams = new RequestParams(map);
        requestParams.put("hmac", signParams(map, this.token + "&" + this.secret));
        client.get(buildPltUrl("/v2/qrcode/check_bindkey"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v2/qrcode/check_bindkey", requestParams);
    }
}
