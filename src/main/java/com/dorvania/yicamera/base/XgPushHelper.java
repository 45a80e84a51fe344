/*
 * Configures the Tencent XG push SDK and binds or unbinds the current user's push account. init
 * runs only in the main process, registerAccount attaches the account built by
 * MiPushHelper.buildUserAccount, and unregisterAccount drops the accounts and the push
 * registration.
 */
package com.dorvania.yicamera.base;

import android.app.ActivityManager;
import android.content.Context;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.syvolin.log.AntsLog;

import java.util.List;

public class XgPushHelper {

    /**
     * 初始化信鸽
     */
    public static void init(Context context) {
        // Other processes of the app run under names different from the package name, so this
        // setup is applied once, in the main process. It turns on debug logging, vendor push
        // channels with the MiPush id and key, and Huawei debug.
        if (isMainProcess(context)) {
            XGPushConfig.enableDebug(context.getApplicationContext(), true);
            XGPushConfig.enableOtherPush(context.getApplicationContext(), true);
            XGPushConfig.setMiPushAppId(context.getApplicationContext(), "YOUR_MIPUSH_APP_ID");
            XGPushConfig.setMiPushAppKey(context.getApplicationContext(), "YOUR_MIPUSH_APP_KEY");
            if ("google".equals("360")) {
                XGPushConfig.setReportApplistEnable(context.getApplicationContext(), true);
                XGPushConfig.setLocationEnable(context.getApplicationContext(), true);
                XGPushConfig.setReportDebugMode(context.getApplicationContext(), true);
                XGPushConfig.enableFcmPush(context.getApplicationContext(), true);
            }
            XGPushConfig.setHuaweiDebug(true);
        }
    }

    /**
     * 设置当前用户的账号信息
     */
    public static void registerAccount(Context context) {
        // Only logs the outcome; nothing is retried on failure.
        XGPushManager.appendAccount(context.getApplicationContext(), MiPushHelper.buildUserAccount(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                AntsLog.D("XGPUSH 注册成功，设备token为：" + data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                AntsLog.D("XGPUSH 注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });
    }

    /**
     * Removes the given account, then all accounts bound through XG, then unregisters the device
     * from push.
     */
    public static void unregisterAccount(Context context, String userAccount) {
        XGPushManager.delAccount(context, userAccount);
        XGPushManager.delAllAccount(context.getApplicationContext());//清空了所有的account
        XGPushManager.unregisterPush(context);
    }

    private static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        // Matches by both pid and process name; both must agree for this process to count as the
        // main one.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
