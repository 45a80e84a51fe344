/*
 * Turns app actions such as camera views, binding steps, cloud-storage purchases, alert and
 * panorama actions and setting toggles into named analytics events. Each public sender builds a
 * String-to-String map and passes it to dispatchEvent for plain events or dispatchTimedEvent for
 * events with a duration. Those two methods drop any null or empty map and then fan the event out
 * to Umeng (only when RegionHelper reports China), to Firebase, and, when canSend is true, to
 * UploadStatsManager. Camera model strings are normalised by getModelName and getModelTag, and the
 * tag is either folded into the event id or into a value. The activity and page tracking calls go
 * only to Umeng, and only in China.
 */
package com.dorvania.yicamera.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.config.RegionHelper;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.umeng.analytics.MobclickAgent;
import com.syvolin.log.AntsLog;

import java.util.HashMap;
import java.util.Locale;

/**
 * All members are static and no instance state is kept, so callers use the class directly.
 * Model-dependent event ids are made by prefixing getModelTag: model "h20" gives H20_CameraView,
 * while an unrecognised model gives defaultCameraView, because the "default" tag gets no
 * underscore.
 */
public class StatisticHelper {

    /***************************** 应用中用到的枚举值 *****************************/
    public enum MainBindEvent {
        ERROR_LOCAL_PING,
        ERROR_BIND,
        SUCCESS
    }

    /**
     * sendCheckBindResult maps every constant here to a result string prefixed with checkbind_,
     * for example FAILED_LOCAL_TIMEOUT becomes checkbind_failed_local_timeout, all under the
     * single event id CheckBindResultV2.
     */
    public enum CheckBindKeyEventV2 {
        CLOSE_WINDOW,
        WIFI_WRONG,
        SUCCESS,
        FAILED_SERVER_ERROR,
        FAILED_SERVER_BINDKEY_NOTFOUND,
        FAILED_SERVER_BINDKEY_TIMEOUT,
        FAILED_SERVER_OTHER,
        FAILED_LOCAL_TIMEOUT
    }
    /** 扫码绑定界面结果，包含绑定失败的原因 */
    public enum BarcodeBindEvent {
        SUCCESS,
        FAIL_GET_BINDKEY,
        FAIL_GENCODE,
        FAIL_SCAN_CODE,
        FAIL_BARCODE_EXPIRE,
        FAIL_CHECK_BINDKEY
    }

    /**
     * sendShareDeviceFailure reports each constant, SUCCESS included, as a result value under the
     * same ShareFailureEvent id, so successes and failures share one event.
     */
    public enum ShareDeviceEvent {
        SUCCESS,
        TOKEN_EXPIRED,
        EXCEED_MAX_COUNT,
        DEVICE_EXISTED,
        SHARED_TO_SELF,
        QRCODE_INVALID
    }

    /**
     * Unlike most enums here, these constants select the event id in sendShareClick
     * (DeviceShareClick, CancelShareClick, Invited) while the value stays result=success.
     */
    public enum ShareClickEvent {
        SHARE,
        CANCLE_SHARE,
        INVITED
    }

    /**
     * sendPasswordEyeClick turns each constant into a camelCase result value, such as
     * PASSWORD_EYE_CONFIG_WIFI becoming passwordEyeConfigWifi, under the PasswordEyeClick event.
     */
    public enum PasswordEyeClickEvent {
        PASSWORD_EYE_LOGIN,
        PASSWORD_EYE_REGISTER,
        PASSWORD_EYE_RESET,
        PASSWORD_EYE_UPDATE,
        PASSWORD_EYE_CONFIG_WIFI
    }

    /**
     * sendInternationalLogin maps these to result values under InternationalLogin; most are
     * lower-camel versions of the name, but REGION is sent as changeRegion.
     */
    public enum InternationalLoginEvent {
        SYVOLIN,
        XIAOMI,
        FACEBOOK,
        KAKAO,
        REGION,
        REGISTER,
        FORGOT_PASSWORD,
        INCORRECT_PASSWORD_FORMAT,
        SYVOLIN_LOGIN_BACK,
    }

    /**
     * sendCameraView maps these to lower-case result values, with BAD_CLOSEWINDOE sent as
     * bad_closewindow.
     */
    public enum CameraViewEvent {
        SUCCESS,
        ERROR_NOTCONNECT,
        BAD_CLOSEWINDOE
    }

    /**
     * Gives a prefix meant to be glued in front of an event id or value. Model "h20" gives "H20_",
     * so sendP2PConnectError reports H20_P2PConnectErrorV4. An unrecognised or null model gives
     * plain "default", with no underscore, because getModelName falls back to that word.
     */
    public static String getModelTag(String model) {
        String result = getModelName(model);
        if (!TextUtils.isEmpty(result) && !result.equals("default")) {
            result += "_";
        }
        return result;
    }

    /**
     * Matches the model against eight known strings with exact, case-sensitive equals and returns
     * a short upper-case name. Anything else keeps "default". equals is called on the literal, so
     * a null model reaches the fallback instead of throwing.
     */
    public static String getModelName(String model) {
        String result = "default";
        if ("yunyi.camera.htwo1".equals(model)) {
            result = "H21";
        } else if ("h19".equals(model)) {
            result = "H19";
        } else if ("h20".equals(model)) {
            result = "H20";
        } else if ("yunyi.camera.mj1".equals(model)) {
            result = "M20";
        } else  if ("yunyi.camera.y20".equals(model)){
            result = "Y20";
        } else if ("y10".equals(model)){
            result ="Y10";
        }else if ("y19".equals(model)){
            result ="Y19";
        }else if ("h30".equals(model)){
            result = "H30";
        }
        return result;
    }

    public static void sendCameraView(Context context, CameraViewEvent event, String model, String way, String info) {
        HashMap<String, String> values = new HashMap<String, String>();
        // A null event makes this switch throw NullPointerException, as with any switch on an
        // enum, so callers must pass a value.
        switch (event) {
            case SUCCESS:
                values.put("result", "success");
                break;
            case ERROR_NOTCONNECT:
                values.put("result", "error_notconnect");
                break;
            case BAD_CLOSEWINDOE:
                values.put("result", "bad_closewindow");
                break;
            // Any constant without a case returns here, before anything is sent.
            default:
                return;
        }
        // The first send carries only result, under a model-tagged id, and canSend false keeps it
        // to Umeng in China and Firebase.
        dispatchEvent(context, false, getModelTag(model) + "CameraView", values, info);
        // way is put only after the first dispatch, so it is carried only by CameraViewStatus,
        // which also reaches UploadStatsManager. Moving this put above the first dispatch would
        // add way to the model-tagged event as well.
        values.put("way", way);
        dispatchEvent(context, true, "CameraViewStatus", values, info);
    }

    public static void sendCameraViewConnectTime(Context context, long time, String model, String way) {
        // Only durations from 1 to 15000 inclusive are reported: 0 and 15001 are both dropped,
        // while 15000 is sent.
        if (time > 0 && time <= 15000) {
            HashMap<String, String> values = new HashMap<>();
            values.put("result", "success");
            values.put("way", way);
            // getModelName is used rather than getModelTag, so the value is "H20" without the
            // trailing underscore, or "default" for an unknown model.
            values.put("model", getModelName(model));
            sendTimedEventDefault(context, "CameraViewConnectTime", values, time);
        }
    }

    public static void sendBindNotHeardTime(Context context, long time) {
        // A zero duration is skipped here, while the register and share timers below accept zero.
        if (time > 0) {
            HashMap<String, String> values = new HashMap<>();
            values.put("result", "success");
            sendTimedEventDefault(context, "BindNotHeardTime", values, time);
        }
    }

    public static void sendBindCloseWindowTime(Context context, long time) {
        if (time > 0) {
            HashMap<String, String> values = new HashMap<>();
            values.put("result", "success");
            sendTimedEventDefault(context, "BindCloseWindowTime", values, time);
        }
    }

    public static void sendP2PConnectError(Context context, String model, String errorCode, String errorMsg, String info) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Code and message are joined with a colon: code "E1" with message "x" gives "E1:x". A
        // null on either side is concatenated as the text "null", so the map always has one entry
        // and is never dropped.
        values.put("error", errorCode + ":" + errorMsg);
        // canSend false sends this only to Umeng in China and Firebase, and the dispatchEvent path
        // to UploadStatsManager is not taken.
        dispatchEvent(context, false, getModelTag(model) + "P2PConnectErrorV4", values, info);
    }

    public static void sendReceivePasswordError(Context context, String model, String errorCode, String errorMsg) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("error", errorCode + ":" + errorMsg);
        // Goes through sendEventWithFlag with false, so, as with the P2P error, UploadStatsManager
        // does not receive it.
        sendEventWithFlag(context, false, getModelTag(model) + "ReceivePasswordError", values);
    }

    public static void sendLoginDistrict(Context context, String district) {
        HashMap<String, String> values = new HashMap<>();
        // The district string is sent as given under result. Even a null district leaves one
        // entry, so the event passes the empty-map check.
        values.put("result", district);
        sendEvent(context, "LoginDistrict", values);
    }

    public static void sendInternationalLogin(Context context, InternationalLoginEvent event) {
        HashMap<String, String> values = new HashMap<>();
        switch (event) {
            case SYVOLIN:
                values.put("result", "syvolin");
                break;
            case XIAOMI:
                values.put("result", "xiaomi");
                break;
            case FACEBOOK:
                values.put("result", "facebook");
                break;
            case KAKAO:
                values.put("result", "kakao");
                break;
            case REGION:
                values.put("result", "changeRegion");
                break;
            case REGISTER:
                values.put("result", "register");
                break;
            case FORGOT_PASSWORD:
                values.put("result", "forgotPassword");
                break;
            case INCORRECT_PASSWORD_FORMAT:
                values.put("result", "IncorrectPasswordFormat");
                break;
            case SYVOLIN_LOGIN_BACK:
                values.put("result", "syvolinLoginBack");
                break;
            // The default branch leaves the map empty, and dispatchEvent then returns without
            // reporting.
            default:
                break;
        }
        sendEvent(context, "InternationalLogin", values);
    }

    public static void sendPasswordEyeClick(Context context, PasswordEyeClickEvent event) {
        HashMap<String, String> values = new HashMap<>();
        switch (event) {
            case PASSWORD_EYE_LOGIN:
                values.put("result", "passwordEyeLogin");
                break;
            case PASSWORD_EYE_REGISTER:
                values.put("result", "passwordEyeRegister");
                break;
            case PASSWORD_EYE_RESET:
                values.put("result", "passwordEyeReset");
                break;
            case PASSWORD_EYE_UPDATE:
                values.put("result", "passwordEyeUpdate");
                break;
            case PASSWORD_EYE_CONFIG_WIFI:
                values.put("result", "passwordEyeConfigWifi");
                break;
            default:
                break;
        }
        sendEvent(context, "PasswordEyeClick", values);
    }

    public static void sendSyvolinRegisterTime(Context context, long time) {
        // time >= 0 lets a zero duration through; negative values send nothing.
        if (time >= 0) {
            HashMap<String, String> values = new HashMap<>();
            values.put("result", "success");
            sendTimedEventDefault(context, "syvolinRegisterTime", values, time);
        }
    }

    public static void sendDeviceShareTime(Context context, long time) {
        if (time >= 0) {
            HashMap<String, String> values = new HashMap<>();
            values.put("result", "success");
            sendTimedEventDefault(context, "DeviceShareTime", values, time);
        }
    }

    public static void sendShareClick(Context context, ShareClickEvent event) {
        HashMap<String, String> values = new HashMap<>();
        // The value is fixed; only the event id depends on the constant, and a constant with no
        // case sends nothing.
        values.put("result", "success");
        switch (event) {
            case SHARE:
                sendEvent(context, "DeviceShareClick", values);
                break;
            case CANCLE_SHARE:
                sendEvent(context, "CancelShareClick", values);
                break;
            case INVITED:
                sendEvent(context, "Invited", values);
                break;
            default:
                break;
        }
    }

    public static void sendShareDeviceFailure(Context context, ShareDeviceEvent event) {
        HashMap<String, String> values = new HashMap<>();
        // SUCCESS is reported here too, so one event id holds both outcomes.
        switch (event) {
            case SUCCESS:
                values.put("result", "success");
                break;
            case TOKEN_EXPIRED:
                values.put("result", "TokenExpired");
                break;
            case EXCEED_MAX_COUNT:
                values.put("result", "ExceedMaxCount");
                break;
            case DEVICE_EXISTED:
                values.put("result", "DeviceExisted");
                break;
            case SHARED_TO_SELF:
                values.put("result", "SharedToSelf");
                break;
            case QRCODE_INVALID:
                values.put("result", "QRCodeInvalid");
                break;
            default:
                break;
        }
        sendEvent(context, "ShareFailureEvent", values);
    }

    /**
     * state 0 to 5 map to SD card status labels; any other value sends nothing. size is bucketed
     * with thresholds 8388608 and 16777216, which are 8 and 16 times 1048576. size 0 or negative
     * omits the "size" key but still sends the state.
     */
    public static void sendCheckSdcardState(Context context, int state, int size) {
        HashMap<String, String> values = new HashMap<>();
        switch (state) {
            case 0:
                values.put("tfstat", "state_good");
                break;
            case 1:
                values.put("tfstat", "speed_low");
                break;
            case 2:
                values.put("tfstat", "need_format");
                break;
            case 3:
                values.put("tfstat", "err_after_format");
                break;
            case 4:
                values.put("tfstat", "space_shortage");
                break;
            case 5:
                values.put("tfstat", "tf_not_found");
                break;
            default:
                // An unknown state returns before the size is looked at, so a valid size alone
                // never produces an event.
                return;
        }
        // Example: size 10000000 is above 8388608 but not above 16777216, so it is labelled 16G.
        // size 16777217 is labelled 32G_plus.
        if (size > 0) {
            if (size <= 8388608) {
                values.put("size", "8G");
            } else if (size <= 16777216) {
                values.put("size", "16G");
            } else {
                values.put("size", "32G_plus");
            }
        }
        sendEvent(context, "CheckSdcardState", values);
    }

    public static void sendCameraUpdateResult(Context context, boolean isSuccess, String model, int progress) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Success gives e.g. "H20_success" for model "h20". Failure gives the tag, then fail_,
        // then the progress bucket, so progress 65 gives "H20_fail_60%", and an unknown model
        // gives "defaultfail_60%".
        if (isSuccess) {
            values.put("updateResult", getModelTag(model) + "success");
        } else {
            String prefix = getModelTag(model) + "fail_";
            values.put("updateResult", prefix + getProgressLevel(progress));
        }
        sendEvent(context, "CameraUpdateResult", values);
    }

    /** 将升级进度归入 20% 一档的区间 */
    private static String getProgressLevel(int progress) {
        // Only exactly 100 maps to "100%". Other values drop to the nearest lower multiple of 20:
        // 99 gives "80%", 19 gives "0%", any negative gives "0%", and a value above 100 such as
        // 150 gives "80%".
        return progress == 100 ? "100%" : progress >= 80 ? "80%" : progress >= 60 ? "60%" : progress >= 40 ? "40%" : progress >= 20 ? "20%" : "0%";
    }

    public static void sendBarcodeBindResult(Context context, BarcodeBindEvent event) {
        HashMap<String, String> values = new HashMap<>();
        switch (event) {
            case SUCCESS:
                values.put("result", "success");
                break;
            case FAIL_GET_BINDKEY:
                values.put("result", "fail_get_bindkey");
                break;
            case FAIL_GENCODE:
                values.put("result", "fail_gencode");
                break;
            case FAIL_SCAN_CODE:
                values.put("result", "fail_scan_code");
                break;
            case FAIL_BARCODE_EXPIRE:
                values.put("result", "fail_barcode_expire");
                break;
            case FAIL_CHECK_BINDKEY:
                values.put("result", "fail_check_bindkey");
                break;
            default:
                // An unlisted constant returns without sending.
                return;
        }
        sendEvent(context, "BarCodeBindResult", values);
    }

    public static void sendCheckBindResult(Context context, CheckBindKeyEventV2 event) {
        HashMap<String, String> values = new HashMap<>();
        // Every result gets a checkbind_ prefix, so these values can be told apart from other bind
        // results.
        switch (event) {
            case CLOSE_WINDOW:
                values.put("result", "checkbind_close_window");
                break;
            case WIFI_WRONG:
                values.put("result", "checkbind_wifi_wrong");
                break;
            case SUCCESS:
                values.put("result", "checkbind_success");
                break;
            case FAILED_SERVER_ERROR:
                values.put("result", "checkbind_failed_server_error");
                break;
            case FAILED_SERVER_BINDKEY_NOTFOUND:
                values.put("result", "checkbind_failed_server_bindkey_notfound");
                break;
            case FAILED_SERVER_BINDKEY_TIMEOUT:
                values.put("result", "checkbind_failed_server_bindkey_timeout");
                break;
            case FAILED_SERVER_OTHER:
                values.put("result", "checkbind_failed_server_other");
                break;
            case FAILED_LOCAL_TIMEOUT:
                values.put("result", "checkbind_failed_local_timeout");
                break;
            default:
                return;
        }
        sendEvent(context, "CheckBindResultV2", values);
    }


    /**
     * Every event here carries result=success; the constant only picks the event id. A constant
     * with no case falls to default and nothing is sent.
     */
    public static void onClick(Context context, ClickEvent event) {
        HashMap<String, String> values = new HashMap<>();
        values.put("result", "success");
        switch (event) {
            case OPEN_CAMERA:
                sendEvent(context, "OpenCamera", values);
                break;
            case PRINT_SCREEN:
                sendEvent(context, "PrintScreen", values);
                break;
            case RECORD:
                sendEvent(context, "Record", values);
                break;
            case UPGRADE:
                sendEvent(context, "Upgrade", values);
                break;
            case RENAME:
                sendEvent(context, "Rename", values);
                break;
            case ALERT_CLICK_CALENDAR:
                sendEvent(context, "AlertClickCalendar", values);
                break;
            case OFFLINE_DELETE:
                sendEvent(context, "OffLineDeleteButton", values);
                break;
            case WATCH_ALERT_VIDEO:
                sendEvent(context, "WatchAlertVideo", values);
                break;
            case PANORAMA_CLICK_GUIDE:
                sendEvent(context, "PanoramaClickGuide", values);
                break;
            case PANORAMA_MESSAGE_VIEW:
                sendEvent(context, "PanoramaMessageView ", values);
                break;
            // The three cloud-purchase entry points share one naming scheme and differ only by the
            // trailing digit: 1 for binding, 2 for the cloud introduction page, 3 for the user's
            // cloud page.
            case BIND_BUY_CLOUD:
                sendEvent(context, "BuyCloudStorage1", values);
                break;
            case CLOUD_INTRODUCTION_BUY_CLOUD:
                sendEvent(context, "BuyCloudStorage2", values);
                break;
            case CLOUD_MY_BUY_CLOUD:
                sendEvent(context, "BuyCloudStorage3", values);
                break;
            case BIND_SHARE_DEVICE:
                sendEvent(context, "ShareDevice", values);
                break;
            case ALERT_REPLAY:
                sendEvent(context, "Replay", values);
                break;
            case ALERT_AD_BAR:
                sendEvent(context, "AdBar", values);
                break;
            case CAMERA_LIST_MESSAGE:
                sendEvent(context, "MessageListPage", values);
                break;
            case CAMERA_LIST_SETTING:
                sendEvent(context, "SettingListPage", values);
                break;
            case CAMERA_LIST_CLOUD:
                sendEvent(context, "YICloudListPage", values);
                break;
            case CAMERA_LIST_SHARE:
                sendEvent(context, "ShareListPage", values);
                break;
            case CAMERA_LIST_NEW_COUPON_VIEW:
                sendEvent(context, "ViewNewCouponListPage", values);
                break;
            case CAMERA_LIST_NEW_COUPON_CLOSE:
                sendEvent(context, "CloseNewCouponListPage", values);
                break;
            case CAMERA_TYPE_SELECT_SCAN:
                sendEvent(context, "ScanDeviceModel", values);
                break;
            case PAGE_BIND_CLOUD:
                sendEvent(context, "PageBindCloud", values);
                break;
            case BIND_START_USE:
                sendEvent(context, "BindStartUse", values);
                break;
            case PAGE_CLOUD_INTRODUCTION:
                sendEvent(context, "PageCloudIntroductionH5", values);
                break;
            case PAGE_MY_CLOUD:
                sendEvent(context, "PageMyCloud", values);
                break;
            case PAGE_SPLASH:
                sendEvent(context, "PageSplash", values);
                break;
            case PAGE_HOME:
                sendEvent(context, "PageHome", values);
                break;
            default:
                break;
        }
    }

    /**
     * sendDeviceCardClick turns these into a state value, online or offline, under
     * DeviceCardClickCount.
     */
    public enum DeviceCardState {
        ONLINE,
        OFFLINE,
    }

    /**
     * onClick maps constants to event ids by switch, so the order in which they are declared does
     * not affect the ids sent.
     */
    public enum ClickEvent {
        OPEN_CAMERA,
        PRINT_SCREEN,
        RECORD,
        UPGRADE,
        RENAME,
        ALERT_CLICK_CALENDAR,
        OFFLINE_DELETE,
        WATCH_ALERT_VIDEO,
        PANORAMA_CLICK_GUIDE,
        PANORAMA_MESSAGE_VIEW,
        BIND_BUY_CLOUD,
        BIND_START_USE,
        CLOUD_INTRODUCTION_BUY_CLOUD,
        BIND_SHARE_DEVICE,
        ALERT_REPLAY,
        ALERT_AD_BAR,
        CAMERA_LIST_MESSAGE,
        CAMERA_LIST_SETTING,
        CAMERA_LIST_CLOUD,
        CAMERA_LIST_SHARE,
        CAMERA_LIST_NEW_COUPON_VIEW,
        CAMERA_LIST_NEW_COUPON_CLOSE,
        CAMERA_TYPE_SELECT_SCAN,
        CAMERA_LIST_ITEM_CLICK,
        PAGE_BIND_CLOUD,
        PAGE_CLOUD_INTRODUCTION,
        CLOUD_MY_BUY_CLOUD,
        PAGE_MY_CLOUD,
        PAGE_SPLASH,
        PAGE_HOME,
    }



    /**
     * 用户在购买服务券时选择的是哪个国家
     * @param country  国家
     * @param price 服务券单价
     * @param months 服务券购买月份
     */
    public static void sendCloudBuyCouponInfo(Context context, int country , int price, int months) {
        HashMap<String,String> values = new HashMap<>();
        // The value order is country, months, then price, which is not the parameter order:
        // country 1, price 30, months 12 gives "1_12_30".
        values.put("result", country + "_" + months + "_" + price);
        // A non-null map is passed, so sendYiEventWithMap sends it as is rather than replacing it
        // with result=success.
        sendYiEventWithMap(context, YiEvent.CloudBuyCouponInfo, values);
    }

    /**
     * 直接发送一个有result=success参数的Event
     * @param context context
     * @param yiEvent 一个事件
     */
    public static void sendYiEvent(Context context, YiEvent yiEvent) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        // Sent through sendEventWithFlag with false, so UploadStatsManager does not get it.
        // sendYiEventWithMap, by contrast, goes through sendEvent and reaches all reporters.
        sendEventWithFlag(context, false, yiEvent.getEventName(), values);
    }

    /**
     * 云相册缩略图列表页中，时间栏发生变化时发送统计事件
     *
     * @param date 变化后的时间
     */
    public static void sendThumbnailHourChange(Context context, String date){
        HashMap<String, String> result = new HashMap<String, String>();
        // The key is changeto rather than result, and the date string is sent as given.
        result.put("changeto", date);
        sendEvent(context, YiEvent.ThumbnailListHourchangeClick.getEventName(), result);
    }

    public static void sendYiEventWithMap(Context context, YiEvent yiEvent, HashMap<String, String> values) {
        // Only a null map is replaced with result=success. An empty, non-null map is kept and is
        // then dropped by dispatchEvent, so nothing is sent.
        if (values == null) {
            values = new HashMap<String, String>();
            values.put("result", "success");
        }
        sendEvent(context, yiEvent.getEventName(), values);
    }

    /**
     *  发送一个包含时间的事件,一个事件的总计算
     * @param context context
     * @param yiEvent 事件名字
     * @param time  时间
     */
    public static void sendYiEventTime(Context context, YiEvent yiEvent, long time) {
        HashMap<String, String> values = new HashMap<>();
        values.put("result", "success");
        // No check on time here; dispatchTimedEvent drops negatives and lets zero through.
        sendTimedEventDefault(context, yiEvent.getEventName(), values, time);
    }

    /**
     *  发送一个包含时间的事件,一个事件的总计算
     * @param context context
     * @param yiEvent 事件名字
     * @param time  时间
     */
    public static void sendYiEventTimeWithMap(Context context, YiEvent yiEvent, long time, HashMap<String, String> values) {
        // The same null-only fallback as sendYiEventWithMap: an empty map passed in still sends
        // nothing.
        if (values == null) {
            values = new HashMap<String, String>();
            values.put("result", "success");
        }
        sendTimedEventDefault(context, yiEvent.getEventName(), values, time);
    }
    /**
     * The shared map carries result=success, so both device count events pass dispatchTimedEvent.
     * DeviceCountNone is also sent when both counts sum to 0.
     */
    public static void sendDeviceCount(Context context, int ownDeviceCount, int otherDeviceCount) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        // The counts travel as the duration, so a negative count is dropped by dispatchTimedEvent.
        // The same map is passed twice; recordTimedEvent copies it before adding its duration key,
        // so the second event does not carry the first count.
        sendTimedEventDefault(context, "DeviceCountOwn", values, ownDeviceCount);
        sendTimedEventDefault(context, "DeviceCountOther", values, otherDeviceCount);
        if(ownDeviceCount + otherDeviceCount == 0){
            sendYiEvent(context, YiEvent.DeviceCountNone);
        }
    }

    public static void sendWatchCloudStorageClick(Context context, int cloudState) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Only states 1 and 2 put a value. Any other state leaves the map empty, and dispatchEvent
        // then sends nothing.
        switch(cloudState){
            case 1:
                values.put("state", "expiredUsing");
                break;
            case 2:
                values.put("state", "using");
                break;
        }

        sendEvent(context, "DeviceCardWatchCloudStorageClickCount", values);
    }

    public static void sendBuyOrActivateClick(Context context, boolean buyClicked) {
        HashMap<String, String> values = new HashMap<String, String>();
        if(buyClicked){
            values.put("state", "buy");
        }else{
            values.put("state", "activate");
        }

        sendEvent(context, "DeviceCardBuyOrActivateCloudStorageClickCount", values);
    }

    public static void sendDeviceCardClick(Context context, DeviceCardState state) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Both constants are covered. A null state throws in the switch, as with any enum switch.
        switch(state){
            case ONLINE:
                values.put("state", "online");
                break;
            case OFFLINE:
                values.put("state", "offline");
                break;
        }

        sendEvent(context, "DeviceCardClickCount", values);
    }

    public static void sendSubscribeManagerClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "ClickSubscribeManager", values);
    }

    public static void sendCloudIntroduceClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "ClickCloudIntroduce", values);
    }

    public static void sendCloudIntroduceContainerClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "ClickCloudIntroduceContainer", values);
    }

    public static void sendCloudProductSubscribeClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "CloudProductPageClickSubscribeManager", values);
    }

    public static void sendPaypalSubscribeSuccessTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        // No duration guard here; a negative time is dropped later by dispatchTimedEvent.
        sendTimedEventDefault(context, "PaypalSubscribeSuccessTime", values, time);
    }

    public static void sendPaypalSubscribeFailureTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendTimedEventDefault(context, "PaypalSubscribeFailureTime", values, time);
    }

    public static void sendSubscribeSuccessSubscribeClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "SubscribeSuccessPageClickSubscribeManager", values);
    }

    public static void sendSubscribeSuccessBackClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "SubscribeSuccessPageClickBack", values);
    }

    public static void sendBuyCloudPageTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendTimedEventDefault(context, "PageBuyCloudService", values, time);
    }

    public static void sendBuyCloudPayNow(Context context, int comboType, int payType) {
        HashMap<String, String> values = new HashMap<String, String>();
        // comboType 2 and payType 1 give "2_1". Locale.getDefault() decides which digit characters
        // String.format writes, so the text can differ between device locales.
        values.put("ComboType", String.format(Locale.getDefault(), "%d_%d", comboType, payType));
        sendEvent(context, "BuyCloudServicePayNow", values);
    }

    public static void sendBuyCloudPayNowTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendTimedEventDefault(context, "BuyCloudServicePayNowTime", values, time);
    }

    public static void sendCloudOrderConfirmTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendTimedEventDefault(context, "PageCloudOrderConfirm", values, time);
    }


    /**
     * sendCloudOrderPay maps these to WeiXin or Alipay under the type key.
     */
    public enum PaymentType {WEIXIN, ALIPAY}

    public static void sendCloudOrderPay(Context context, PaymentType type) {
        HashMap<String, String> values = new HashMap<String, String>();
        switch (type) {
            case WEIXIN:
                values.put("type", "WeiXin");
                break;
            case ALIPAY:
                values.put("type", "Alipay");
                break;
        }
        sendEvent(context, "CloudOrderConfirmPay", values);
    }

    public static void sendPayCloudStorageSuccess(Context context, boolean alipay) {
        HashMap<String, String> values = new HashMap<String, String>();
        // The boolean picks the payment label, so anything other than Alipay is reported as
        // WeiXin.
        if(alipay){
            values.put("type", "Alipay");
        }else{
            values.put("type", "WeiXin");
        }
        sendEvent(context, "PayCloudStorageSuccessCount", values);
    }

    public static void sendChargeCardClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "CloudSubscriptionStatusPageChargeCard", values);
    }

    public static void sendFreeTrialOkClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "CloudSubscriptionStatusPageFreeTrialOkClickCount", values);
    }

    public static void sendChargeCardConfirm(Context context, boolean isSuccess) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isSuccess) {
            // The values are the capitalised strings True and False, not booleans.
            values.put("result", "True");
        } else {
            values.put("result", "False");
        }
        sendEvent(context, "CloudSubscriptionStatusPageChargeCardConfirm", values);
    }

    public static void sendChargeCardActivateSuccess(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "CloudSubscriptionStatusPageChargeCardActivateSuccess", values);
    }

    public static void sendChargeCardManageDevice(Context context, boolean isGoing) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isGoing) {
            values.put("result", "Go");
        } else {
            values.put("result", "Later");
        }
        sendEvent(context, "CloudSubscriptionStatusPageChargeCardManagerDevice", values);
    }

    public static void sendChargeCardCheckFailure(Context context, int code) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Codes 0 to 2 map to Used, Expired and Failure. Any other code leaves the map empty, so
        // no event is sent.
        switch (code) {
            case 0:
                values.put("result", "Used");
                break;
            case 1:
                values.put("result", "Expired");
                break;
            case 2:
                values.put("result", "Failure");
                break;
        }
        sendEvent(context, "CloudSubscriptionStatusPageChargeCardCheckFailure", values);
    }

    public static void sendConfirmSubscribeClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "CloudSubscriptionStatusPageConfirmSubscribe", values);
    }

    public static void sendSubscribeNowClick(Context context, String combo) {
        HashMap<String, String> values = new HashMap<String, String>();
        // The combo string is sent unchanged as result, so its format is up to the caller.
        values.put("result", combo);
        sendEvent(context, "CloudSubscriptionStatusPagSubscribeNow", values);
    }

    public static void sendSubscribeNowTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendTimedEventDefault(context, "CloudSubscriptionStatusPagSubscribeNowTime", values, time);
    }

    public static void sendSubscriptionStatusTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendTimedEventDefault(context, "CloudSubscriptionStatusPageTime", values, time);
    }

    public static void sendSubscriptionContinueTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendTimedEventDefault(context, "CloudSubscriptionStatusPageContinueTime", values, time);
    }

    public static void sendCloudSubscribeResult(Context context, boolean isSuccess) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isSuccess) {
            values.put("result", "Success");
        } else {
            values.put("result", "Failure");
        }
        sendEvent(context, "CloudSubscribeResult", values);
    }

    public static void sendCloudBuyChargeCardClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "CloudBuyPageChargeCard", values);
    }

    public static void sendCouponCanUseClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "MyCouponCanUseClick", values);
    }

    public static void sendMyAwardsPageClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "MyAwardsPage", values);
    }

    public static void sendMyAwardsCouponClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "MyAwardsCouponClick", values);
    }

    public static void sendMyAwardsServiceCodeClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "MyAwardsServiceCodeClick", values);
    }

    public static void sendGiftPackShowCount(Context context, boolean isConfirm) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isConfirm) {
            values.put("result", "Confirm");
        } else {
            values.put("result", "Cancel");
        }
        sendEvent(context, "GiftPackShowCount", values);
    }

    public static void sendSuspendClick(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendEvent(context, "SuspendClick", values);
    }

    public static void sendSuspendPlayTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        sendTimedEventDefault(context, "SuspendPlayTime", values, time);
    }

    public enum MainTabClickEvent {
        CAMERA_LIST_FRAGMENT,
        ALERT_FRAGMENT,
        CLOUD_FRAGMENT,
        USER_FRAGMENT
    }

    public static void sendMainTabClick(Context context, MainTabClickEvent event) {
        HashMap<String, String> values = new HashMap<String, String>();
        switch (event) {
            case CAMERA_LIST_FRAGMENT:
                values.put("result", "CameraListFragment");
                break;
            case ALERT_FRAGMENT:
                values.put("result", "AlertFragment");
                break;
            case CLOUD_FRAGMENT:
                values.put("result", "CloudFragment");
                break;
            case USER_FRAGMENT:
                values.put("result", "UserFragment");
                break;
        }
        sendEvent(context, "MainTabClick", values);
    }

    /**
     * Same mapping as sendMainTabClick except that CLOUD_FRAGMENT is reported here as
     * AlbumFragment. The duration is then checked and fanned out by dispatchTimedEvent.
     */
    public static void sendMainTabResidenceTime(Context context, MainTabClickEvent event, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        switch (event) {
            case CAMERA_LIST_FRAGMENT:
                values.put("result", "CameraListFragment");
                break;
            case ALERT_FRAGMENT:
                values.put("result", "AlertFragment");
                break;
            case CLOUD_FRAGMENT:
                values.put("result", "AlbumFragment");
                break;
            case USER_FRAGMENT:
                values.put("result", "UserFragment");
                break;
        }
        sendTimedEventDefault(context, "MainTabResidenceTime", values, time);
    }


    public static void sendLightOnOff(Context context, boolean isOn) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isOn) {
            values.put("result", "On");
        } else {
            values.put("result", "Off");
        }
        sendEvent(context, "LightOnOff", values);
    }

    public static void sendCameraOnOff(Context context, boolean isOn) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isOn) {
            values.put("result", "On");
        } else {
            values.put("result", "Off");
        }
        sendEvent(context, "CameraOnOff", values);
    }

    public static void sendCameraReverse(Context context, boolean isOn) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isOn) {
            values.put("result", "On");
        } else {
            values.put("result", "Off");
        }
        sendEvent(context, "CameraReverse", values);
    }

    public static void sendCallMode(Context context, boolean isOn) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isOn) {
            // true means hands-free and false means intercom, so the value names a mode rather
            // than On or Off.
            values.put("result", "Hand-freeMode");
        } else {
            values.put("result", "IntercomMode");
        }
        sendEvent(context, "CallMode", values);
    }

    public static void sendCameraNightVersion(Context context, boolean isOn) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isOn) {
            values.put("result", "On");
        } else {
            values.put("result", "Off");
        }
        sendEvent(context, "CameraNightVersion", values);
    }

    public static void sendCameraBeepMode(Context context, int state) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Only state 1 counts as On. Every other value, including 0, 2 and negatives, is reported
        // as Off.
        if (state == 1) {
            values.put("result", "On");
        } else {
            values.put("result", "Off");
        }
        sendEvent(context, "CameraBeepMode", values);
    }

    public static void sendDomeCruiseSwitch(Context context, boolean isOn, String model) {
        HashMap<String, String> values = new HashMap<String, String>();
        StringBuffer sb = new StringBuffer();
        // The tag is the prefix: model "h20" with isOn true gives "H20_Open", and an unknown model
        // gives "defaultOpen". The two methods below build their values the same way.
        sb.append(getModelTag(model));
        if (isOn) {
            sb.append("Open");
        } else {
            sb.append("Close");
        }
        values.put("result", sb.toString());
        sendEvent(context, "DomeCameraCruiseSwitch", values);
    }

    public static void sendDomeCruiseState(Context context, boolean isBookmark, String model) {
        HashMap<String, String> values = new HashMap<String, String>();
        StringBuffer sb = new StringBuffer();
        sb.append(getModelTag(model));
        if (isBookmark) {
            sb.append("BookMark");
        } else {
            sb.append("360");
        }
        values.put("result", sb.toString());
        sendEvent(context, "DomeCameraCruiseState", values);
    }

    public static void sendDomeCruiseTimeState(Context context, boolean isAllDay, String model) {
        HashMap<String, String> values = new HashMap<String, String>();
        StringBuffer sb = new StringBuffer();
        sb.append(getModelTag(model));
        if (isAllDay) {
            sb.append("Allday");
        } else {
            sb.append("Customize");
        }
        values.put("result", sb.toString());
        sendEvent(context, "DomeCameraCruiseTimeState", values);
    }

    public static void sendCameraWatchDuration(Context context, String model, long time) {
        // The map holds only model, from getModelName, so "H20" or "default". Zero and negative
        // durations are skipped here before dispatch.
        if (time > 0 ) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("model", getModelName(model));
            sendTimedEventDefault(context, "CameraWatchDuration", values, time);
        }
    }

    /**
     * sendShowAlertSetting maps these to FromPush or FromAlert.
     */
    public enum EntryAlertEvent {
        FROM_PUSH,
        FROM_ALERT
    }

    /**
     * sendShowPanoramaList maps all three constants, the player-activity case included, to result
     * values.
     */
    public enum EntryPanoramaEvent {
        FROM_PUSH,
        FROM_ALERT,
        FROM_PLAYER_ACTIVITY
    }

    public static void sendShowAlertSetting(Context context, EntryAlertEvent event) {
        HashMap<String, String> values = new HashMap<String, String>();
        switch (event) {
            case FROM_PUSH:
                values.put("result", "FromPush");
                break;
            case FROM_ALERT:
                values.put("result", "FromAlert");
                break;
            default:
                return;
        }
        sendEvent(context, "ShowAlertSetting", values);
    }
    public static void sendShowPanoramaList(Context context, EntryPanoramaEvent event) {
        HashMap<String, String> values = new HashMap<String, String>();
        // No default branch here, but every constant has a case, so the map is never left empty
        // for a non-null event.
        switch (event) {
            case FROM_PUSH:
                values.put("result", "FromPush");
                break;
            case FROM_ALERT:
                values.put("result", "FromAlert");
                break;
            case FROM_PLAYER_ACTIVITY:
                values.put("result", "FromPlayerActivity");
                break;
        }
        sendEvent(context, "ShowPanoramaList", values);
    }
    public static void sendClickAlertMessage(Context context, boolean isTextOnly) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isTextOnly) {
            values.put("result", "Text");
        } else {
            values.put("result", "Pic");
        }
        sendEvent(context, "ClickAlertMessage", values);
    }
    public static void sendPanoramaMessageCount(Context context, long time) {
        // Zero is accepted, so an empty panorama list is still reported with duration 0.
        if (time >= 0 ) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("result", "success");
            sendTimedEventDefault(context, "PanoramaMessageCount", values, time);
        }
    }

    public static void sendPanoramaMessageResult(Context context, boolean success) {
            HashMap<String, String> values = new HashMap<String, String>();
            // Failure is labelled Fail here, while other result events in this class use Failure.
            values.put("result", success ? "Success" : "Fail");
            sendEvent(context, "PanoramaMessageResult", values);
    }

    public enum PanoramaMessageOperationEvent {
        ZOOM,
        BACK,
        SHARE,
        WATCH_BACK,
        SAVE,
        DELETE
    }

    public static void sendPanoramaMessageOperation(Context context, PanoramaMessageOperationEvent event) {
        HashMap<String, String> values = new HashMap<String, String>();
        switch (event) {
            case ZOOM:
                values.put("result", "Zoom");
                break;
            case BACK:
                values.put("result", "Back");
                break;
            case SHARE:
                values.put("result", "Share");
                break;
            case WATCH_BACK:
                values.put("result", "WatchBack");
                break;
            case SAVE:
                values.put("result", "Save");
                break;
            case DELETE:
                values.put("result", "Delete");
                break;
        }
        sendEvent(context, "PanoramaMessageOperation", values);
    }
    public static void sendPanoramaPullRefresh(Context context, boolean isHeader) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isHeader) {
            values.put("result", "Header");
        } else {
            values.put("result", "Footer");
        }
        sendEvent(context, "PanoramaPullRefresh", values);
    }
    public static void sendClickAlertVideo(Context context, boolean hasDownloaded) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (hasDownloaded) {
            values.put("result", "DownloadSuccess");
        } else {
            values.put("result", "DownloadFailure");
        }
        sendEvent(context, "ClickAlertVideo", values);
    }

    public enum DownloadAlertVideoEvent {
        SUCCESS,
        FAILURE,
        SUCCESS_AFTER_FAILURE
    }

    public static void sendDownloadAlertVideo(Context context, DownloadAlertVideoEvent event) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Each constant becomes a capitalised result; SUCCESS_AFTER_FAILURE becomes
        // SuccessAfterFailure.
        switch (event) {
            case SUCCESS:
                values.put("result", "Success");
                break;
            case FAILURE:
                values.put("result", "Failure");
                break;
            case SUCCESS_AFTER_FAILURE:
                values.put("result", "SuccessAfterFailure");
                break;
            default:
                return;
        }
        sendEvent(context, "DownloadAlertVideo", values);
    }

    public static void sendDownloadAlertVideoFail(Context context, String result) {
        HashMap<String, String> values = new HashMap<String, String>();
        // The caller's text is sent as the result unchanged.
        values.put("result", result);
        sendEvent(context, "DownloadAlertVideoFail", values);
    }

    public static void sendAlertChangeDate(Context context, int event) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Values 1 to 7 are sent as their own digit, 8 is sent as "7 more", and anything else
        // returns without sending.
        switch(event){
            case 1:
                values.put("result", "1");
                break;
            case 2:
                values.put("result", "2");
                break;
            case 3:
                values.put("result", "3");
                break;
            case 4:
                values.put("result", "4");
                break;
            case 5:
                values.put("result", "5");
                break;
            case 6:
                values.put("result", "6");
                break;
            case 7:
                values.put("result", "7");
                break;
            case 8:
                values.put("result", "7 more");
                break;
            default:
                return;
        }
        sendEvent(context, "AlertChangeDate", values);
    }

    /**
     * sendWatchCallMode reports these under the mode key as talkback or phone.
     */
    public enum CallMode {TALKBACK, PHONE}
    public static void sendWatchCallMode(Context context, CallMode event){
        HashMap<String, String> values = new HashMap<String, String>();
        switch(event){
            case TALKBACK:
                values.put("mode", "talkback");
                break;
            case PHONE:
                values.put("mode", "phone");
                break;
        }
        sendEvent(context, "WatchPageCallMode", values);
    }

    public static void sendHandFreeModeTime(Context context, long time){
        // Zero and negative durations are skipped before the timed dispatch.
        if (time > 0) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("result", "Success");
            sendTimedEventDefault(context, "HandFreeModeTime", values, time);
        }
    }

    /**
     * 删除设备
     *
     * @param context
     * @param model model
     * @param fromOffLine 是否是在离线对话框中点击删除设备
     */
    public static void sendDeleteDevice(Context context, String model, boolean fromOffLine) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (fromOffLine) {
            values.put("from", "OfflineDialog");
        } else {
            values.put("from", "other");
        }
        // canSend false with empty info, so this model-tagged event goes only to Umeng in China
        // and Firebase.
        dispatchEvent(context, false, getModelTag(model) + "DeleteDevice", values, "");
    }

    public static void sendCameraViewConfigChanged(Context context, boolean isClick) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isClick) {
            values.put("from", "click");
        } else {
            values.put("from", "sensor");
        }
        // The from key tells a tap apart from a sensor-driven change.
        sendEvent(context, "CameraViewConfigChanged", values);
    }

    /** 清晰度切换：0 自动，1 高清，2 标清 */
    public static void sendChangeQuality(Context context, int from, int to) {
        HashMap<String, String> values = new HashMap<String, String>();
        // key stays empty for any pair the branches do not list, which includes from equal to to
        // and values outside 0 to 2.
        String key = "";
        if (from == 0) {
            if (to == 1) {
                key = "Auto -> High";
            } else if (to == 2) {
                key = "Auto -> Normal";
            }
        } else if (from == 1) {
            if (to == 0) {
                key = "High -> Auto";
            } else if (to == 2) {
                key = "High -> Normal";
            }
        } else if (from == 2) {
            if (to == 0) {
                key = "Normal -> Auto";
            } else if (to == 1) {
                key = "Normal -> High";
            }
        }
        // Example: from 2 to 1 gives "Normal -> High" and is sent. from 1 to 1 leaves key empty
        // and nothing is sent.
        if (!TextUtils.isEmpty(key)) {
            values.put("result", key);
            sendEvent(context, "ChangeQuality2", values);
        }
    }

    public static void sendOnOffEvent(Context context, String eventId, boolean isOn) {
        HashMap<String, String> values = new HashMap<String, String>();
        // A null or empty id is skipped before the value is put, so nothing reaches dispatchEvent.
        if (eventId != null && eventId.length() > 0) {
            values.put("result", isOn ? "on" : "off");
            sendEvent(context, eventId, values);
        }
    }

    public static void sendIntResult(Context context, String eventId, int result) {
        // The map is filled before the id check, but it is only passed on when the id is
        // non-empty.
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", String.valueOf(result));
        if (eventId != null && eventId.length() > 0) {
            sendEvent(context, eventId, values);
        }
    }

    public static void sendStringResult(Context context, String eventId, String result) {
        HashMap<String, String> values = new HashMap<String, String>();
        // A null result still counts as one entry, so only the id check can stop the send.
        values.put("result", result);
        if (eventId != null && eventId.length() > 0) {
            sendEvent(context, eventId, values);
        }
    }

    public static void sendStringTimeResult(Context context, String eventId, String result, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Same id guard as the plain variants. The duration goes to dispatchTimedEvent, which
        // drops negatives.
        if (eventId != null && eventId.length() > 0) {
            values.put("result", result);
            sendTimedEventDefault(context, eventId, values, time);
        }
    }

    public static void sendMicrophoneState(Context context, String uid, boolean isOn) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", isOn ? "On" : "Off");
        // Only three models have a microphone id. Any other uid leaves it empty, and
        // FirebaseEventReporter then skips the event because its id is empty.
        String eventId = "";
        if ("yunyi.camera.htwo1".equals(uid)) {
            eventId = "Microphone";
        } else if ("h20".equals(uid)) {
            eventId = "H20_Microphone";
        } else if("y19".equals(uid)){
            eventId = "Y19_Microphone";
        }
        sendEvent(context, eventId, values);
    }

    public static void sendDistortionSettingResult(Context context, int result) {
        HashMap<String, String> values = new HashMap<String, String>();
        // The int is turned into text by string concatenation, so 3 is sent as "3".
        values.put("result", "" + result);
        String evendId = "H20_DistortionSettingResult";
        sendEvent(context, evendId, values);
    }

    public static void sendPanoramaLaunchResult(Context context, boolean launchResult) {
        HashMap<String, String> values = new HashMap<String, String>();
        // false is reported as CaptureTooShort, not as a generic failure.
        values.put("result", launchResult ? "Success" : "CaptureTooShort");
        String evendId = "PanoramaLaunchResult";
        sendEvent(context, evendId, values);
    }

    public static void sendPanoramaShootingResult(Context context, int shootingResult) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "" + shootingResult);
        String evendId = "PanoramaShootingResult";
        sendEvent(context, evendId, values);
    }

    public static void sendFormatResult(Context context, boolean confirm) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (confirm) {
            values.put("result", "ok");
        } else {
            values.put("result", "cancel");
        }
        sendEvent(context, "Format", values);
    }

    public static void sendOpenSplash(Context context, boolean hasAdv, boolean clickAdv) {
        HashMap<String, String> values = new HashMap<String, String>();
        // HasAd is always present. ClickAd is added only when there is an ad, so a click without
        // an ad is never recorded.
        values.put("HasAd", hasAdv ? "true" : "false");
        if (hasAdv) {
            values.put("ClickAd", clickAdv ? "true" : "false");
        }
        sendEvent(context, "OpenSplash", values);
    }

    public static void sendMotionDetectSetting(Context context, String uid, boolean isOn) {
        HashMap<String, String> values = new HashMap<String, String>();
        // The tag is used as a map key later, so its trailing underscore must come off.
        String result = getModelTag(uid);
        // 未识别的型号按 H18 统计
        if (TextUtils.isEmpty(result) || result.equals("default")) {
            result = "H18";
        } else {
            // substring removes the last character, so "H20_" becomes "H20". This branch is
            // reached only for recognised models, whose tag always ends with that underscore.
            result = result.substring(0, result.length() - 1);
        }
        // The model name is the key and on or off is the value, e.g. {H20=on}, so each model gets
        // its own column instead of a shared result key.
        values.put(result, isOn ? "on" : "off");
        sendEvent(context, "MotionDetectSetting", values);
    }

    public static void sendHardDecodeException(Context context, String result, String exception) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Joined with an underscore: result "r" and exception "e" give "r_e".
        values.put("result", result + "_" + exception);
        sendEvent(context, "HardDecodeException", values);
    }

    public static void sendConnectMode(Context context, String mode, String uid, String info) {
        HashMap<String, String> values = new HashMap<String, String>();
        // info is folded into the value rather than passed as dispatch info. Mode "a", uid "h20"
        // and info "x" give "a_mode_H20_x".
        values.put("result", mode + "_mode_" + getModelTag(uid) + info);
        // canSend false, so UploadStatsManager does not receive this event.
        dispatchEvent(context, false, "ConnectModeV3", values, "");
    }

    public static void sendZoomInOut(Context context, int event) {
        HashMap<String, String> values = new HashMap<String, String>();
        // 1 is Man_out, 2 is Man_in and 3 is Auto. Any other value returns without sending.
        switch(event){
            case 1:
                values.put("result", "Man_out");
                break;
            case 2:
                values.put("result", "Man_in");
                break;
            case 3:
                values.put("result", "Auto");
                break;
            default:
                return;
        }
        sendEvent(context, "ZoomInOut", values);
    }

    public static void sendDeleteAccount(Context context, int reasonId) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Reasons 1 to 5 map to fixed labels. Any other id sends nothing.
        switch(reasonId){
            case 1:
                values.put("result", "SecurityPrivacy");
                break;
            case 2:
                values.put("result", "DifficultUse");
                break;
            case 3:
                values.put("result", "Unwanted");
                break;
            case 4:
                values.put("result", "RedundantAccount");
                break;
            case 5:
                values.put("result", "Other");
                break;
            default:
                return;
        }
        sendEvent(context, "DeleteAccount", values);
    }

    public static void sendBackLive(Context context, boolean isFullScreen) {
        HashMap<String, String> values = new HashMap<String, String>();
        if(isFullScreen){
            values.put("result", "Full");
        }else{
            values.put("result", "Half");
        }
        sendEvent(context, "BackLive", values);
    }

    public static void sendDeleteMessage(Context context, int count) {
        // Only positive counts are reported. The panorama variant below also accepts zero.
        if (count > 0) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("result", "" + count);
            sendEvent(context, "DeleteMessage", values);
        }
    }
    public static void sendDeletePanoramaMessage(Context context, int count) {
        // count >= 0, so deleting zero panorama messages still sends "0".
        if (count >= 0) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("result", "" + count);
            sendEvent(context, "DeletePanoramaMessage", values);
        }
    }

    public static void sendReadedMessage(Context context, int count) {
        if (count > 0) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("result", "" + count);
            sendEvent(context, "ReadedMessage", values);
        }
    }

    public static void sendWatchGuideVideo(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "Success");
        sendEvent(context, "WatchGuideVideo", values);
    }

    public static void sendDeleteAlertVideoInPlay(Context context) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "Success");
        sendEvent(context, "DeleteAlertVideoInPlay", values);
    }

    /**
     * Negative intervals are ignored.
     */
    public static void sendSensorScrolled(Context context, int timeInterval) {
        if (timeInterval >= 0) {
            HashMap<String, String> values = new HashMap<>();
            // The bucket is picked by the first threshold the interval is below, in milliseconds:
            // 2999 goes to the first bucket, and exactly 3000 goes to the second. The largest
            // threshold, 30*60*1000 = 1800000, fits easily in an int.
            if (timeInterval < 3 * 1000) {
                values.put("result", "1-3 秒");
            } else if (timeInterval < 10 * 1000) {
                values.put("result", "4-10 秒");
            } else if (timeInterval < 30 * 1000) {
                values.put("result", "11-30 秒");
            } else if (timeInterval < 60 * 1000) {
                values.put("result", "31-60 秒");
            } else if (timeInterval < 3 * 60 * 1000) {
                values.put("result", "1-3 分");
            } else if (timeInterval < 10 * 60 * 1000) {
                values.put("result", "3-10 分");
            } else if (timeInterval < 30 * 60 * 1000) {
                values.put("result", "10-30 分");
            } else {
                values.put("result", "30 分~");
            }
            sendEvent(context, "SensorScrolled", values);
        }
    }

    public static void sendHDSettingResult(Context context, int result) {
        if (result > 0) {
            // values stays null for any result above 3, and the null check below then skips the
            // send.
            HashMap<String, String> values = null;
            if (result == 1) {
                values = new HashMap<>();
                values.put("result", "720P@20fps");
            } else if (result == 2) {
                values = new HashMap<>();
                values.put("result", "1080P@20fps");
            } else if (result == 3) {
                values = new HashMap<>();
                values.put("result", "1080P@25fps");
            }
            if (values != null) {
                sendEvent(context, "HDSettingResult", values);
            }
        }
    }


    public static void sendRecommendCloudStorage(Context context, boolean isSubscribe) {
        HashMap<String, String> values = new HashMap<String, String>();
        if (isSubscribe) {
            values.put("result", "subscription");
        } else {
            values.put("result", "cancel");
        }
        sendEvent(context, "RecommendSevenCloudStorage", values);
    }

    public static void sendPageOpen(Context context, String page) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        // Goes straight to SyvolinEventReporter, so it skips dispatchEvent and its empty-map
        // check: Umeng and Firebase never see page-open events, and a null context sends nothing.
        SyvolinEventReporter.reportEvent(context, "PageOpen_" + page, values, "");
    }

    public static void sendStayOnTopTime(Context context, long time) {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("result", "success");
        // Also bypasses dispatchTimedEvent, so there is no negative-duration check, no Umeng and
        // no Firebase; only UploadStatsManager records it.
        SyvolinEventReporter.reportTimedEvent(context, "StayOnTopTime", values, time);
    }

    public static void sendNotification(Context context, HashMap<String, String> values) {
        // The caller's map is forwarded with no null or empty check, under the fixed id
        // Notification_.
        SyvolinEventReporter.reportEvent(context, "Notification_", values, "");
    }


    /**
     * Umeng session tracking runs only in the China region. Each resume should be paired with
     * trackPause on the same activity, so Umeng sees matched calls.
     */
    public static void trackResume(Activity activity) {
        if (RegionHelper.isChina()) {
            UmengReporter.umengResume(activity);
        }
    }

    public static void trackPause(Activity activity) {
        if (RegionHelper.isChina()) {
            UmengReporter.umengPause(activity);
        }
    }

    /**
     * Page tracking is likewise China-only, and each trackPageStart should be matched by
     * trackPageEnd with the same page name.
     */
    public static void trackPageStart(String pageName) {
        if (RegionHelper.isChina()) {
            UmengReporter.umengPageStart(pageName);
        }
    }

    public static void trackPageEnd(String pageName) {
        if (RegionHelper.isChina()) {
            UmengReporter.umengPageEnd(pageName);
        }
    }

    /**
     * The default route: canSend true and empty info, so the event reaches every reporter that
     * applies.
     */
    public static void sendEvent(Context context, String id, HashMap<String, String> values) {
        dispatchEvent(context, true, id, values, "");
    }

    /**
     * Lets a caller keep an event away from UploadStatsManager by passing false, while Umeng in
     * China and Firebase still get it.
     */
    public static void sendEventWithFlag(Context context, boolean canSend, String id, HashMap<String, String> values) {
        dispatchEvent(context, canSend, id, values, "");
    }

    public static void dispatchEvent(Context context, boolean canSend, String id, HashMap<String, String> values, String info) {
        // This guard is why every sender must put at least one entry into its map. For example,
        // a sender that passes an empty map returns here without reporting.
        if (values == null || values.size() == 0) {
            return;
        }
        // The region check is made on every call, so a change in RegionHelper's answer affects the
        // very next event.
        if (RegionHelper.isChina()) {
            UmengReporter.reportUmengEvent(context, id, values);
        }
        // Firebase is called for every event that passes the map check, whatever canSend is.
        FirebaseEventReporter.getInstance().logEvent(id, values);
        // info reaches only this reporter, so with canSend false any info passed in is not
        // reported.
        if (canSend) {
            SyvolinEventReporter.reportEvent(context, id, values, info);
        }
    }

    /**
     * Like dispatchEvent, but Firebase is never called and UploadStatsManager always is.
     */
    public static void sendEventNoFirebase(Context context, String id, HashMap<String, String> values) {
        if (values == null || values.size() == 0) {
            return;
        }
        if (RegionHelper.isChina()) {
            UmengReporter.reportUmengEvent(context, id, values);
        }
        SyvolinEventReporter.reportEvent(context, id, values, "");
    }

    /**
     * Zero durations pass and negative ones are dropped. Unlike dispatchTimedEvent, Firebase is
     * not told.
     */
    public static void sendTimedEvent(Context context, String id, HashMap<String, String> values, long duration) {
        if (values == null || values.size() == 0 || duration < 0) {
            return;
        }
        if (RegionHelper.isChina()) {
            recordTimedEvent(context, id, values, duration);
        }
        SyvolinEventReporter.reportTimedEvent(context, id, values, duration);
    }

    /**
     * The usual timed route: canSend true, so UploadStatsManager also records the duration.
     */
    public static void sendTimedEventDefault(Context context, String id, HashMap<String, String> values, long duration) {
        dispatchTimedEvent(context, true, id, values, duration);
    }

    /**
     * Applies the same empty-map check as dispatchEvent and also refuses a negative duration, so a
     * caller that skips its own time check still cannot report one.
     */
    public static void dispatchTimedEvent(Context context, boolean canSend, String id, HashMap<String, String> values, long duration) {
        if (values == null || values.size() == 0 || duration < 0) {
            return;
        }
        if (RegionHelper.isChina()) {
            recordTimedEvent(context, id, values, duration);
        }
        // Firebase gets the duration as a long under the value key, next to the string entries.
        FirebaseEventReporter.getInstance().logEventWithValue(id, values, duration);
        if (canSend) {
            SyvolinEventReporter.reportTimedEvent(context, id, values, duration);
        }
    }

    /**
     * Umeng receives timed events as ordinary events, with the duration folded into the
     * parameters.
     */
    public static void recordTimedEvent(Context context, String id, HashMap<String, String> values, long duration) {
        // A fresh map is filled so that adding __ct__ never changes the caller's map.
        // sendDeviceCount reuses one map for two events and depends on this.
        HashMap<String, String> params = new HashMap<>();
        if (values != null && values.size() > 0) {
            for (String key : values.keySet()) {
                params.put(key, values.get(key));
            }
        }
        // Example: {result=success} with duration 1200 becomes {result=success, __ct__=1200}. A
        // null or empty map gives just {__ct__=1200}.
        params.put("__ct__", String.valueOf(duration));
        UmengReporter.reportUmengTimeEvent(context, id, params);
    }

    /**
     * Forwards events to the UploadStatsManager singleton and writes each one to the debug log.
     * The CAN_SEND flag gates both methods.
     */
    private static class SyvolinEventReporter {
        private static boolean CAN_SEND = true;

        private static void reportEvent(Context context, String id,
                                        HashMap<String, String> values, String info) {
            // A null context is skipped here, but reportTimedEvent below passes the context on
            // without that check.
            if (CAN_SEND && context != null) {
                UploadStatsManager.getInstance().reportEvent(context, id, values, info);
                AntsLog.d("onSyvolinEvent", id + " : " + values);
            }
        }

        private static void reportTimedEvent(Context context, String id,
                                        HashMap<String, String> values, long duration) {
            if (CAN_SEND) {
                UploadStatsManager.getInstance().recordTimedEvent(context, id, values, duration);
                AntsLog.d("onSyvolinCalculateEvent", id + " : " + values);
            }
        }
    }


    /**
     * Wraps MobclickAgent. Every call checks CAN_SEND first, and callers in the outer class have
     * already applied the China region check.
     */
    private static class UmengReporter {
        private static boolean CAN_SEND = true;

        private static void reportUmengEvent(Context context, String eventID, HashMap<String, String> params) {
            if (CAN_SEND) {
                MobclickAgent.onEvent(context, eventID, params);
                AntsLog.d("onUMengEvent", eventID + " : " + params.toString());
            }
        }

        /**
         * Timed events go through onEvent too; the duration arrives as the __ct__ entry added by
         * recordTimedEvent.
         */
        private static void reportUmengTimeEvent(Context context, String eventID, HashMap<String, String> params) {
            if (CAN_SEND) {
                MobclickAgent.onEvent(context, eventID, params);
                AntsLog.d("onUMengTimeEvent", eventID + " : " + params.toString());
            }
        }

        private static void umengResume(Activity activity) {
            if (CAN_SEND) {
                MobclickAgent.onResume(activity);
            }
        }

        private static void umengPause(Activity activity) {
            if (CAN_SEND) {
                MobclickAgent.onPause(activity);
            }
        }

        private static void umengPageStart(String pageName) {
            if (CAN_SEND) {
                MobclickAgent.onPageStart(pageName);
            }
        }

        private static void umengPageEnd(String pageName) {
            if (CAN_SEND) {
                MobclickAgent.onPageEnd(pageName);
            }
        }

    }

    /**
     * Holds a single FirebaseAnalytics handle and turns each event's string map into a Bundle
     * before logging it.
     */
    private static class FirebaseEventReporter {
        private FirebaseAnalytics analytics;

        /**
         * The holder class is initialised on the first getInstance call, so the Firebase handle is
         * created lazily, and the JVM's class initialisation makes that creation happen once even
         * across threads.
         */
        private static class InstanceHolder {
            public static FirebaseEventReporter instance = new FirebaseEventReporter();
        }

        public static FirebaseEventReporter getInstance() {
            return InstanceHolder.instance;
        }

        private FirebaseEventReporter() {
            // Uses the application instance rather than any caller's context, so the handle does
            // not depend on an activity.
            analytics = FirebaseAnalytics.getInstance(AntsApplication.getInstance());
        }

        private void logEvent(String id, HashMap<String, String> params) {
            // A second, local check: an empty id, which is possible from sendMicrophoneState, is
            // refused here even though the map is not empty.
            if (TextUtils.isEmpty(id) || params == null || params.isEmpty()) {
                return;
            }
            if (analytics == null) {
                return;
            }
            Bundle bundle = new Bundle();
            // Every entry is copied as a string; the Bundle is a separate object from the map
            // passed in.
            for (String key : params.keySet()) {
                bundle.putString(key, params.get(key));
            }
            analytics.logEvent(id, bundle);
        }

        private void logEventWithValue(String id, HashMap<String, String> params, long duration) {
            if (TextUtils.isEmpty(id) || params == null || params.isEmpty()) {
                return;
            }
            if (analytics == null) {
                return;
            }
            Bundle bundle = new Bundle();
            for (String key : params.keySet()) {
                bundle.putString(key, params.get(key));
            }
            // The duration is added after the string entries under the key value; a map entry
            // named value would be replaced by the long.
            bundle.putLong("value", duration);
            analytics.logEvent(id, bundle);
        }
    }

}
