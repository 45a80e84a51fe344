/*
 * Turns camera-app actions (push settings, payments and coupons, cloud recordings, device sharing,
 * groups, contacts and memo motions) into HTTP calls on the client inherited from BaseApiClient.
 * Most methods follow one pipeline: put fields into a LinkedHashMap, usually starting with seq and
 * userid; in some methods, replace it with what removeEmptyValues returns; sign that map with
 * signParams under the key accessToken + "&" + secretKey; copy it into RequestParams; and add the
 * signature as hmac. Reads go out as GET to buildPltUrl(path) with the params and are then logged
 * through logRequest. Writes mostly go as PUT, POST or DELETE to the URL that getSignedUrl builds
 * from the path and params, with no separate body. getAds and getDeviceModels skip signing, and
 * submitAwardResult returns a URL instead of sending; the rest hand their responses only to the
 * handler passed in, and none depends on another having run first.
 */
package com.dorvania.yicamera.api;

import android.text.TextUtils;

import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.gson.ContactInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syvolin.log.AntsLog;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 服务端接口
 */
public class ServerApi extends BaseApiClient{

    // The same pair as BaseApiClient's token and secret, under the names the requests below sign with.
    private final String accessToken;
    private final String secretKey;

    /**
     * Receives the same token and secret as the superclass and keeps local copies of both. Every
     * signing call joins them as accessToken + "&" + secretKey, so a token "t1" with a secret "s1"
     * gives the signing key "t1&s1". Both fields are final, so one ServerApi instance always signs
     * with the pair it was built with; new credentials need a new instance.
     */
    public ServerApi(String accessToken, String secretKey) {
        super(accessToken, secretKey);
        this.accessToken = accessToken;
        this.secretKey = secretKey;
    }

    /**
     * Saves the push properties of one camera (uid) for userId with a PUT. The string flags, rate
     * and time window are passed through as the caller formats them. pushinterval is the only
     * non-string input and becomes decimal text, so 30 is sent as "30" and 0 as "0".
     */
    public void updatePushSettings(String uid, String userId, String pushFlag,
                                        String pushFlagVideo, String pushFlagAudio, String pushRate,
                                        String uploadFlag, String starttime, String endtime,
                                        int pushinterval,
                                        String timePeroids, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userId);
        sortedMap.put("uid", uid);
        sortedMap.put("pushflag", pushFlag);
        sortedMap.put("pushflagvideo", pushFlagVideo);
        sortedMap.put("pushflagaudio", pushFlagAudio);
        sortedMap.put("pushrate", pushRate);
        sortedMap.put("uploadflag", uploadFlag);
        sortedMap.put("starttime", starttime);
        sortedMap.put("endtime", endtime);
        sortedMap.put("pushinterval", String.valueOf(pushinterval));
        sortedMap.put("timeperiods", timePeroids);
        // From here on the method uses the map returned by removeEmptyValues, not the one filled
        // above. That is what makes the hmac cover exactly the fields RequestParams will carry;
        // signing the unfiltered map instead would cover fields that are not sent.
        sortedMap = removeEmptyValues(sortedMap);
        RequestParams requestParams = new RequestParams(sortedMap);
        // Signing comes after filtering and before hmac is added. hmac goes only into
        // requestParams, never into sortedMap, so the signature is not part of its own signed
        // content.
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.put("hmac", content);

        // client.put is given no params, so everything the server receives must be in the URL that
        // getSignedUrl builds from the path and requestParams.
        String url = getSignedUrl("/v5/alert/push_prop", requestParams);
        client.put(url, responseHandler);
    }

    /**
     * Reads product data with a GET. language, currency and productid pass through
     * removeEmptyValues with the other fields before signing, so the query holds only what
     * survives that call.
     */
    public void getPaymentProducts(String userId, String language, String currency, String productid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userId);
        // Both branches put channel "11", so the region check leaves the request unchanged.
        if (RegionHelper.isChina()) {
            params.put("channel", "11");
        } else {
            params.put("channel", "11");
        }
        params.put("language", language);
        params.put("currency", currency);
        params.put("productid", productid);
        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildPltUrl("/v5/orderpayment/products");
        client.get(url, requestParams, responseHandler);
        // Runs after dispatch with the same path and params, hmac included, so the log matches
        // what was queued.
        logRequest("/v5/orderpayment/products", requestParams);
    }

    /**
     * Queries /v5/orderpayment/orders for one device uid, bounded by start_from and end_to, which
     * are sent as the caller formats them.
     */
    public void getPaymentOrders(String userId, String uid, String startFrom, String endTo, boolean newSubscription, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        params.put("start_from", startFrom);
        params.put("end_to", endTo);
        // paymenttype "2" is added only when newSubscription is true; otherwise the key is absent
        // rather than sent with another value.
        if (newSubscription) {
            params.put("paymenttype", "2");
        }

        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildPltUrl("/v5/orderpayment/orders");
        client.get(url, requestParams, responseHandler);
        logRequest("/v5/orderpayment/orders", requestParams);
    }

    /**
     * The smallest payment query: only seq and userid are signed and sent as a GET query.
     */
    public void getActiveSubscription(String userId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userId);

        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildPltUrl("/v5/orderpayment/anyorderwithactivesub");
        client.get(url, requestParams, responseHandler);
        logRequest("/v5/orderpayment/anyorderwithactivesub", requestParams);
    }

    /**
     * Creates an order with a POST whose data exists only in the signed URL. password and
     * couponcode pass through removeEmptyValues like the other fields, so whatever that call drops
     * is neither signed nor sent.
     */
    public void createOrder(String userId, String uid, String productId, String currency, String paymentType, String password, String coupon, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        params.put("productid", productId);
        params.put("currency", currency);
        params.put("paymenttype", paymentType);
        params.put("password", password);
        params.put("couponcode", coupon);

        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/orderpayment/order/generate", requestParams);
        client.post(url, responseHandler);
    }

    /**
     * Despite the get prefix, this issues a PUT to /v5/orderpayment/order. It identifies the order
     * by ordercode together with userid and uid, all carried in the signed URL.
     */
    public void getOrder(String userId, String uid, String ordercode, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        params.put("ordercode", ordercode);

        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/orderpayment/order", requestParams);
        client.put(url, responseHandler);
    }

    /**
     * The paystatus argument is sent under the key payresult, and userid here comes from the
     * lower-case userid parameter. The PUT carries no body beyond the signed URL.
     */
    public void reportPaymentResult(String userid, String ordercode, String paystatus, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("ordercode", ordercode);
        params.put("payresult", paystatus);

        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/orderpayment/apppayresult", requestParams);
        client.put(url, responseHandler);
    }

    /**
     * Uses the same paymenttype rule as getPaymentOrders: "2" only when newSubscription is true.
     * The cancel is a PUT to /order/cancel with ordercode, uid and userid in the signed URL.
     */
    public void cancelOrder(String userId, String uid, String ordercode, boolean newSubscription, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userId);
        params.put("uid", uid);
        params.put("ordercode", ordercode);
        if (newSubscription) {
            params.put("paymenttype", "2");
        }

        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/orderpayment/order/cancel", requestParams);
        client.put(url, responseHandler);
    }

    /**
     * Alipay data is read with a GET whose query carries the order code, product name and
     * description, coupon, sku and totalfee. totalfee is a string passed through unchanged, so its
     * format is whatever the caller supplies.
     */
    public void getAlipayInfo(String userid, String ordercode, String coupon, String skuid, String productname, String productdescription, String totalfee, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("ordercode", ordercode);
        params.put("productname", productname);
        params.put("productdescription", productdescription);
        params.put("couponcode", coupon);
        params.put("skuid", skuid);
        params.put("totalfee", totalfee);

        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = buildPltUrl("/v5/orderpayment/alipayinfo");
        client.get(url, requestParams, responseHandler);
        logRequest("/v5/orderpayment/alipayinfo", requestParams);
    }

    /**
     * Puts the same fields as getAlipayInfo except productdescription. These go out as a POST to a
     * signed URL instead of as a GET query.
     */
    public void getWeixinPrepay(String userid, String ordercode, String coupon, String skuid, String productname, String totalfee, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("ordercode", ordercode);
        params.put("productname", productname);
        params.put("skuid", skuid);
        params.put("couponcode", coupon);
        params.put("totalfee", totalfee);

        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);

        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/orderpayment/weixin/prepay", requestParams);
        // Writes the full signed URL, hmac included, to the debug log before the POST is queued.
        AntsLog.d("url",url);
        client.post(url, responseHandler);
    }

    /**
     * 向服务器申请免费的云存储时间
     */
    public void claimFreeCharge(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        params = removeEmptyValues(params);
        // The filtered map is signed, matching the payment calls above; only seq, userid and uid
        // can reach the server.
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/cloudstoragecharge/freecharge"), requestParams, responseHandler);
        logRequest("/v5/cloudstoragecharge/freecharge", requestParams);
    }

    /**
     * The pincode argument travels under the key password, the same key createOrder and
     * checkCoupon use.
     */
    public void checkCharge(String userid, String uid, String pincode, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        params.put("password", pincode);
        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/cloudstoragecharge/checkcharge"), requestParams, responseHandler);
        logRequest("/v5/cloudstoragecharge/checkcharge", requestParams);
    }

    /**
     * A signed GET carrying only seq and userid, built like getCoupons and getActiveSubscription
     * but against the PayPal trial-period path.
     */
    public void getPaypalTrialPeriod(String userid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/orderpayment/paypal/trialperiod"), requestParams, responseHandler);
        logRequest("/v5/orderpayment/paypal/trialperiod", requestParams);
    }

    /**
     * Per-device form of getActiveSubscription: the path has /uid appended and uid is added to the
     * signed fields.
     */
    public void getSubscriptionsByUid(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/orderpayment/anyorderwithactivesub/uid"), requestParams, responseHandler);
        logRequest("/v5/orderpayment/anyorderwithactivesub/uid", requestParams);
    }

    /**
     * subscriptionid goes through removeEmptyValues with userid before signing, then travels in
     * the GET query.
     */
    public void getPaypalTransactions(String userid, String subscriptionid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("subscriptionid", subscriptionid);
        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/orderpayment/paypal/transactions"), requestParams, responseHandler);
        logRequest("/v5/orderpayment/paypal/transactions", requestParams);
    }

    /**
     * This is a GET on /v5/cloudstoragecharge/coupon. getCouponDetail hits the same path with a
     * PUT, so the HTTP method is what separates listing from detail.
     */
    public void getCoupons(String userid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/cloudstoragecharge/coupon"), requestParams, responseHandler);
        logRequest("/v5/cloudstoragecharge/coupon", requestParams);
    }

    /**
     * The coupon code is sent under the key password, as in getCouponDetail and checkCharge.
     */
    public void checkCoupon(String userid, String couponcode, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("password", couponcode);
        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/cloudstoragecharge/checkcoupon"), requestParams, responseHandler);
        logRequest("/v5/cloudstoragecharge/checkcoupon", requestParams);
    }

    public void getCouponDetail(String userid, String couponcode, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("password", couponcode);
        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        // The PUT passes only the signed URL; the code, userid and hmac are all inside it.
        String url = getSignedUrl("/v5/cloudstoragecharge/coupon", requestParams);
        client.put(url, responseHandler);
    }


    /**
     * 获取智能云服务时段统计信息
     */
    public void getCloudStats(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        // There is no removeEmptyValues call here, unlike in the payment calls, so every field put
        // above reaches signParams as given. The cloud and device calls that follow do the same.
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);

        client.get(buildPltUrl("/v5/cloud/stats"), requestParams, responseHandler);
        logRequest("/v5/cloud/stats", requestParams);
    }

    /**
     * 获取开通智能云服务的设备列表
     */
    public void getCloudDevices(String userid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);

        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);

        client.get(buildPltUrl("/v5/cloud/devices"), requestParams, responseHandler);
        logRequest("/v5/cloud/devices", requestParams);
    }


    /**
     * expire and the two time bounds are longs turned into decimal text by concatenation with "",
     * so a startTime of 1500 becomes "1500". Their unit is whatever the caller uses; nothing here
     * converts them.
     */
    public void getCloudImages(String userid, String uid, long expire, long startTime, long endTime, String pincode, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("expire", expire + "");
        params.put("uid", uid);
        params.put("start_time", startTime + "");
        params.put("end_time", endTime + "");
        // pincode is not filtered, so a null or empty pin still sits in the map that signParams
        // receives.
        params.put("pincode", pincode);

        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);

        client.get(buildPltUrl("/v5/cloud/images"), requestParams, responseHandler);
        logRequest("/v5/cloud/images", requestParams);
    }

    /**
     * Sends the same request as getCloudVideos, to the same /v5/cloud/videos path, with pincode
     * added to the signed fields.
     */
    public void getCloudVideosByPin(String userid, String uid, long startTime, long endTime, String pincode, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        params.put("start_time", startTime + "");
        params.put("end_time", endTime + "");
        params.put("pincode", pincode);

        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);

        client.get(buildPltUrl("/v5/cloud/videos"), requestParams, responseHandler);
        logRequest("/v5/cloud/videos", requestParams);
    }

    /**
     * 获取PLT的录像列表
     */
    public void getCloudVideos(String userid, String uid, long startTime, long endTime, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        params.put("start_time", startTime + "");
        params.put("end_time", endTime + "");

        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);

        client.get(buildPltUrl("/v5/cloud/videos"), requestParams, responseHandler);
        logRequest("/v5/cloud/videos", requestParams);
    }

    /**
     * 获取快速查看列表
     */
    public void getCloudVideoQuickView(String userid, String uid, long startTime, long endTime, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        params.put("start_time", startTime + "");
        params.put("end_time", endTime + "");

        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);

        client.get(buildPltUrl("/v5/cloud/videos/quickview"), requestParams, responseHandler);
        logRequest("/v5/cloud/videos/quickview", requestParams);
    }

    /**
     * 从服务器获取删除列表
     */
    public void getAlertDeleteList(String username, long time, long endTime, int limit, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        // seq is "0" here, where the other calls send "1".
        sortedMap.put("seq", "0");
        sortedMap.put("userid", username);
        // type and sub_type are always empty strings. With no removeEmptyValues call, they stay in
        // both the signed map and the GET query.
        sortedMap.put("type", "");
        sortedMap.put("sub_type", "");
        // from and to are the long arguments time and endTime as decimal text, and limit is the
        // int as text, so 50 becomes "50".
        sortedMap.put("from", String.valueOf(time));
        sortedMap.put("to", String.valueOf(endTime));
        sortedMap.put("limit", String.valueOf(limit));
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.put("hmac", content);

        String url = buildPltUrl("/v5/alert/del_list");
        client.get(url, requestParams, responseHandler);
        logRequest("/v5/alert/del_list", requestParams);
    }

    /**
     * Named get, but this sends a PUT that uploads timezone, language and app_param taken from
     * deviceInfo. deviceInfo and its appParam must be non-null, because fields are read and
     * appParam.toString() is called without checks.
     */
    public void getDeviceInfo(String userId, ServerDeviceInfo deviceInfo, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userId);
        sortedMap.put("uid", deviceInfo.uid);
        sortedMap.put("timezone", deviceInfo.timezone);
        sortedMap.put("language", deviceInfo.language);
        sortedMap.put("app_param", deviceInfo.appParam.toString());
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.put("hmac", content);

        String url = getSignedUrl("/v5/devices/deviceinfo", requestParams);

        client.put(url, responseHandler);
    }

    public void getDeviceInfoList(String userid, List<String> device, AsyncHttpResponseHandler responseHandler) {
        // Fetches several devices in one GET by joining their ids. A null list sends nothing, so
        // the handler is never called. An empty list still sends a request, with uids set to an
        // empty string.
        if (device != null) {

            StringBuilder nameBuilder = new StringBuilder();
            // Commas go only between entries: ["a","b","c"] gives "a,b,c", and a single "a" gives
            // "a" with no trailing comma.
            for (int i = 0; i < device.size(); i++) {
                nameBuilder.append(device.get(i));
                if (i < device.size() - 1) {
                    nameBuilder.append(",");
                }
            }

            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("seq", "1");
            params.put("userid", userid);
            params.put("uids", nameBuilder.toString());

            String hmac = signParams(params, accessToken + "&" + secretKey);
            RequestParams requestParams = new RequestParams(params);
            requestParams.add("hmac", hmac);

            client.get(buildPltUrl("/v5/devices/deviceinfo"), requestParams, responseHandler);
            logRequest("/v5/devices/deviceinfo", requestParams);
        }
    }

    /**
     * 获取设备算法数据
     */
    public void getAlgorithmData(String userid, String uid, String algo_type, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        params.put("algo_type", algo_type);
        // Building RequestParams before signing is harmless here, because afterwards hmac is added
        // only to requestParams and the map itself is never changed.
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/devices/algorithm/data"), requestParams, responseHandler);
        logRequest("/v5/devices/algorithm/data", requestParams);
    }

    /**
     * 设置设备密码
     */
    public void setDevicePassword(String userid, String uid, String password, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        // The password argument is sent under the key pincode, the same key getCloudImages and
        // getCloudVideosByPin use.
        params.put("pincode", password);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/devices/password"), requestParams, responseHandler);
        logRequest("/v5/devices/password", requestParams);
    }

    /**
     * 充值卡列表
     */
    public void getChargeCards(String userid, String signature, AsyncHttpResponseHandler responseHandler) {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        // The signature argument is sent under the key uid.
        params.put("uid", signature);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/cloudstoragecharge/chargecards"), requestParams, responseHandler);
        // Instead of calling logRequest, this has the library rebuild the full GET URL with an
        // encoded query, hmac included, and writes it to the debug log.
        AntsLog.d("url", AsyncHttpClient.getUrlWithQueryString(true, buildPltUrl("/v5/cloudstoragecharge/chargecards"), requestParams));
    }

    //-------------------------------------共享设备相关--------------------------------

    /**
     * 邀请好友
     */
    public void inviteDeviceShare(String userid, String uid, String language, String region, int access_right, String invitee_id, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        // Optional fields are added only when TextUtils.isEmpty is false. Both null and ""
        // therefore leave the key out of the signed map and the request.
        if (!TextUtils.isEmpty(language)) {
            params.put("language", language);
        }

        if (!TextUtils.isEmpty(region)) {
            params.put("region", region);
        }

        // access_right travels as text under the key type, so 1 becomes "1".
        params.put("type", access_right + "");

        if (!TextUtils.isEmpty(invitee_id)) {
            params.put("share_to_id", invitee_id);
        }
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        // The invitation is a POST whose data rides only in the signed URL. cancelInvitation sends
        // a DELETE to this same path.
        String url = getSignedUrl("/v5/deviceshare/invite", requestParams);
        client.post(url, responseHandler);
    }

    /**
     * Only non-empty search keys are sent, so with accountId, mobile and email all empty the
     * request holds just seq and userid. The username argument fills userid.
     */
    public void searchUsers(String username, String accountId, String mobile, String email, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", username);
        if (!TextUtils.isEmpty(accountId)) {
            params.put("accountid", accountId);
        }
        if (!TextUtils.isEmpty(mobile)) {
            params.put("mobile", mobile);
        }
        if (!TextUtils.isEmpty(email)) {
            params.put("email", email);
        }
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/users/search"), requestParams, responseHandler);
        logRequest("/v5/users/search", requestParams);
    }

    public void getSentInvitations(String userid, String device_id, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        // The device_id argument is sent under uid.
        params.put("uid", device_id);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/deviceshare/invitor/invitations"), requestParams, responseHandler);
        logRequest("/v5/deviceshare/invitor/invitations", requestParams);
    }

    public void getReceivedInvitations(String userid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        // history=true is added only when RegionHelper.isChina() is true; elsewhere the key is
        // absent from both the signed map and the query.
        if (RegionHelper.isChina()) {
            params.put("history", "true");
        }
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/deviceshare/invitee/invitations"), requestParams, responseHandler);
        logRequest("/v5/deviceshare/invitee/invitations", requestParams);
    }

    public void cancelInvitation(String userid, String invitation_id, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        // invitation_id goes under invitationid. The DELETE shares its path with the POST in
        // inviteDeviceShare.
        params.put("invitationid", invitation_id);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/deviceshare/invite", requestParams);
        client.delete(url, responseHandler);
    }


    /**
     * 接收邀请
     */
    public void acceptShare(String userid, boolean accept, String shareToken, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("share_token", shareToken);
        // String.valueOf turns accept into "true" or "false"; both values are sent, so declining
        // is an explicit request too.
        params.put("accept", String.valueOf(accept));
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/deviceshare/accept", requestParams);
        client.put(url, responseHandler);
    }

    /**
     * 共享详情
     */
    public void getSharedDetail(String userid, String invitee_id, String device_id, String access_right, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        // invitee_id is sent as inviteeid and device_id as uid, and the access_right string goes
        // in as given. The PUT carries nothing beyond the signed URL.
        params.put("inviteeid", invitee_id);
        params.put("uid", device_id);
        params.put("access_right", access_right);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/deviceshare/shareddetail", requestParams);
        client.put(url, responseHandler);
    }

    /**
     * 共享记录
     */
    public void getShareRecord(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/deviceshare/record", requestParams);
        // The record is requested with a POST to a signed URL rather than a GET, and only seq,
        // userid and uid are in it.
        client.post(url, responseHandler);
    }
    //--------------------------共享功能相关end---------------------------------

    /**
     * 获取好友列表
     */
    public void getShareFriends(String userid, AsyncHttpResponseHandler responseHandler) {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v5/deviceshare/friends"), requestParams, responseHandler);
        logRequest("/v5/deviceshare/friends", requestParams);
    }

    /**
     * 设置好友名称
     */
    public void addShareFriend(String userid, String friend, String name, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        // This is a PUT to the same /v5/deviceshare/friends path that getShareFriends reads with a
        // GET. friendid names the friend and name is the label being set.
        params.put("friendid", friend);
        params.put("name", name);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/deviceshare/friends", requestParams);
        client.put(url, responseHandler);
    }

    /**
     * 获取广告
     */
    public void getAds(String userid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Only userid is put here: no seq, no signParams call and no hmac, so this request is
        // unsigned.
        params.put("userid", userid);
        RequestParams requestParams = new RequestParams(params);
        client.get(buildPltUrl("/v5/app/netrualmobile/ads"), requestParams, responseHandler);
        logRequest("/v5/app/netrualmobile/ads", requestParams);
    }


    /**
     * 获取用户登录信息
     */
    public void searchLoginInfos(String userid, String searchPhrase, long start_time, long end_time, int start, int row_count, AsyncHttpResponseHandler responseHandler) {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("search_phrase", searchPhrase);
        // The long and int arguments go in as decimal text, so start 0 and row_count 20 become "0"
        // and "20"; search_phrase is passed as given.
        params.put("start_time", start_time + "");
        params.put("end_time", end_time + "");
        params.put("start", start + "");
        params.put("row_count", row_count + "");
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        // sort[loginTime]=desc is added after signing, so it is sent in the query but is not
        // covered by the hmac.
        requestParams.add("sort[loginTime]", "desc");
        client.get(buildPltUrl("/v5/users/loginInfos/search"), requestParams, responseHandler);
        logRequest("/v5/users/loginInfos/search", requestParams);
    }

    /**
     * 获取礼包
     */
    public void getGifts(String userid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/giftpack/gifts", requestParams);
        // Reading the gift list is a POST whose only data is the signed URL.
        client.post(url, responseHandler);
    }

    // 获取活动获奖结果
    public void getAwardResult(String userid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userid);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);

        String url = buildPltUrl("/v5/activity/awards/result");

        client.get(url, requestParams, responseHandler);
        // Logs the same path and params after dispatch, hmac included.
        logRequest("/v5/activity/awards/result", requestParams);
    }

    // 生成提交获奖结果的签名url
    public String submitAwardResult(String userId, String actResultId, String deliveryName, String deliveryMobile, String deliveryAddress) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userId);
        sortedMap.put("actResultId", actResultId);
        sortedMap.put("deliveryName", deliveryName);
        sortedMap.put("deliveryMobile", deliveryMobile);
        sortedMap.put("deliveryAddress", deliveryAddress);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);
        // Nothing is sent here. The caller gets back the URL from getSignedUrl and must issue the
        // request itself, including the delivery fields it carries.
        String url = getSignedUrl("/v5/activity/awards/result", requestParams);
        return url;
    }

    public void deleteMemoMotion(String userid, String memoId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("memoIds", memoId);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        // memoId is used twice: it is appended to the path and also sent under memoIds in the
        // signed fields, so both always come from the one argument.
        String url = getSignedUrl("/v5/cloud/memomotion/" + memoId, requestParams);
        client.delete(url, responseHandler);
    }


    /**
     * 修改备忘录状态
     */
    public void updateMemoMotions(String userid, String memoIds, String state, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        // The memoIds argument is sent under the key uid, next to the new state.
        params.put("uid", memoIds);
        params.put("state", state);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/cloud/memomotions", requestParams);

        client.put(url, responseHandler);
    }

    /**
     * 创建备忘录
     */
    public void createMemoMotion(String userid, String uid, String time, String duration, AsyncHttpResponseHandler responseHandler) {

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        // The time argument is sent as end_time, next to duration, and both are strings passed
        // through unchanged.
        params.put("end_time", time);
        params.put("duration", duration);

        RequestParams requestParams = new RequestParams(params);

        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);

        String url = getSignedUrl("/v5/cloud/memomotion", requestParams);
        client.post(url, responseHandler);
    }

    public void getMemoMotions(String userid, String uid, String start_time, String end_time, String states, String start, String limit, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        params.put("start_time", start_time);
        params.put("end_time", end_time);
        params.put("states", states);
        params.put("start", start);
        params.put("limit", limit);

        // Every argument is a string, so start and limit arrive as the caller formats them.
        // removeEmptyValues runs before signing, so the hmac matches the reduced set.
        params = removeEmptyValues(params);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);

        String url = buildPltUrl("/v5/cloud/memomotions");
        client.get(url, requestParams, responseHandler);
        logRequest("/v5/cloud/memomotions", requestParams);

    }

    /**
     * 获取文件上传云服务器url
     */
    public void getPresignedUrl(String userid, String suffix, String timestamp, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("suffix", suffix);
        params.put("timestamp", timestamp);
        params = removeEmptyValues(params);
        RequestParams requestParams = new RequestParams(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        requestParams.add("hmac", hmac);
        String url = buildPltUrl("/v5/cloud/presigned_url");

        client.get(url, requestParams, responseHandler);
        logRequest("/v5/cloud/presigned_url", requestParams);
    }

    // 获取群组列表
    public void getGroups(String userId, boolean isOwner, boolean isMember, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userId);
        // Concatenation with "" turns both booleans into "true" or "false"; both flags are always
        // sent, whatever their values.
        sortedMap.put("isOwner", "" + isOwner);
        sortedMap.put("isMember", "" + isMember);

        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);

        String url = buildPltUrl("/v5/groups");

        client.get(url, requestParams, responseHandler);
        logRequest("/v5/groups", requestParams);
    }

    // 获取群组中的设备
    public void getGroupDevices(String userId, String groupId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        // groupId goes both into the path and into the signed fields, the pattern the other group
        // calls follow.
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);

        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);

        String url = buildPltUrl("/v5/group/" + groupId + "/devices");
        client.get(url, requestParams, responseHandler);

        buildSignedUrl(url, requestParams);

    }

    // 创建群组
    public void createGroup(String userId, String groupName, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userId);
        sortedMap.put("groupName", groupName);

        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);

        String url = buildPltUrl("/v5/group");
        // Unlike most writes here, this POST gives requestParams to the client as the request
        // body, with the plain buildPltUrl address, and is then logged.
        client.post(url, requestParams, responseHandler);
        logRequest("/v5/group", requestParams);

    }

    // 查询群组
    public void getGroup(String userId, String groupId, AsyncHttpResponseHandler responseHandler) {
        // Sends the same GET to /v5/group/{groupId} with the same fields as loadGroupDetail; the
        // two differ only in what runs after dispatch.
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);
        // Signing before RequestParams exists is fine, since neither step changes the map.
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(sortedMap);
        requestParams.add("hmac", content);

        String url = buildPltUrl("/v5/group/" + groupId);
        client.get(url, requestParams, responseHandler);

        logRequest("/v5/group/" + groupId, requestParams);
    }

    // 获取群组详情
    public void loadGroupDetail(String userId, String groupId, AsyncHttpResponseHandler responseHandler) {

        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);

        String url = buildPltUrl("/v5/group/" + groupId);
        client.get(url, requestParams, responseHandler);

        buildSignedUrl(url, requestParams);

    }


    // 修改群组中的设备
    public void updateGroupDevice(String userId, String groupId, String devUid, String devName, int devState, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("devUid", devUid);
        sortedMap.put("userid", userId);
        sortedMap.put("devName", devName);
        // devState becomes text, so 0 is sent as "0". Because the int is never empty text,
        // removeEmptyValues sees it as a normal value.
        sortedMap.put("devState", "" + devState);

        sortedMap = removeEmptyValues(sortedMap);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);

        // The path carries groupId and devUid, which are also signed fields; the PUT passes only
        // this URL.
        String url = getSignedUrl("/v5/group/" + groupId + "/device/" + devUid, requestParams);
        client.put(url, responseHandler);

    }

    // 删除群组中的设备
    public void deleteGroupDevice(String userId, String groupId, String devUid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("devUid", devUid);
        sortedMap.put("userid", userId);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(sortedMap);
        requestParams.add("hmac", content);


        String url = buildPltUrl("/v5/group/" + groupId + "/device/" + devUid);
        // DELETE, as deleteGroup: a GET here is the same request as getGroupDevice / getGroupMember.
        client.delete(AsyncHttpClient.getUrlWithQueryString(true, url, requestParams), responseHandler);

        logRequest("/v5/group/" + groupId + "/device/" + devUid, requestParams);

    }

    // 添加群组中的设备
    public void addGroupDevice(String userId, String groupId, String devUid, String devName, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);
        sortedMap.put("devUid", devUid);
        sortedMap.put("devName", devName);

        sortedMap = removeEmptyValues(sortedMap);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);


        // This is a POST to /device with no devUid in the path, so the device id exists only among
        // the signed fields.
        String url = getSignedUrl("/v5/group/" + groupId + "/device", requestParams);
        client.post(url, responseHandler);

    }


    // 提交认证信息
    public void submitGroupAuth(String userId, String groupId, String orgName, String orgLicenseNo, String className, String classContactName, String classContactPhone, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);
        sortedMap.put("orgName", orgName);
        sortedMap.put("orgLicenseNo", orgLicenseNo);
        sortedMap.put("className", className);
        sortedMap.put("classContactName", classContactName);
        sortedMap.put("classContactPhone", classContactPhone);

        // The fields go through removeEmptyValues before signing, as in addGroupDevice and
        // updateGroupDevice; the other group calls sign every field they put.
        sortedMap = removeEmptyValues(sortedMap);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);


        String url = getSignedUrl("/v5/group/" + groupId + "/auth", requestParams);
        client.put(url, responseHandler);

    }

    // 获取认证信息
    public void getGroupAuth(String userId, String groupId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);


        requestParams.add("hmac", content);

        String url = buildPltUrl("/v5/group/" + groupId + "/auth");

        client.get(url, requestParams, responseHandler);

        // Runs after the GET is queued, with the same url and requestParams.
        buildSignedUrl(url, requestParams);
    }

    // 删除群组成员
    public void deleteGroupMember(String userId, String groupId, String memUserId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("memUserId", memUserId);
        sortedMap.put("userid", userId);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(sortedMap);
        requestParams.add("hmac", content);


        String url = buildPltUrl("/v5/group/" + groupId + "/member/" + memUserId);
        // DELETE, as deleteGroup: a GET here is the same request as getGroupDevice / getGroupMember.
        client.delete(AsyncHttpClient.getUrlWithQueryString(true, url, requestParams), responseHandler);
        logRequest("/v5/group/" + groupId + "/member/" + memUserId, requestParams);
    }

    // 添加群组成员
    public void addGroupMember(String userId, String groupId, String myUserId, String memNickName, String memMemo, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);
        // The myUserId argument is sent under the key memUserId.
        sortedMap.put("memUserId", myUserId);
        sortedMap.put("memNickName", memNickName);
        sortedMap.put("memMemo", memMemo);

        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);


        String url = buildPltUrl("/v5/group/" + groupId + "/member");
        // This POST carries requestParams as the body, at the plain member URL built without
        // signing.
        client.post(url, requestParams, responseHandler);
        logRequest("/v5/group/" + groupId + "/member", requestParams);
    }

    // 更新群组成员
    public void updateGroupMember(String userId, String groupId, String memUserId, String groupNickName, String memType, String memState, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("memUserId", memUserId);
        sortedMap.put("userid", userId);
        // groupNickName is sent under memNickName, and memType and memState are strings passed
        // through as given.
        sortedMap.put("memNickName", groupNickName);
        sortedMap.put("memType", memType);
        sortedMap.put("memState", memState);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);


        String url = getSignedUrl("/v5/group/" + groupId + "/member/" + memUserId, requestParams);
        // requestParams is passed both to getSignedUrl and as the PUT body, unlike the PUTs above
        // that pass only the URL.
        client.put(url, requestParams, responseHandler);
        logRequest("/v5/group/" + groupId + "/member/" + memUserId, requestParams);
    }

    public void transferGroupOwner(String userId, String groupId, String fromUserId, String toUserId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        // No userid field is put here. The signed fields are seq, groupId, fromUserId and
        // toUserId, and the two user ids also form the path /owner-transfer/{from}/to/{to}.
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("fromUserId", fromUserId);
        sortedMap.put("toUserId", toUserId);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);

        String url = getSignedUrl("/v5/group/" + groupId + "/owner-transfer/" + fromUserId + "/to/" + toUserId, requestParams);
        // As in updateGroupMember, requestParams goes into the signed URL and also into the PUT
        // body.
        client.put(url, requestParams, responseHandler);
        logRequest("/v5/group/" + groupId + "/owner-transfer/" + fromUserId + "/to/" + toUserId, requestParams);
    }

    // 获取群组成员列表
    public void getGroupMembers(String userId, String groupId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);
        // The member list path embeds groupId, and groupId is signed as a field as well.
        String url = buildPltUrl("/v5/group/" + groupId + "/members");

        client.get(url, requestParams, responseHandler);
        logRequest("/v5/group/" + groupId + "/members", requestParams);
    }

    // 获取群组成员
    public void getGroupMember(String userId, String groupId, String memUserId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("memUserId", memUserId);
        sortedMap.put("userid", userId);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);
        // The member id appears both in the path and as memUserId in the signed fields.
        String url = buildPltUrl("/v5/group/" + groupId + "/member/" + memUserId);

        client.get(url, requestParams, responseHandler);
        logRequest("/v5/group/" + groupId + "/member/" + memUserId, requestParams);
    }

    // 更新群组
    public void updateGroup(String userId, String groupId, String groupName, String groupNotification, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);
        sortedMap.put("groupName", groupName);
        sortedMap.put("groupNotification", groupNotification);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);

        // As in updateGroupMember, requestParams goes into the signed URL and also into the PUT
        // body. groupName and groupNotification are not filtered.
        String url = getSignedUrl("/v5/group/" + groupId, requestParams);
        client.put(url, requestParams, responseHandler);
        logRequest("/v5/group/" + groupId, requestParams);
    }

    // 获取单个设备
    public void getGroupDevice(String userId, String groupId, String devUid, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("devUid", devUid);
        sortedMap.put("userid", userId);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(sortedMap);
        requestParams.add("hmac", content);


        // This uses the same path and fields as deleteGroupDevice; only the HTTP method differs.
        String url = buildPltUrl("/v5/group/" + groupId + "/device/" + devUid);
        client.get(url, requestParams, responseHandler);
        logRequest("/v5/group/" + groupId + "/device/" + devUid, requestParams);
    }

    // 联系人列表
    public void getContacts(String userId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userId);

        // Signing comes before RequestParams is built; neither step changes the map.
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(sortedMap);
        requestParams.add("hmac", content);
        String url = buildPltUrl("/v5/users/contacts");
        client.get(url, requestParams, responseHandler);
        logRequest("/v5/users/contacts", requestParams);
    }

    //联系人添加
    public void addContact(String userId, ContactInfo contactInfo, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userId);
        sortedMap.put("name", contactInfo.name);
        sortedMap.put("information", contactInfo.information);
        // contactInfo must be non-null since its fields are read directly. order goes through
        // String.valueOf, so 3 becomes "3".
        sortedMap.put("order", String.valueOf(contactInfo.order));

        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(sortedMap);
        requestParams.add("hmac", content);
        String url = buildPltUrl("/v5/users/contact");
        client.post(url, requestParams, responseHandler);
        logRequest("/v5/users/contact", requestParams);
    }

    //联系人更新
    public void updateContact(String userId, ContactInfo contactInfo, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userId);
        // contactInfo.id identifies the contact to change. The PUT passes only the signed URL,
        // with name, information and order inside it.
        sortedMap.put("id", contactInfo.id);
        sortedMap.put("name", contactInfo.name);
        sortedMap.put("information", contactInfo.information);
        sortedMap.put("order", String.valueOf(contactInfo.order));

        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(sortedMap);
        requestParams.add("hmac", content);
        String url = getSignedUrl("/v5/users/contact", requestParams);
        client.put(url, responseHandler);
    }

    //联系人删除
    public void deleteContact(String userId, ContactInfo contactInfo, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<>();
        sortedMap.put("seq", "1");
        sortedMap.put("userid", userId);
        // This is a GET on /v5/users/contact carrying the contact id; addContact and updateContact
        // use POST and PUT on the same path.
        sortedMap.put("id", contactInfo.id);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(sortedMap);
        requestParams.add("hmac", content);
        String url = buildPltUrl("/v5/users/contact");
        client.get(url, requestParams, responseHandler);
        logRequest("/v5/users/contact", requestParams);
    }

    /**
     * 获取设备型号信息
     */
    public void getDeviceModels(AsyncHttpResponseHandler responseHandler) {
        String url = buildPltUrl("/v5/devices/model_infos");
        // The cast picks the client.get overload that takes RequestParams. null adds no query, and
        // nothing is signed.
        client.get(url, (RequestParams) null, responseHandler);
    }

    // 删除群组
    public void deleteGroup(String userId, String groupId, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> sortedMap = new LinkedHashMap<String, String>();
        sortedMap.put("seq", "1");
        sortedMap.put("groupId", groupId);
        sortedMap.put("userid", userId);
        RequestParams requestParams = new RequestParams(sortedMap);
        String content = signParams(sortedMap, accessToken + "&" + secretKey);
        requestParams.add("hmac", content);
        // This is a DELETE on the same /v5/group/{groupId} path that updateGroup uses for a PUT
        // and getGroup for a GET.
        String url = getSignedUrl("/v5/group/" + groupId, requestParams);
        client.delete(url, responseHandler);
    }

    /**
     * 设置云存储开关。An empty mode switch is left out, so only the cloud switch changes.
     */
    public void setCloudSwitch(String userid, String uid, String cloudSwitch, String modeSwitch, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("uid", uid);
        params.put("cloud_switch", cloudSwitch);
        params.put("mode_switch", modeSwitch);
        // Filtering runs before signParams, so the signature covers the reduced set that actually
        // goes into the signed URL.
        params = removeEmptyValues(params);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/cloud/switch", requestParams);
        client.put(url, responseHandler);
    }

    /**
     * 修改订阅订单绑定的设备。uids is the whole new comma-separated device list of the order.
     */
    public void updateOrderDevices(String userid, String orderId, String uids, AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("seq", "1");
        params.put("userid", userid);
        params.put("orderid", orderId);
        // uids is signed and sent unfiltered, in whatever comma-separated form the caller builds.
        params.put("uids", uids);
        String hmac = signParams(params, accessToken + "&" + secretKey);
        RequestParams requestParams = new RequestParams(params);
        requestParams.add("hmac", hmac);
        String url = getSignedUrl("/v5/orderpayment/order/devices", requestParams);
        client.put(url, responseHandler);
    }

}
