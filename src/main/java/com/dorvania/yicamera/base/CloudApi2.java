/*
 * Wraps the cloud-storage endpoints of ServerApi and turns each JSON reply into the type a screen
 * needs: coupons, products, orders, payments, service codes, free cards, cloud switches and cloud
 * media. Each call builds a fresh ServerApi from the current user's token and passes it a handler
 * made by handler(callback, parser). The reply comes back asynchronously to the ResultCallback,
 * and the parser runs only on code 20000. Beyond the requests, it holds region-based currency,
 * device names taken from DevicesManager, formatted service texts and the launch of the purchase
 * screens. The only shared mutable state is the public wxPayOrderCode.
 */
package com.dorvania.yicamera.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.cloud.CloudDeviceChooseActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalChooseProductActivity;
import com.dorvania.yicamera.activity.cloud.CloudServiceChooseActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.ServerApi;
import com.dorvania.yicamera.bean.CachedImage;
import com.dorvania.yicamera.bean.CloudFreeInfo;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.CloudStorageInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.FileInfo;
import com.dorvania.yicamera.bean.RecordInfo;
import com.dorvania.yicamera.bean.SortableItem;
import com.dorvania.yicamera.bean.UserCouponInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.google.gson.Gson;
import com.syvolin.log.AntsLog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云存储服务接口：订单、优惠券、支付、云开关和服务码。
 * Every request goes through ServerApi, signed with the current user's token and secret, and is
 * answered through a ResultCallback: success is server code 20000, anything else reports false
 * with the server code (or the HTTP status for a non-JSON reply) and null data.
 */
public class CloudApi2 {

    /**
     * Order code of the WeChat payment in flight; the WeChat result arrives outside the payment
     * screen and is matched to this order.
     */
    public static String wxPayOrderCode;

    /**
     * The result of one request. Implementors override onResult or, under its other name,
     * onResponse.
     */
    public static abstract class ResultCallback<T> {
        /**
         * The handler always calls onResult. A subclass that overrides onResult alone never
         * reaches onResponse, and overriding onResponse works only while onResult keeps this
         * default.
         */
        public void onResult(boolean success, int code, T data) {
            onResponse(success, code, data);
        }

        /**
         * The default is empty, so a callback that overrides neither method silently drops the
         * result.
         */
        public void onResponse(boolean success, int code, T data) {
        }
    }

    /**
     * A ResultCallback whose data is not read.
     */
    public static abstract class ApiCallback extends ResultCallback<Object> {
    }

    private interface Parser<T> {
        /**
         * Runs only after the code check has passed. Any exception it throws, such as a
         * JSONException or a Gson error, becomes a failure with code -10002.
         */
        T parse(JSONObject response) throws Exception;
    }

    /**
     * One Gson instance serves all parsing; it holds no per-call state.
     */
    private static final Gson gson = new Gson();

    private static UserInfo user() {
        // Read on every call, so each request uses whoever is logged in at that moment.
        return UserManager.getInstance().getUser();
    }

    private static ServerApi api() {
        // A new ServerApi is built per request, so a token renewed after login is picked up
        // without keeping any client around.
        return new ServerApi(user().getToken(), user().getTokenSecret());
    }

    private static <T> ApiResponseHandler handler(final ResultCallback<T> callback, final Parser<T> parser) {
        return new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("CloudApi2", "response: " + response);
                // A missing code reads as -1, which fails the check like any server error code.
                int code = response.optInt("code", -1);
                if (code != 20000) {
                    // Data is null on every failure, so callbacks must check success before using
                    // it.
                    callback.onResult(false, code, null);
                    return;
                }
                T data;
                try {
                    // A null parser is used by calls whose reply data is not read; success is then
                    // reported with null data.
                    data = parser == null ? null : parser.parse(response);
                } catch (Exception e) {
                    AntsLog.d("CloudApi2", "parse failed: " + e);
                    // A parse failure reports -10002 instead of the server's 20000, so a callback
                    // can tell it apart from server error codes.
                    callback.onResult(false, -10002, null);
                    return;
                }
                callback.onResult(true, code, data);
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                // A reply that is not JSON is always a failure carrying the HTTP status as its
                // code. For example, a 200 reply whose body is not JSON reports false with code
                // 200.
                callback.onResult(false, statusCode, null);
            }
        };
    }

    private static JSONObject data(JSONObject response) {
        // A missing or non-object data becomes an empty object, so later opt reads return their
        // defaults (0, false, "") instead of throwing.
        JSONObject data = response.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    private static <T> List<T> parseList(JSONArray array, Class<T> type) {
        List<T> list = new ArrayList<>();
        // A null array gives an empty list. Each element is converted through its JSON text. If an
        // element is not an object, optJSONObject returns null and toString throws, which the
        // handler reports as -10002.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(gson.fromJson(array.optJSONObject(i).toString(), type));
        }
        return list;
    }

    private static Map<String, Object> toMap(JSONObject object) {
        // Values stay as the org.json types (JSONObject, JSONArray, Number, String) and nested
        // objects are not converted. The map is a HashMap, so the key order of the reply is lost.
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, object.opt(key));
        }
        return map;
    }

    // ---------------------------------------------------------------- coupons

    public static void getUserCoupons(ResultCallback<List<UserCouponInfo>> callback) {
        // Requests the coupons under the logged-in user's name; each element of the reply's data
        // array becomes one UserCouponInfo.
        api().getCoupons(user().getUserName(), handler(callback,
                response -> parseList(response.optJSONArray("data"), UserCouponInfo.class)));
    }

    public static void queryUserCoupons(ResultCallback<List<UserCouponInfo>> callback) {
        getUserCoupons(callback);
    }

    public static void queryCoupon(String couponCode, ResultCallback<UserCouponInfo> callback) {
        // The reply's data object becomes one UserCouponInfo; if data is absent, the coupon is
        // built from an empty object.
        api().checkCoupon(user().getUserName(), couponCode, handler(callback,
                response -> gson.fromJson(data(response).toString(), UserCouponInfo.class)));
    }

    public static void activateCoupon(String couponCode, ResultCallback<Boolean> callback) {
        // Calls getCouponDetail and reports true on code 20000 without reading the reply body.
        api().getCouponDetail(user().getUserName(), couponCode, handler(callback, response -> true));
    }

    // ---------------------------------------------------------------- products and orders

    /**
     * Products grouped by upload type (24/7 first), then by record days, each group ordered by
     * service time.
     */
    public static void getProductList(String productId, String currency, String language,
                                      ResultCallback<List<List<List<CloudStorageInfo>>>> callback) {
        api().getPaymentProducts(user().getUserName(), language, currency, productId, handler(callback, response -> {
            // A LinkedHashMap with true put first fixes the order, so 24/7 products come before
            // the others whatever order the server sends.
            Map<Boolean, List<CloudStorageInfo>> byUploadType = new LinkedHashMap<>();
            byUploadType.put(true, new ArrayList<>());
            byUploadType.put(false, new ArrayList<>());
            for (CloudStorageInfo info : parseList(response.optJSONArray("data"), CloudStorageInfo.class)) {
                // Both keys were put beforehand, so get finds a list for either upload type.
                byUploadType.get(info.isSupportAllDay).add(info);
            }
            List<List<List<CloudStorageInfo>>> result = new ArrayList<>();
            for (List<CloudStorageInfo> infos : byUploadType.values()) {
                // An empty upload type is dropped. If every product shares one type, for example
                // motion only, the result has a single outer entry and index 0 is then not the
                // 24/7 group.
                if (!infos.isEmpty()) {
                    result.add(groupBySubtype(infos));
                }
            }
            return result;
        }));
    }

    public static void queryCloudStorageInfo(String productId, String currency, String language,
                                             ResultCallback<List<List<List<CloudStorageInfo>>>> callback) {
        getProductList(productId, currency, language, callback);
    }

    /**
     * Products grouped by record days, each group ordered by service time.
     */
    public static void queryProductList(String productId, String currency, String language,
                                        ResultCallback<List<List<CloudStorageInfo>>> callback) {
        api().getPaymentProducts(user().getUserName(), language, currency, productId, handler(callback,
                response -> groupBySubtype(parseList(response.optJSONArray("data"), CloudStorageInfo.class))));
    }

    private static List<List<CloudStorageInfo>> groupBySubtype(List<CloudStorageInfo> infos) {
        // A LinkedHashMap keeps the subtypes in the order they first appear. For example, subtypes
        // 7, 30, 7 give the group 7 with two items, then the group 30 with one.
        Map<Integer, List<CloudStorageInfo>> groups = new LinkedHashMap<>();
        for (CloudStorageInfo info : infos) {
            if (!groups.containsKey(info.productSubtype)) {
                groups.put(info.productSubtype, new ArrayList<>());
            }
            groups.get(info.productSubtype).add(info);
        }
        List<List<CloudStorageInfo>> result = new ArrayList<>();
        for (List<CloudStorageInfo> group : groups.values()) {
            // Each group is sorted in place by CloudStorageInfo's natural order; the groups
            // themselves keep their order of first appearance.
            Collections.sort(group);
            result.add(group);
        }
        return result;
    }

    public static void getOrders(String uid, boolean newSubscription, ResultCallback<List<CloudOrderInfo>> callback) {
        // newSubscription is passed through to the server as given, and the reply's data array
        // maps to CloudOrderInfo.
        api().getPaymentOrders(user().getUserName(), uid, "", "", newSubscription, handler(callback,
                response -> parseList(response.optJSONArray("data"), CloudOrderInfo.class)));
    }

    public static void queryOrders(String uid, boolean newSubscription, ResultCallback<List<CloudOrderInfo>> callback) {
        getOrders(uid, newSubscription, callback);
    }

    public static void queryCloudOrderInfos(String uid, boolean newSubscription, ResultCallback<List<CloudOrderInfo>> callback) {
        getOrders(uid, newSubscription, callback);
    }

    public static CloudOrderInfo parseOrderInfo(JSONObject jsonObject) {
        // Null in gives null out; otherwise the object goes through its JSON text into Gson.
        return jsonObject == null ? null : gson.fromJson(jsonObject.toString(), CloudOrderInfo.class);
    }

    /**
     * Creates an order; the data of the reply (orderCode, totalfee, ...) comes back as a map. A
     * service code is redeemed the same way, with payment type "9" and the code as password.
     */
    public static void createCloudOrder(String uid, String productId, String currency, String paymentType,
                                        String password, String couponCode, ResultCallback<Map<String, Object>> callback) {
        // The reply's data object becomes a map. With no data the map is empty rather than null,
        // so a caller reading orderCode gets null.
        api().createOrder(user().getUserName(), uid, productId, currency, paymentType, password, couponCode,
                handler(callback, response -> toMap(data(response))));
    }

    public static void submitServiceCode(String uid, String productId, String currency, String paymentType,
                                         String password, String couponCode, ResultCallback<Map<String, Object>> callback) {
        createCloudOrder(uid, productId, currency, paymentType, password, couponCode, callback);
    }

    /**
     * Activates a free charge card for the device: an order of payment type "0" signed by the
     * given user.
     */
    public static void activateService(String uid, String productId, String userId, String paymentType,
                                       String password, String couponCode, ResultCallback<Map<String, Object>> callback) {
        // The first argument is the given userId instead of the logged-in name, and the currency
        // is empty. The ServerApi is still built from the current user's token and secret.
        api().createOrder(userId, uid, productId, "", paymentType, password, couponCode,
                handler(callback, response -> toMap(data(response))));
    }

    public static void cancelOrder(String uid, String orderCode, boolean newSubscription, ResultCallback callback) {
        // There is no parser, so only success and the code reach the callback.
        api().cancelOrder(user().getUserName(), uid, orderCode, newSubscription, handler((ResultCallback<Object>) callback, null));
    }

    public static void updateOrderDevices(String uids, String orderId, ResultCallback<Void> callback) {
        // There is no parser, so success is reported with null data.
        api().updateOrderDevices(user().getUserName(), orderId, uids, handler(callback, null));
    }

    /**
     * Reports the payment result of an order (2 paid, 1 waiting, -1 failed); the answer is only
     * logged.
     */
    public static void updateOrderStatus(String orderCode, int status) {
        // Sends the status as its decimal string, and the request takes no caller callback. The
        // result code is only logged, so a failed report is not retried here.
        api().reportPaymentResult(user().getUserName(), orderCode, String.valueOf(status), handler(new ResultCallback<Void>() {
            @Override
            public void onResult(boolean success, int code, Void data) {
                AntsLog.d("CloudApi2", "updateOrderStatus " + orderCode + " " + status + " -> " + code);
            }
        }, null));
    }

    /**
     * Gives the names of the devices among uids (comma separated) that already have an active
     * subscription, or "" when none has.
     */
    public static void checkDevicesActivated(String uids, ResultCallback<String> callback) {
        api().getSubscriptionsByUid(user().getUserName(), uids, handler(callback, response -> {
            JSONArray array = response.optJSONArray("data");
            StringBuilder names = new StringBuilder();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Each element may be an object with uid and model, or a bare uid string. For a
                // bare string the model is empty.
                String uid = item == null ? array.optString(i) : item.optString("uid");
                if (names.length() > 0) names.append(",");
                // A null context makes getDeviceNickname fall back to the raw model for devices
                // not bound here. The names are joined by commas with no spaces, so three devices
                // give two commas.
                names.append(getDeviceNickname(null, uid, item == null ? "" : item.optString("model")));
            }
            return names.toString();
        }));
    }

    public static void activateDevice(String uid, ResultCallback<String> callback) {
        checkDevicesActivated(uid, callback);
    }

    public static void hasCloudService(ResultCallback<Boolean> callback) {
        // optBoolean gives false when data or active is absent.
        api().getActiveSubscription(user().getUserName(), handler(callback, response -> data(response).optBoolean("active")));
    }

    public static void checkFreeTrail(String uid, ResultCallback<Boolean> callback) {
        // Any trial period above 0 gives true; an absent or zero period gives false.
        api().getPaypalTrialPeriod(user().getUserName(), handler(callback, response -> data(response).optInt("trialPeriod") > 0));
    }

    public static void checkFreeUse(String uid, ResultCallback<Boolean> callback) {
        checkFreeTrail(uid, callback);
    }

    // ---------------------------------------------------------------- payment

    /**
     * Gives the signed Alipay order string of the order.
     */
    public static void requestAlipayOrder(String orderCode, String couponCode, String skuId, String productName,
                                          String productDescription, int totalFee, ResultCallback<String> callback) {
        // totalFee is sent as its decimal string. A missing orderInfo gives "" while success is
        // still true.
        api().getAlipayInfo(user().getUserName(), orderCode, couponCode, skuId, productName, productDescription,
                String.valueOf(totalFee), handler(callback, response -> data(response).optString("orderInfo")));
    }

    public static void requestWxPayOrder(String orderCode, String couponCode, String skuId, String productName,
                                         int totalFee, ResultCallback<PayReq> callback) {
        api().getWeixinPrepay(user().getUserName(), orderCode, couponCode, skuId, productName, String.valueOf(totalFee),
                handler(callback, response -> {
                    JSONObject data = data(response);
                    // Each PayReq field is copied from the lowercase key the server uses; a
                    // missing key leaves that field "" rather than null.
                    PayReq req = new PayReq();
                    req.appId = data.optString("appid");
                    req.partnerId = data.optString("partnerid");
                    req.prepayId = data.optString("prepayid");
                    req.nonceStr = data.optString("noncestr");
                    req.timeStamp = data.optString("timestamp");
                    req.packageValue = data.optString("package");
                    req.sign = data.optString("sign");
                    return req;
                }));
    }

    public static boolean isWeixinInstalled(Context context) {
        return WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID").isWXAppInstalled();
    }

    // ---------------------------------------------------------------- service codes and free cards

    /**
     * A service code as a RecordInfo: channel is its record days, type its service months,
     * locked whether it records 24/7, size its expiry time, status 1 when used.
     */
    public static void checkServiceCode(String uid, String serviceCode, ResultCallback<RecordInfo> callback) {
        api().checkCharge(user().getUserName(), uid, serviceCode, handler(callback, response -> {
            JSONObject data = data(response);
            RecordInfo info = new RecordInfo();
            info.channel = data.optInt("productSubtype");
            info.type = data.optInt("serviceTime");
            info.locked = data.optBoolean("isSupportAllDay");
            // expireTime is stored as read, with no conversion from seconds, unlike the cloud
            // stats below, which multiply start and end by 1000.
            info.size = data.optLong("expireTime");
            info.status = data.optInt("status");
            info.startTime = data.optLong("startTime");
            info.endTime = data.optLong("endTime");
            return info;
        }));
    }

    public static void verifyServiceCode(String uid, String serviceCode, ResultCallback<RecordInfo> callback) {
        checkServiceCode(uid, serviceCode, callback);
    }

    public static void getCloudFreeInfo(final String uid, ResultCallback<List<CloudFreeInfo>> callback) {
        // uid is both sent with the request and used to filter the cards in
        // parseCloudFreeInfoList.
        api().getChargeCards(user().getUserName(), uid, handler(callback, response -> parseCloudFreeInfoList(response, uid)));
    }

    /**
     * The free charge cards in the reply's data, limited to the device uid unless uid is empty.
     */
    public static List<CloudFreeInfo> parseCloudFreeInfoList(JSONObject response, String uid) {
        List<CloudFreeInfo> result = new ArrayList<>();
        // A null response or a missing data array gives an empty list.
        for (CloudFreeInfo info : parseList(response == null ? null : response.optJSONArray("data"), CloudFreeInfo.class)) {
            // A null or empty uid keeps every card; otherwise only cards whose serviceId equals
            // uid are kept.
            if (TextUtils.isEmpty(uid) || uid.equals(info.serviceId)) {
                result.add(info);
            }
        }
        // Sorted by CloudFreeInfo's natural order after filtering, so the filter does not change
        // the relative order.
        Collections.sort(result);
        return result;
    }

    // ---------------------------------------------------------------- cloud state and switches

    /**
     * The cloud state of one device as a FileInfo: size and time are the service start and end
     * (ms), type the days kept after expiry, endTime/startTime the recorded and uploaded minutes,
     * selected and cloudEnabled the cloud switch, modeEnabled the mode switch, shared whether the
     * mode is offered, hidden whether the subscription was cancelled and width the product id.
     */
    public static void getCloudOrderInfo(final String uid, ResultCallback<FileInfo> callback) {
        api().getCloudStats(user().getUserName(), uid, handler(callback, response -> {
            FileInfo info = new FileInfo();
            // Reads the top-level devices array, not data. If no entry matches uid, an empty
            // FileInfo comes back with success true.
            JSONArray devices = response.optJSONArray("devices");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                // A later matching entry overwrites an earlier one, so the last match wins.
                if (device != null && uid.equals(device.optString("uid"))) {
                    info.name = uid;
                    // start and end arrive in seconds and are turned into milliseconds, for
                    // example 90 becomes 90000, so they compare with System.currentTimeMillis.
                    info.size = device.optLong("start") * 1000L;
                    info.time = device.optLong("end") * 1000L;
                    info.type = device.optInt("subType");
                    info.endTime = device.optLong("recordMinutes");
                    info.startTime = device.optLong("uploadMinutes");
                    info.cloudEnabled = device.optBoolean("cloudSwitch");
                    info.selected = info.cloudEnabled;
                    info.modeEnabled = device.optBoolean("modeSwitch");
                    info.shared = device.optBoolean("modeAvailable");
                    info.nextPaymentTime = device.optLong("nextPaymentTime");
                    info.status = device.optInt("status");
                    info.hidden = device.optBoolean("cancelled");
                    info.width = device.optInt("productId");
                }
            }
            return info;
        }));
    }

    public static void fetchCloudStatus(String uid, ResultCallback<FileInfo> callback) {
        getCloudOrderInfo(uid, callback);
    }

    public static void queryServiceEndTime(String uid, ResultCallback<FileInfo> callback) {
        getCloudOrderInfo(uid, callback);
    }

    public static void setCloudSwitch(String uid, boolean cloudOn, boolean modeOn, ResultCallback<Void> callback) {
        // Both switches are sent as "1" or "0".
        api().setCloudSwitch(user().getUserName(), uid, cloudOn ? "1" : "0", modeOn ? "1" : "0", handler(callback, null));
    }

    /**
     * Turns the cloud upload of the device on or off and leaves its mode as it is.
     */
    public static void setCloudStorageSwitch(String uid, boolean on, ResultCallback<Void> callback) {
        // Sends an empty mode value, where setCloudSwitch always sends "1" or "0".
        api().setCloudSwitch(user().getUserName(), uid, on ? "1" : "0", "", handler(callback, null));
    }

    public static void updateBackupSwitch(String uid, boolean on, ResultCallback<Void> callback) {
        setCloudStorageSwitch(uid, on, callback);
    }

    public static void updateCloudBackup(String uid, boolean on, ResultCallback<Void> callback) {
        setCloudStorageSwitch(uid, on, callback);
    }

    /**
     * 0 without a service, 2 while it runs, 1 once it ended.
     */
    public static int getCloudState(long startTime, long endTime) {
        // A zero start or end means no service. For example, a start of 5000 with an end of 0
        // gives 0.
        if (startTime == 0 || endTime == 0) {
            return 0;
        }
        // endTime is compared in milliseconds with the current time; an end equal to now still
        // counts as running.
        return endTime >= System.currentTimeMillis() ? 2 : 1;
    }

    /**
     * The devices with a cloud service; each item's sortOrder is its getCloudState. A failed call
     * gives an empty list.
     */
    public static void fetchCloudDeviceList(final ResultCallback<List<SortableItem>> callback) {
        // The caller's callback is wrapped so that a failure, which the handler reports with null
        // data, reaches it as an empty list. The success flag still tells a failure from a real
        // empty result.
        api().getCloudDevices(user().getUserName(), handler(new ResultCallback<List<SortableItem>>() {
            @Override
            public void onResult(boolean success, int code, List<SortableItem> data) {
                callback.onResult(success, code, data == null ? new ArrayList<SortableItem>() : data);
            }
        }, response -> {
            List<SortableItem> items = new ArrayList<>();
            JSONArray devices = response.optJSONArray("data");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject device = devices.optJSONObject(i);
                SortableItem item = new SortableItem();
                item.id = device.optString("uid");
                item.description = device.optString("model");
                // Seconds are turned into milliseconds before getCloudState, so sortOrder is 0, 1
                // or 2.
                item.sortOrder = getCloudState(device.optLong("start") * 1000L, device.optLong("end") * 1000L);
                // Looked up in the local device list; a device not bound here gets an empty title
                // and snapshot path.
                DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(item.id);
                item.title = deviceInfo == null ? "" : deviceInfo.nickName;
                item.url = deviceInfo == null ? "" : deviceInfo.getSnapshotPath();
                items.add(item);
            }
            return items;
        }));
    }

    /**
     * The user's own devices to choose for a subscription (all devices when ownOnly is false):
     * id is the uid, locked whether the device can have cloud storage.
     */
    public static List<SortableItem> getChooseDevices(boolean ownOnly) {
        List<SortableItem> items = new ArrayList<>();
        for (DeviceInfo device : DevicesManager.getInstance().getDevices()) {
            // With ownOnly true, only devices whose shareType is 0 are listed; with ownOnly false
            // every device is listed.
            if (ownOnly && device.shareType != 0) {
                continue;
            }
            SortableItem item = new SortableItem();
            item.id = device.uid;
            item.title = device.nickName;
            item.description = device.model;
            item.url = device.getSnapshotPath();
            // locked takes hasCloud as it is, and every item is marked deletable.
            item.locked = device.hasCloud;
            item.deletable = true;
            items.add(item);
        }
        return items;
    }

    // ---------------------------------------------------------------- cloud media

    public static void fetchCloudImages(final String uid, int type, long expire, long startTime, long endTime, String pincode,
                                        ResultCallback<List<CachedImage>> callback) {
        api().getCloudImages(user().getUserName(), uid, expire, startTime, endTime, pincode, handler(callback, response -> {
            List<CachedImage> images = parseList(response.optJSONArray("data"), CachedImage.class);
            for (CachedImage image : images) {
                // An image without a deviceId gets the requested uid, so every returned image
                // names a camera.
                if (TextUtils.isEmpty(image.deviceId)) {
                    image.deviceId = uid;
                }
            }
            return images;
        }));
    }

    /**
     * Gives the playlist url of the cloud recording of uid between start and end (seconds).
     */
    public static void getVideoUrl(int deviceType, int channel, String content, String uid, long startTime, long endTime,
                                   boolean withPincode, String pincode, ResultCallback<String> callback) {
        // Without withPincode an empty pincode is sent. The result is the reply's data.url, or ""
        // if it is absent.
        api().getCloudVideosByPin(user().getUserName(), uid, startTime, endTime, withPincode ? pincode : "",
                handler(callback, response -> data(response).optString("url")));
    }

    // ---------------------------------------------------------------- screens

    /**
     * Opens the cloud product chooser of the region for the camera the screen was opened for (its
     * "uid" extra), or else the camera list, where the user picks the camera first.
     */
    public static void openCloudPurchase(Context context) {
        // A context that is not an Activity, or an activity without the extra, gives a null uid,
        // which opens the device chooser.
        String uid = context instanceof Activity ? ((Activity) context).getIntent().getStringExtra("uid") : null;
        // With a uid, the China region opens CloudServiceChooseActivity and any other region opens
        // the international product screen.
        Intent intent = new Intent(context, TextUtils.isEmpty(uid) ? CloudDeviceChooseActivity.class
                : RegionHelper.isChina() ? CloudServiceChooseActivity.class : CloudInternationalChooseProductActivity.class);
        // The uid extra is put even when it is null or empty.
        context.startActivity(intent.putExtra("uid", uid));
    }

    public static void launch(Context context) {
        openCloudPurchase(context);
    }

    public static void useCoupon(FragmentActivity activity) {
        openCloudPurchase(activity);
    }

    // ---------------------------------------------------------------- names and texts

    public static String getUserId() {
        return user().getUserName();
    }

    public static String getAppLanguage() {
        return RegionHelper.resolveLocale();
    }

    public static String getRegionCode() {
        return RegionHelper.getCountryCode();
    }

    public static String getCurrency() {
        // Uses the same region tests, in the same order, as getCurrencySymbol; keeping the two in
        // step makes a price and its symbol agree. Israel uses EUR like the EU, and every other
        // region uses USD.
        if (RegionHelper.isChina()) {
            return "CNY";
        } else if (RegionHelper.isEu() || RegionHelper.isIsrael()) {
            return "EUR";
        }
        return "USD";
    }

    public static String getCurrencySymbol() {
        if (RegionHelper.isChina()) {
            return "¥";
        } else if (RegionHelper.isEu() || RegionHelper.isIsrael()) {
            return "€";
        }
        return "$";
    }

    /**
     * The device's nickname, or the display name of its model when it is not bound here.
     */
    public static String getDeviceNickname(Context context, String uid, String model) {
        DeviceInfo device = DevicesManager.getInstance().findDeviceByUid(uid);
        // A bound device's nickname is used whatever model was passed.
        if (device != null) {
            return device.nickName;
        }
        // A null context returns the raw model string, which is how checkDevicesActivated calls
        // it.
        return context == null ? model : DevicesManager.getInstance().getDeviceDisplayName(context, model);
    }

    public static String getGroupDevicePicPath(String groupId, String uid) {
        // The path is rebuilt from the external storage root on every call; nothing checks that
        // the file exists.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/group_snapshot/" + groupId + "_" + uid + ".jpg";
    }

    /**
     * "1 month", "3 months" ... for a service time in months.
     */
    public static String formatServiceTime(Context context, int months) {
        // 1, 3, 6 and 12 have their own strings. Any other count is formatted into
        // cloud_service_choose_service_times_month; for example, 24 goes through that template.
        switch (months) {
            case 1:
                return context.getString(R.string.cloud_service_choose_service_time_month);
            case 3:
                return context.getString(R.string.cloud_service_choose_service_time_quarter);
            case 6:
                return context.getString(R.string.cloud_service_choose_service_time_half_year);
            case 12:
                return context.getString(R.string.cloud_service_choose_service_time_year);
            default:
                return String.format(context.getString(R.string.cloud_service_choose_service_times_month), months);
        }
    }

    public static String getServiceName(Context context, int months) {
        return formatServiceTime(context, months);
    }

    /**
     * Service time and loop recording days, e.g. "1 month 7-day loop recording".
     */
    public static String formatServiceName(Context context, int recordDays, int months) {
        // Joined with one space. For example, 7 record days and 1 month give the month string, a
        // space, then the record-days template filled with 7.
        return formatServiceTime(context, months) + " "
                + String.format(context.getString(R.string.cloud_payment_order_record_times_type), recordDays);
    }

    public static String formatServiceCodeName(Context context, int recordDays, int months, boolean allDay) {
        // The 24/7 or motion suffix is appended with no separator.
        return formatServiceName(context, recordDays, months) + context.getString(allDay
                ? R.string.cloud_international_subscription_record_all_day : R.string.cloud_international_subscription_record_VMD);
    }

    public static String getServiceDescription(Context context, int months, int recordDays, boolean allDay) {
        return formatServiceCodeName(context, recordDays, months, allDay);
    }

    public static String getServiceDescription(Context context, CloudOrderInfo order) {
        // recordType 1 means 24/7; any other value is treated as motion recording.
        return getServiceDescription(context, order.serviceTime, order.productSubtype, order.recordType == 1);
    }

    public static String getServiceName(Context context, CloudOrderInfo order) {
        // The arguments are passed in formatServiceName's order: productSubtype (record days)
        // before serviceTime (months).
        return formatServiceName(context, order.productSubtype, order.serviceTime);
    }

    /**
     * Loop recording days, then 24/7 when recordType is 1 and motion recording otherwise.
     */
    public static String getRecordTimeText(Context context, int recordType, int recordDays) {
        return String.format(context.getString(R.string.cloud_payment_order_record_times_type), recordDays)
                + context.getString(recordType == 1 ? R.string.cloud_international_subscription_record_all_day
                : R.string.cloud_international_subscription_record_VMD);
    }

    /**
     * The text of the order's service state, or -1 when the order has no service time.
     */
    public static int getServiceStateRes(CloudOrderInfo order) {
        // An end time of 0 means the order has no service time. -1 is not a resource id, so
        // callers must check for it before calling getString.
        if (order.serviceEndTime == 0) {
            return -1;
        } else if (order.serviceEndTime < System.currentTimeMillis()) {
            return R.string.cloud_order_service_used;
        } else if (order.state == 3 || order.state == 7) {
            return R.string.cloud_international_subscription_subscription_cancelled;
        }
        return R.string.cloud_order_service_using;
    }
}
