/*
 * Receives push callbacks from the MiPush SDK and turns the extras of a received message into one
 * set of static "pending push" values that other code reads through the static getters and clears
 * with resetMiPush. onReceiveMessage parses the extra map, stores the result through setMiPush,
 * then starts MainActivity if the user is logged in or a login screen otherwise, in a fresh task.
 * The other callbacks log and record the last content, topic, alias or command result in instance
 * fields. onNotificationMessageArrived also posts the type and eventtype pair on RxBus.
 */
package com.dorvania.yicamera.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.StringPair;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.syvolin.log.AntsLog;

import java.util.List;
import java.util.Map;

public class MiMessageReceiver extends PushMessageReceiver {
    /**
     * Static, so the pending push is shared by every receiver instance; the defaults here equal
     * what resetMiPush writes, so a reset returns the class to its load-time state.
     */
    private static Boolean IsMiPush = false;
    private static String UserId = "";
    private static String DeviceId = "";
    /**
     * Milliseconds, built from the seconds value in the extras; -1 means no alert time.
     */
    private static long AlertTime = -1;
    private static boolean LocalVideo = false;
    private static String Type = "";
    private static String SubType = "";
    /**
     * Set to 1 or 2 only by a cloud push and -1 otherwise; Url is non-empty only when MessageType
     * is 2.
     */
    private static int MessageType = -1;
    private static String Url = "";
    /**
     * Per-instance records of the last message and command results, written by the callbacks
     * below; they are not part of the static pending state.
     */
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mStartTime;
    private String mEndTime;
    private String mRegId;
    private String mCommand;

    private static final String TAG = "MiMessageReceiver";

    /**
     * Keys looked up in the push's extra map; they match the JSON keys that XGMessageReceiver
     * parses.
     */
    private static final String USER_ID = "userid";
    private static final String DEVICE_ID = "uid";
    private static final String EVENT_TYPE = "eventtype";
    private static final String ALERT_TIME = "time";
    private static final String LOCAL_VIDEO = "local_video";
    private static final String TYPE = "type";
    private static final String MESSAGE_TYPE = "msgtype";
    private static final String URL = "url";

    public static boolean getIsMiPush() {
        return IsMiPush;
    }

    public static String getUserId() {
        return UserId;
    }

    public static String getDeviceId() {
        return DeviceId;
    }

    public static long getAlertTime() {
        return AlertTime;
    }

    public static boolean getLocalVideo() {
        return LocalVideo;
    }

    public static String getType() {
        return Type;
    }

    public static String getSubType() {
        return SubType;
    }

    public static int getMessageType() {
        return MessageType;
    }

    public static String getUrl() {
        return Url;
    }

    public static void setMiPush(boolean isMiPush, String userId, String deviceId,
                                 long alertTime, boolean localVideo, String type, String subType) {
        // Non-cloud pushes carry no message type or URL, so this overload fills them with -1 and
        // "".
        setMiPush(isMiPush, userId, deviceId, alertTime, localVideo, type, subType, -1, "");
    }

    public static void setMiPush(boolean isMiPush, String userId, String deviceId,
                                 long alertTime, boolean localVideo, String type,
                                 String subType, int messageType, String url) {
        // All nine values are replaced in one call, so nothing from an earlier push survives next
        // to a new one.
        synchronized (IsMiPush) {
            IsMiPush = isMiPush;
            UserId = userId;
            DeviceId = deviceId;
            AlertTime = alertTime;
            LocalVideo = localVideo;
            Type = type;
            SubType = subType;
            MessageType = messageType;
            Url = url;
        }
    }

    public static void resetMiPush() {
        // Reached through the seven-argument overload, so MessageType and Url are cleared to -1
        // and "" as well.
        setMiPush(false, "", "", -1, false, "", "");
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        // Any exception, for example from Integer.parseInt below, is only logged, and because it
        // is thrown before the intent is built, no activity is started.
        try {
            if (context != null && message != null) {
                mMessage = message.getContent();
                AntsLog.D("onReceiveMessage message:" + message.toString());
                // The topic takes precedence; the alias is recorded only when the topic is empty.
                if (!TextUtils.isEmpty(message.getTopic())) {
                    mTopic = message.getTopic();
                } else if (!TextUtils.isEmpty(message.getAlias())) {
                    mAlias = message.getAlias();
                }

                Map<String, String> extra = message.getExtra();
                // Without both userid and type nothing is stored, but the activity launch further
                // down still runs.
                if (extra != null && extra.containsKey(USER_ID) && extra.containsKey(TYPE)) {
                    String userId;
                    String eventType;
                    String deviceId;
                    long alertTime;
                    boolean localVideo = false;
                    String type;
                    userId = extra.get(USER_ID);
                    type = extra.get(TYPE);
                    // With uid the push is an event, share or cloud push; without it only a login
                    // push is accepted.
                    if (extra.containsKey(DEVICE_ID)) {
                        deviceId = extra.get(DEVICE_ID);
                        if (extra.containsKey(EVENT_TYPE)) {
                            eventType = extra.get(EVENT_TYPE);
                            // Event push: time is in seconds and becomes milliseconds, e.g. "5" is
                            // stored as 5000.
                            if (extra.containsKey(ALERT_TIME) && isLong(extra.get(ALERT_TIME))) {
                                alertTime = Long.parseLong(extra.get(ALERT_TIME)) * 1000;
                                // Boolean.parseBoolean yields true only for "true" in any letter
                                // case; any other value gives false.
                                if (extra.containsKey(LOCAL_VIDEO) && isBoolean(extra.get(LOCAL_VIDEO))) {
                                    localVideo = Boolean.parseBoolean(extra.get(LOCAL_VIDEO));
                                }
                                // The eventtype value is stored as the sub-type.
                                setMiPush(true, userId, deviceId, alertTime, localVideo, type, eventType);
                                AntsLog.d(TAG, "userId:" + userId + "; deviceId:" + deviceId
                                        + "; time:" + alertTime + "; localVideo:" + localVideo + ";");
                            } else {
                                // With eventtype but no numeric time only a share push is stored;
                                // any other type leaves the previous pending state unchanged.
                                if (type.equals("share")) {
                                    setMiPush(true, userId, deviceId, -1, false, type, eventType);
                                    AntsLog.d(TAG, "userId:" + userId + "; deviceId:" + deviceId + "; type:" + type + "; eventtype:" + eventType);
                                }
                            }
                        } else if (extra.containsKey(MESSAGE_TYPE) && extra.containsKey(URL)) {
                            // Reached only when eventtype is absent; both msgtype and url keys
                            // must be present.
                            if (type.equals("cloud")) {
                                // A non-numeric msgtype throws here and ends the method in the
                                // catch below.
                                int messageType = Integer.parseInt(extra.get(MESSAGE_TYPE));
                                AntsLog.d(TAG, "userId:" + userId + "; deviceId:" + deviceId + "; type:" + type + "; messageType:" + messageType + "; url:" + extra.get(URL));
                                // Only types 1 and 2 are stored, and the URL is kept only for type
                                // 2, e.g. msgtype 1 with a URL stores "".
                                if (messageType == 1 || messageType == 2)
                                    setMiPush(true, userId, deviceId, -1, false, type, "", messageType, (messageType == 2) ? extra.get(URL) : "");
                            }
                        }
                    } else {
                        // A login push has no device, so the device id is stored as "".
                        if (type.equals("login")) {
                            setMiPush(true, userId, "", -1, false, type, "");
                        }
                    }
                }

                Intent intent;
                // The target is chosen whether or not anything was stored: MainActivity when
                // logged in, otherwise the international platform login when in the China region
                // or a country was already chosen, else the area selection screen.
                if (UserManager.getInstance().getUser().isLoggedIn()) {
                    intent = new Intent(context, MainActivity.class);
                } else {
                    String country = PreferenceHelper.getInstance().getString("LoginSelectedCountry");
                    if (RegionHelper.isChina() || !TextUtils.isEmpty(country)) {
                        intent = new Intent(context, LoginPlatformInternationalActivity.class);
                    } else {
                        intent = new Intent(context, LoginAreaSelectActivity.class);
                    }
                }
                // A receiver context is not an activity, so NEW_TASK is needed to start one;
                // CLEAR_TASK makes the target the only activity in that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } else {
                AntsLog.D("onReceiveMessage context or message is null");
            }
        } catch (Exception e) {
            AntsLog.D("onReceiveMessage Exception:" + e.toString());
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        try {
            // A click only records content, topic or alias; it neither parses extras nor starts an
            // activity.
            if (context != null && message != null) {
                AntsLog.D("onNotificationMessageClicked message details:" + message.toString());
                mMessage = message.getContent();
                if (!TextUtils.isEmpty(message.getTopic())) {
                    mTopic = message.getTopic();
                } else if (!TextUtils.isEmpty(message.getAlias())) {
                    mAlias = message.getAlias();
                }
            } else {
                AntsLog.D("onNotificationMessageClicked context or message is null");
            }
        } catch (Exception e) {
            AntsLog.D("onNotificationMessageClicked Exception:" + e.toString());
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        try {
            // There is no null check here; a null message throws and is logged by the catch.
            mMessage = message.getContent();
            AntsLog.D("onNotificationMessageArrived message:" + message.toString());
            // first holds eventtype and second holds type; the pair is posted even when the extras
            // lack them, leaving those fields unset.
            StringPair sp = new StringPair();
            Map<String, String> map = message.getExtra();
            if (map != null) {
                if (map.containsKey("type"))
                    sp.setSecond(map.get("type"));
                if (map.containsKey("eventtype"))
                    sp.setFirst(map.get("eventtype"));
            }
            RxBus.getInstance().post(sp);
            if (!TextUtils.isEmpty(message.getTopic())) {
                mTopic = message.getTopic();
            } else if (!TextUtils.isEmpty(message.getAlias())) {
                mAlias = message.getAlias();
            }
        } catch (Exception e) {
            AntsLog.D("onNotificationMessageArrived Exception:" + e.toString());
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        try {
            // Pass-through messages are only logged and recorded.
            mMessage = message.getContent();
            AntsLog.D("onReceivePassThroughMessage message:" + message.toString());
            if (!TextUtils.isEmpty(message.getTopic())) {
                mTopic = message.getTopic();
            } else if (!TextUtils.isEmpty(message.getAlias())) {
                mAlias = message.getAlias();
            }
        } catch (Exception e) {
            AntsLog.D("onReceivePassThroughMessage Exception:" + e.toString());
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        try {
            // Command arguments are recorded only when the result code is 0.
            String command = message.getCommand();
            AntsLog.d(TAG, "onCommandResult:" + command);
            AntsLog.D("onReceivePassThroughMessage message:" + message.toString());
            List<String> arguments = message.getCommandArguments();
            // Missing arguments become null instead of throwing, e.g. a one-argument command
            // leaves cmdArg2 null.
            String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
            String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
            if ("register".equals(command)) {
                if (message.getResultCode() == 0L) {
                    // For register the first argument is the registration id.
                    mRegId = cmdArg1;
                }
            } else if ("set-alias".equals(command)) {
                if (message.getResultCode() == 0L) {
                    mAlias = cmdArg1;
                }
            } else if ("unset-alias".equals(command)) {
                if (message.getResultCode() == 0L) {
                    mAlias = cmdArg1;
                }
            } else if ("subscribe-topic".equals(command)) {
                if (message.getResultCode() == 0L) {
                    mTopic = cmdArg1;
                }
            } else if ("unsubscibe-topic".equals(command)) {
                if (message.getResultCode() == 0L) {
                    mTopic = cmdArg1;
                }
            } else if ("accept-time".equals(command)) {
                if (message.getResultCode() == 0L) {
                    // accept-time carries the start time in the first argument and the end time in
                    // the second.
                    mStartTime = cmdArg1;
                    mEndTime = cmdArg2;
                }
            }
            AntsLog.d(TAG, "onCommandResult:" + command + " " + cmdArg1 + " " + cmdArg2);
        } catch (Exception e) {
            AntsLog.D("onCommandResult Exception:" + e.toString());
        }
    }

    /**
     * True only when Long.parseLong accepts the text: "12" passes, while "1.5", "" and null do
     * not.
     */
    private boolean isLong(String str) {
        boolean result = false;
        try {
            Long.parseLong(str);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    private boolean isBoolean(String str) {
        boolean result = false;
        try {
            Boolean.parseBoolean(str);
            result = true;
        } catch (Exception e) {
        }

        return result;
    }
}
