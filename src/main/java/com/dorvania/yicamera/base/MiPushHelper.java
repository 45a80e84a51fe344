/*
 * Manages push registration with the MiPush client. It registers only from the app's main process,
 * keeps the device's alias and user account matched to the logged-in user, checks that state, and
 * clears it on unregister. buildUserAccount derives the account string from UserManager's user
 * with a region prefix, and syncUserAccount and unregisterMiPush reconcile MiPush's stored lists
 * against it. In the USA, Israel and EU regions aliases are only removed and never set, while user
 * accounts are reconciled in every region.
 */
package com.dorvania.yicamera.base;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.PushConfiguration;
import com.syvolin.log.AntsLog;

import java.util.List;

public class MiPushHelper {


    public static void registerMiPush(Context context) {

        PushConfiguration pushConfiguration = new PushConfiguration.PushConfigurationBuilder()
                .openHmsPush(true) //打开华为推送通道
                .openFCMPush(true)//打开FCM推送通道
                .build();
        // Registration is skipped in any process other than the main one, so secondary app
        // processes do not register as well.
        if (isMainProcess(context)) {
            AntsLog.D("Register Mi Push");
            MiPushClient.registerPush(context, "YOUR_MI_PUSH_APP_ID", "YOUR_MI_PUSH_APP_KEY", pushConfiguration);
        }
    }

    public static void syncUserAccount(Context context) {
        String userAccount = buildUserAccount();
        // Without a logged-in user buildUserAccount returns an empty string, and nothing is
        // synced.
        if (TextUtils.isEmpty(userAccount)) {
            return;
        }
        AntsLog.d("MiPushHelper", "registerMiPushUserAccount:" + userAccount);
        Boolean isRegisteredAccount = false;
        Boolean isRegisteredAlias = false;

        // In these regions every existing alias is removed and none is set. Elsewhere only aliases
        // that differ from userAccount are removed, and userAccount is set if it is not already
        // among them.
        if (RegionHelper.isUsa() || RegionHelper.isIsrael() || RegionHelper.isEu()) {
            //取消原有别名设置
            List<String> alias = MiPushClient.getAllAlias(context);
            AntsLog.d("MiPushHelper", "alias size:" + alias.size());
            if (alias != null && !alias.isEmpty()) {
                for (int position = 0; position < alias.size(); position++) {
                    String alia = alias.get(position);
                    AntsLog.d("MiPushHelper", "unsetAlias:" + alia);
                    MiPushClient.unsetAlias(context, alia, null);
                }
            }
        } else {
            List<String> aliasList = MiPushClient.getAllAlias(context);
            AntsLog.d("MiPushHelper", "alias size:" + aliasList.size());
            if (aliasList != null && !aliasList.isEmpty()) {
                for (int position = 0; position < aliasList.size(); position++) {
                    String alia = aliasList.get(position);
                    // Example: stored aliases [old, u1] with userAccount u1. old is unset, u1 is
                    // kept and isRegisteredAlias becomes true, so setAlias is skipped.
                    if (!userAccount.equals(alia)) {
                        AntsLog.d("MiPushHelper", "unsetAlias:" + alia);
                        MiPushClient.unsetAlias(context, alia, null);
                    } else {
                        isRegisteredAlias = true;
                    }
                }
            }
            if (!isRegisteredAlias) {
                AntsLog.d("MiPushHelper", "Register setAlias:" + userAccount);
                MiPushClient.setAlias(context, userAccount, null);
            }
        }

        // Accounts are reconciled the same way in every region: each other account is unset, and
        // userAccount is added only when it is missing.
        List<String> userAccountList = MiPushClient.getAllUserAccount(context);
        AntsLog.d("MiPushHelper", "account size:" + userAccountList.size());
        if (userAccountList != null && !userAccountList.isEmpty()) {
            for (int position = 0; position < userAccountList.size(); position++) {
                String account = userAccountList.get(position);
                if (!userAccount.equals(account)) {
                    AntsLog.d("MiPushHelper", "unsetAccount:" + account);
                    MiPushClient.unsetUserAccount(context, account, null);
                } else {
                    isRegisteredAccount = true;
                }
            }
        }

        AntsLog.D("isRegisteredAccount: " + isRegisteredAccount);
        if (!isRegisteredAccount) {
            AntsLog.d("MiPushHelper", "Register setAccount:" + userAccount);
            MiPushClient.setUserAccount(context, userAccount, null);
        }
        // The registration id is read only for the log line.
        String regId = MiPushClient.getRegId(context);
        AntsLog.D("mi push userAccount:" + userAccount + ", regid:" + regId);
    }

    /**
     * Reports true only when exactly one user account is stored. The alias check runs only outside
     * the USA, Israel and EU regions and only logs, so it does not affect the result.
     */
    public static boolean isAccountRegistered(Context context) {
        if (!RegionHelper.isUsa() && !RegionHelper.isIsrael() && !RegionHelper.isEu()) {
            List<String> alias = MiPushClient.getAllAlias(context);
            AntsLog.d("MiPushHelper", "check unsetAlias:" + (alias != null && alias.size() == 1 ? "success" : "fail"));
        }
        List<String> accounts = MiPushClient.getAllUserAccount(context);
        boolean isRegiestered = accounts != null && accounts.size() == 1;
        AntsLog.d("MiPushHelper", "check setAccount:" + isRegiestered);
        return isRegiestered;
    }

    public static void unregisterMiPush(Context context) {
        AntsLog.d("MiPushHelper", "unregisterAllMiPushUserAccount.");
        // This class sets no aliases in these regions, so there are none to remove.
        if (RegionHelper.isUsa() || RegionHelper.isIsrael() || RegionHelper.isEu()) {
            //取消原有别名设置
        } else {
            List<String> aliasList = MiPushClient.getAllAlias(context);
            AntsLog.d("MiPushHelper", "alias size:" + aliasList.size());
            if (aliasList != null && !aliasList.isEmpty()) {
                for (int position = 0; position < aliasList.size(); position++) {
                    String alia = aliasList.get(position);
                    AntsLog.d("MiPushHelper", "unsetAlias:" + alia);
                    MiPushClient.unsetAlias(context, alia, null);
                }
            }
        }

        // Every stored account is removed whatever its value before unregisterPush, unlike
        // syncUserAccount, which keeps the current one.
        List<String> userAccountList = MiPushClient.getAllUserAccount(context);
        AntsLog.d("MiPushHelper", "account size:" + userAccountList.size());
        if (userAccountList != null && !userAccountList.isEmpty()) {
            for (int position = 0; position < userAccountList.size(); position++) {
                String account = userAccountList.get(position);
                AntsLog.d("MiPushHelper", "unsetUserAccount:" + account);
                MiPushClient.unsetUserAccount(context, account, null);
            }
        }
        AntsLog.d("MiPushHelper", "Unregister Mi Push");
        MiPushClient.unregisterPush(context);
    }

    /**
     * Example: user name u1 gives "usa_u1" in the USA, "eu_u1" in Israel or the EU, and plain "u1"
     * elsewhere; a logged-out user gives "".
     */
    public static String buildUserAccount() {
        UserInfo user = UserManager.getInstance().getUser();
        String userAccount = "";
        if (user.isLoggedIn()) {
            userAccount = user.getUserName();
            if (RegionHelper.isUsa()) {
                userAccount = "usa" + "_" + userAccount;
            } else if (RegionHelper.isIsrael()) {
                userAccount = "eu" + "_" + userAccount;
            } else if (RegionHelper.isEu()) {
                userAccount = "eu" + "_" + userAccount;
            }
        }
        return userAccount;
    }

    /**
     * Looks for a running process with this pid whose name equals the package name; processes
     * declared with a ':' name carry the package name plus a suffix, so they do not match.
     */
    private static boolean isMainProcess(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        String packageName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == myPid && packageName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
