// Stand-in for Xiaomi MiPush SDK: com.xiaomi.mipush.sdk.MiPushClient. No push server is reached,
// so registration gives no registration id; the aliases and user accounts set on this device are
// kept in memory, so the lists read back what was set and unset.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MiPushClient {
    private static final List<String> aliases = new ArrayList<>();
    private static final List<String> userAccounts = new ArrayList<>();

    public static void registerPush(Context context, String appId, String appKey, PushConfiguration configuration) {
    }

    public static synchronized void unregisterPush(Context context) {
        aliases.clear();
        userAccounts.clear();
    }

    public static String getRegId(Context context) {
        return null;
    }

    public static synchronized List<String> getAllAlias(Context context) {
        return new ArrayList<>(aliases);
    }

    /**
     * The alias is added at once, and no result reaches PushMessageReceiver.onCommandResult,
     * unlike MiPush, which sets it on its server and reports the outcome through that callback.
     */
    public static synchronized void setAlias(Context context, String alias, String category) {
        if (!aliases.contains(alias)) {
            aliases.add(alias);
        }
    }

    public static synchronized void unsetAlias(Context context, String alias, String category) {
        aliases.remove(alias);
    }

    public static synchronized List<String> getAllUserAccount(Context context) {
        return new ArrayList<>(userAccounts);
    }

    public static synchronized void setUserAccount(Context context, String userAccount, String category) {
        if (!userAccounts.contains(userAccount)) {
            userAccounts.add(userAccount);
        }
    }

    public static synchronized void unsetUserAccount(Context context, String userAccount, String category) {
        userAccounts.remove(userAccount);
    }
}
