/*
 * Handles callbacks from the Tencent XG push SDK. Register, unregister, tag, shown and
 * pass-through callbacks only log their results. A clicked notification's custom JSON goes to
 * handlePushContent, which first runs parseCustomMessage to send a statistics event and store the
 * pending push through setPush, then starts MainActivity or a login screen in a fresh task. The
 * parsing rules follow MiMessageReceiver's extra-map handling, after the JSON is copied into a
 * string map. Other code reads the pending values through the static getters and clears them with
 * resetPush.
 */
package com.dorvania.yicamera.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.syvolin.log.AntsLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class XGMessageReceiver extends XGPushBaseReceiver {

    private static final String TAG = "TPushReceiver";
    private static final String USER_ID = "userid";
    private static final String DEVICE_ID = "uid";
    private static final String EVENT_TYPE = "eventtype";
    private static final String ALERT_TIME = "time";
    private static final String LOCAL_VIDEO = "local_video";
    private static final String TYPE = "type";
    private static final String MESSAGE_TYPE = "msgtype";
    private static final String URL = "url";
    /**
     * Static pending-push state shared by all instances; the defaults equal what resetPush writes.
     */
    private static Boolean pushEnabled = false;
    private static String userId = "";
    private static String deviceId = "";
    /**
     * Milliseconds, converted from the seconds in the JSON; -1 means no alert time.
     */
    private static long alertTime = -1;
    private static boolean localVideo = false;
    private static String type = "";
    private static String subType = "";
    private static int messageType = -1;
    private static String url = "";
    private Intent updateIntent = new Intent("com.qq.xgdemo.activity.UPDATE_LISTVIEW");

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult message) {
        // Callbacks with a null context or message are ignored.
        if (context == null || message == null) {
            return;
        }
        Log.d("LC", "+++++++++++++++++++++++++++++展示通知的回调 " + message.toString());
    }

    /**
     * 反注册的回调
     *
     * @param context 上下文
     * @param errorCode 错误码，0为成功
     */
    @Override
    public void onUnregisterResult(Context context, int errorCode) {
        if (context == null) {
            return;
        }
        String text = "";
        // An error code of 0 means success; any other value is logged with the code.
        if (errorCode == 0) {
            text = "反注册成功";
        } else {
            text = "反注册失败" + errorCode;
        }
        Log.d(TAG, text);
    }

    /**
     * 设置标签的回调
     *
     * @param context 上下文
     * @param errorCode 错误码，0为成功
     */
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
        }
        Log.d(TAG, text);
    }

    /**
     * 删除标签的回调
     *
     * @param context 上下文
     * @param errorCode 错误码，0为成功
     */
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {
        if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
        }
        Log.d(TAG, text);
    }

    /**
     * 通知被点击的回调
     *
     * @param context 上下文
     * @param message 通知被点击的内容
     */
    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) {
        // Logged before the null check, so it also appears for ignored calls.
        Log.e("LC", "+++++++++++++++ 通知被点击 跳转到指定页面。");
        if (context == null || message == null) {
            return;
        }
        String text = "";
        // A cleared notification returns before any parsing; clicked and any other action types go
        // on to the custom content.
        if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
            // 通知在通知栏被点击
            text = "通知被打开 :" + message;
        } else if (message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE) {
            // 通知被清除
            text = "通知被清除 :" + message;
            AntsLog.D("notification deleted, return ");
            return;
        }
        AntsLog.D("onNotificationMessageClicked message:" + message.toString());
        String customContent = message.getCustomContent();
        // With null or empty custom content nothing is parsed and no activity is started.
        if (customContent != null && customContent.length() != 0) {
            handlePushContent(customContent, context);
        }
        Log.d(TAG, text);
    }

    /**
     * 解析推送内容并打开相应页面
     *
     * @param customContent 自定义内容
     * @param context 上下文
     */
    public static void handlePushContent(String customContent, Context context) {
        // Parsing runs first so the pending state is in place before the target activity starts;
        // parse errors are handled inside parseCustomMessage, so the launch still happens.
        parseCustomMessage(customContent, context);
        try {
            Intent gotoIntent;
            // Logged-in users go to MainActivity; otherwise the China region gets the platform
            // login and any other region the area selection screen.
            if (UserManager.getInstance().getUser().isLoggedIn()) {
                gotoIntent = new Intent(context, MainActivity.class);
            } else if (RegionHelper.isChina()) {
                gotoIntent = new Intent(context, LoginPlatformActivity.class);
            } else {
                gotoIntent = new Intent(context, LoginAreaSelectActivity.class);
            }

            // NEW_TASK lets a non-activity context start an activity, and CLEAR_TASK makes the
            // target the only activity in that task.
            gotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(gotoIntent);
        } catch (Exception e) {
            AntsLog.D("MiMessageReceiver onReceiveMessage Exception:" + e.toString());
        }
    }

    public static boolean getPushEnabled() {
        return pushEnabled;
    }

    public static String getUserId() {
        return userId;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static long getAlertTime() {
        return alertTime;
    }

    public static String getType() {
        return type;
    }

    public static String getSubType() {
        return subType;
    }

    public static int getMessageType() {
        return messageType;
    }

    public static String getUrl() {
        return url;
    }

    public static void setPush(boolean enabled, String userId, String deviceId, long alertTime, boolean localVideo, String type, String subType) {
        setPush(enabled, userId, deviceId, alertTime, localVideo, type, subType, -1, "");
    }

    public static void setPush(boolean enabled, String userId, String deviceId, long alertTime, boolean localVideo,
                               String type, String subType, int messageType, String url) {
        // All nine values are replaced in one call, so nothing from an earlier push survives next
        // to a new one.
        synchronized (pushEnabled) {
            XGMessageReceiver.pushEnabled = enabled;
            XGMessageReceiver.userId = userId;
            XGMessageReceiver.deviceId = deviceId;
            XGMessageReceiver.alertTime = alertTime;
            XGMessageReceiver.localVideo = localVideo;
            XGMessageReceiver.type = type;
            XGMessageReceiver.subType = subType;
            XGMessageReceiver.messageType = messageType;
            XGMessageReceiver.url = url;
        }
    }

    public static void resetPush() {
        // Reached through the seven-argument overload, so messageType and url are cleared to -1
        // and "" as well.
        setPush(false, "", "", -1, false, "", "");
    }

    /**
     * @param context   上下文
     * @param content 自定义内容,JSON格式
     */
    public static void parseCustomMessage(String content, Context context) {
        // Any exception only prints a stack trace: a missing type makes getString throw before
        // anything is sent or stored, while a non-numeric msgtype throws after the statistics
        // event is already sent.
        try {
            Map<String, String> params = new HashMap<>();
            // 自定义内容的json串
            JSONObject jsonObject = new JSONObject(content);
            // optString returns "" for a missing key, so every key except uid ends up in params,
            // possibly as "".
            String eventType = jsonObject.optString(EVENT_TYPE);
            params.put(TYPE, jsonObject.getString(TYPE));
            String uid = jsonObject.optString(DEVICE_ID);
            // uid is added only when non-empty, so containsKey(DEVICE_ID) below means a real
            // device id.
            if (!TextUtils.isEmpty(uid)) {
                params.put(DEVICE_ID, uid);
            }
            params.put(EVENT_TYPE, eventType);
            params.put(ALERT_TIME, jsonObject.optString(ALERT_TIME));
            params.put(LOCAL_VIDEO, jsonObject.optString(LOCAL_VIDEO));
            params.put(MESSAGE_TYPE, jsonObject.optString(MESSAGE_TYPE));
            params.put("url", jsonObject.optString("url"));
            params.put(USER_ID, jsonObject.optString(USER_ID));

            String source;
            // A missing or empty __SOURCE__ is reported as "xiaomi".
            if (TextUtils.isEmpty((source = jsonObject.optString("__SOURCE__", ""))))
                source = "xiaomi";

            // Statistics labels: attach1 is the source, attach2 the event type and attach3 the
            // constant "0".
            HashMap<String, String> labels = new HashMap<>();
            labels.put("attach1", source);
            labels.put("attach2", eventType);
            labels.put("attach3", "0");
            StatisticHelper.sendNotification(context, labels);

            // Both keys were put into params above, so this always holds once type was read;
            // userid may still be "".
            if (params != null && params.containsKey(USER_ID) && params.containsKey(TYPE)) {
                String user_id = params.get(USER_ID);
                String type = params.get(TYPE);
                if (params.containsKey(DEVICE_ID)) {
                    String deviceId = params.get(DEVICE_ID);
                    // EVENT_TYPE is always present, so an empty value sends the push on to the
                    // cloud branch further down.
                    if (!TextUtils.isEmpty(params.get(EVENT_TYPE))) {
                        String eventType_ = params.get(EVENT_TYPE);
                        // ALERT_TIME is always in params, so isLong decides: an empty or
                        // non-numeric time goes to the share branch.
                        if (params.containsKey(ALERT_TIME) && isLong(params.get
                                    (ALERT_TIME))) {
                            // Seconds to milliseconds, e.g. "5" becomes 5000.
                            long time = Long.parseLong
                                    (params
                                            .get(ALERT_TIME)) * 1000;
                            boolean isLocal_Video = false;
                            // Only "true" in any letter case gives true; any other value leaves it
                            // false.
                            if (params.containsKey(LOCAL_VIDEO) && isBoolean
                                    (params.get(LOCAL_VIDEO))) {
                                isLocal_Video = Boolean.parseBoolean
                                        (params
                                                .get(LOCAL_VIDEO));
                            }
                            setPush(true, user_id, deviceId, time, isLocal_Video, type,
                                    eventType_);
                            AntsLog.d(TAG, "userId:" + user_id + "; deviceId:" + deviceId +
                                    "; time:" + time + "; localVideo:" + isLocal_Video + ";");
                        } else {
                            // With eventtype but no numeric time only a share push is stored;
                            // other types leave the previous state unchanged.
                            if ("share".equals(type)) {
                                setPush(true, user_id, deviceId, -1, false, type, eventType_);
                                AntsLog.d(TAG, "userId:" + user_id + "; deviceId:" +
                                        deviceId + "; type:" + type + "; eventtype:" +
                                        eventType_);
                            }
                        }
                    } else if (params.containsKey(MESSAGE_TYPE) && params.containsKey(URL)) {
                        // msgtype and url are always in params, so an empty eventtype with type
                        // cloud always lands here.
                        if ("cloud".equals(type)) {
                            // An empty or non-numeric msgtype throws here and is handled by the
                            // catch below.
                            int messageType = Integer.parseInt(params.get(MESSAGE_TYPE));
                            AntsLog.d(TAG, "userId:" + user_id + "; deviceId:" + deviceId +
                                    "; type:" + type + "; messageType:" + messageType +
                                    "; url:" + params.get(URL));
                            // Only types 1 and 2 are stored, and the URL is kept only for type 2.
                            if (messageType == 1 || messageType == 2)
                                setPush(true, user_id, deviceId, -1, false, type, "", messageType,
                                        (messageType == 2) ? params.get(URL) : "");
                        }
                    }
                } else {
                    if ("login".equals(type)) {
                        // A login push has no device, so the device id is stored as "".
                        setPush(true, user_id, "", -1, false, type, "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * True only when Long.parseLong accepts the text: "12" passes, while "1.5" and "" do not.
     */
    private static boolean isLong(String str) {
        boolean result = false;
        try {
            Long.parseLong(str);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    private static boolean isBoolean(String str) {
        boolean result = false;
        try {
            Boolean.parseBoolean(str);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }
    /**
     * 注册的回调
     *
     * @param context   上下文
     * @param errorCode 错误码，0为成功
     */
    @Override
    public void onRegisterResult(Context context, int errorCode,
                                 XGPushRegisterResult message) {
        if (context == null || message == null) {
            return;
        }
        String text = "";
        // An error code of 0 means registration succeeded.
        if (errorCode == 0) {
            text = message + "注册成功";
            // 在这里拿token
            String token = message.getToken();
        } else {
            text = message + "注册失败错误码：" + errorCode;
        }
        Log.d(TAG, text);
    }

    /**
     * 消息透传的回调
     *
     * @param context 上下文
     * @param message 透传消息
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        // 获取自定义key-value
        String text = "收到消息:" + message.toString();
        // Only the "key" field of the custom JSON is read, and only to log it.
        String customContent = message.getCustomContent();
        if (customContent != null && customContent.length() != 0) {
            try {
                JSONObject obj = new JSONObject(customContent);
                // isNull is true for a missing key or a JSON null, so getString is reached only
                // when a value is present.
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Log.d(TAG, "get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("LC", "++++++++++++++++透传消息");
        Log.d(TAG, text);
    }

}
