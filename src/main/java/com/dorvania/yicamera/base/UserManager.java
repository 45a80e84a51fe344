/*
 * Holds the single in-memory user record and runs the account lifecycle against the platform API.
 * The login methods fill that record from the server reply, set user type "20", and pass the
 * credentials to HttpClientFactory through saveUserInfo. refreshUserInfo later overwrites fields
 * only with non-empty values. logout saves the last user id, clears the record, wipes device,
 * message, alert and cache state, and re-registers push after a delay. Every callback gets a
 * status code and a Boolean that is null on failure.
 */
package com.dorvania.yicamera.base;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.kakao.talk.KakaoTalk;
import cn.sharesdk.twitter.Twitter;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.config.AdAlertManager;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.CloudImageManager;
import com.dorvania.yicamera.ads.DeviceShareDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.ads.MessageDbManager;
import com.syvolin.log.AntsLog;

import java.io.File;

import org.json.JSONObject;

/**
 * 用户相关的管理类<br>
 * 业务逻辑类
 */
public class UserManager {
    /**
     * Created lazily on the first getInstance call and shared by all callers, including
     * UserLanguageManager.
     */
    private static UserManager instance;
    /**
     * Null before the first getUser call and again after logout. getUser then builds an empty
     * UserInfo, so it never returns null.
     */
    private com.dorvania.yicamera.bean.UserInfo user;

    public static UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }

        return instance;
    }

    public com.dorvania.yicamera.bean.UserInfo getUser() {
        if (user == null) {
            user = new com.dorvania.yicamera.bean.UserInfo();
        }
        return user;
    }

    /**
     * Alias of getUser, with the same lazy creation.
     */
    public com.dorvania.yicamera.bean.UserInfo getUserInfo() {
        return getUser();
    }

    public void setUser(com.dorvania.yicamera.bean.UserInfo user) {
        this.user = user;
    }

    /**
     * 保存用户信息供服务使用
     */
    public void saveUserInfo(Context context) {
        // Credentials are handed to HttpClientFactory only for a logged-in user; otherwise nothing
        // is passed on.
        if (getUser().isLoggedIn()) {
            HttpClientFactory.init(context, getUser().getUserType(),
                    getUser().getMiAccessToken(), getUser().getToken(),
                    getUser().getTokenSecret());
        }
    }

    /**
     * The API is built without token or secret because the user has none yet. On code 20000 it
     * stores the account, copies profile and tokens into the shared user, sets user type "20" and
     * installs the credentials. The Boolean is the server's "flag" field, read here as first
     * login. Any other code, or a string reply, gives that code and null.
     */
    public void loginYiAccount(final String account, final String password, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        AntsLog.d("UserManager", "user loginYiAccount");
        new PlatformApi(null, null).login(account, password, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("response", (response == null) ? "null" : response.toString());
                // -1 stands for a reply with no code, and the callback receives it as the failure
                // code.
                int statusCode1 = response.optInt("code", -1);
                if (statusCode1 == 20000) {
                    com.dorvania.yicamera.util.PreferenceHelper.getInstance().putString("LAST_USER_ACCOUNT", account);
                    com.dorvania.yicamera.bean.UserInfo user = UserManager.getInstance().getUser();
                    JSONObject responseData = response.optJSONObject("data");
                    user.setUserName(responseData.optString("userid"));
                    user.setEmail(responseData.optString("account"));
                    user.setNickname(responseData.optString("name"));
                    user.setUserIcon(responseData.optString("img"));
                    user.setMobile(responseData.optString("mobile"));
                    user.setToken(responseData.optString("token"));
                    user.setTokenSecret(responseData.optString("token_secret"));
                    // Must run after setUserName, because checkLastUser compares the saved last id
                    // with the newly set name.
                    checkLastUser();
                    user.setUserType("20");
                    // Runs after the token, secret and type are set, so HttpClientFactory gets the
                    // new values.
                    saveUserInfo(AntsApplication.getInstance());
                    boolean isFirstLogin = responseData.optBoolean("flag");
                    callback.onResult(20000, isFirstLogin);
                } else {
                    callback.onResult(statusCode1, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String errorMsg) {
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * Same flow as loginYiAccount but through the email-or-mobile login request. The email is read
     * from "email" instead of "account". The user type is set before checkLastUser, which does not
     * read it.
     */
    public void loginByMobileOrEmail(final String account, final String password, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        AntsLog.d("UserManager", "user loginYiAccountByMobileOrEmail");
        new PlatformApi(null, null).loginByEmailOrMobile(account, password, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("response", (response == null) ? "null" : response.toString());
                int statusCode1 = response.optInt("code", -1);
                if (statusCode1 == 20000) {
                    com.dorvania.yicamera.util.PreferenceHelper.getInstance().putString("LAST_USER_ACCOUNT", account);
                    com.dorvania.yicamera.bean.UserInfo user = UserManager.getInstance().getUser();
                    JSONObject responseData = response.optJSONObject("data");
                    user.setUserName(responseData.optString("userid"));
                    user.setEmail(responseData.optString("email"));
                    user.setNickname(responseData.optString("name"));
                    user.setUserIcon(responseData.optString("img"));
                    user.setMobile(responseData.optString("mobile"));
                    user.setToken(responseData.optString("token"));
                    user.setTokenSecret(responseData.optString("token_secret"));
                    user.setUserType("20");
                    checkLastUser();
                    saveUserInfo(AntsApplication.getInstance());
                    boolean isFirstLogin = responseData.optBoolean("flag");
                    callback.onResult(20000, isFirstLogin);
                } else {
                    callback.onResult(statusCode1, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String errorMsg) {
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * Compares the id that logout saved under LAST_USER_ID with the current user name. If a
     * different user signs in, the previous user's recent share contacts are dropped. Example:
     * logout saved "123", then a login as "456" removes deviceShareRecentContacts.
     */
    private void checkLastUser() {
        String lastUser = com.dorvania.yicamera.util.PreferenceHelper.getInstance().getString("LAST_USER_ID");
        AntsLog.d("UserManager", "checkLastUser lastUser=" + lastUser + " user.getUserAccount()=" + getUser().getUserName());
        if (!lastUser.equals(user.getUserName())) {
            com.dorvania.yicamera.util.PreferenceHelper.getInstance().remove("deviceShareRecentContacts");
        }
    }

    /**
     * Reloads the profile with the current token. A field is replaced only when the reply has a
     * non-empty value, so a partial reply keeps old data. Tokens and user type are left alone.
     */
    public void refreshUserInfo(final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        PlatformApi platformApi = new PlatformApi(getUser().getToken(), getUser().getTokenSecret());
        platformApi.getUserProp(user.getUserName(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("response", (response == null) ? "null" : response.toString());
                int statusCode1 = response.optInt("code", -1);
                if (statusCode1 == 20000) {
                    com.dorvania.yicamera.bean.UserInfo user = UserManager.getInstance().getUser();
                    JSONObject data = response.optJSONObject("data");
                    String userName = data.optString("userid");
                    if (!TextUtils.isEmpty(userName)) {
                        user.setUserName(userName);
                    }
                    // The email key depends on region: "email" in China and "account" elsewhere.
                    // These are the same two keys the two login methods read.
                    if (RegionHelper.isChina()) {
                        String email = data.optString("email");
                        if (!TextUtils.isEmpty(email)) {
                            user.setEmail(email);
                        }
                    } else {
                        String email = data.optString("account");
                        if (!TextUtils.isEmpty(email)) {
                            user.setEmail(email);
                        }
                    }

                    String nickName = data.optString("name");
                    if (!TextUtils.isEmpty(nickName)) {
                        user.setNickname(nickName);
                    }

                    String userImg = data.optString("img");
                    // The icon is replaced only when its path or authority differs. A URL that
                    // differs only in its query string keeps the stored one.
                    if (!TextUtils.isEmpty(userImg) && !isSameUrl(userImg, user.getUserIcon())) {
                        user.setUserIcon(userImg);
                    }

                    String mobile = data.optString("mobile");
                    if (!TextUtils.isEmpty(mobile)) {
                        user.setMobile(mobile);
                    }

                    boolean isFirstLogin = data.optBoolean("flag");
                    callback.onResult(20000, isFirstLogin);
                } else {
                    callback.onResult(statusCode1, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String errorMsg) {
                callback.onResult(statusCode, null);
            }
        });
    }

    private boolean isSameUrl(String url1, String url2) {
        boolean result = false;
        if (!TextUtils.isEmpty(url1) && !TextUtils.isEmpty(url2)) {
            Uri uri1 = Uri.parse(url1);
            Uri uri2 = Uri.parse(url2);
            if (uri1 != null && uri2 != null) {
                result = uri1.getPath().equals(uri2.getPath())
                        && uri1.getAuthority().equals(uri2.getAuthority());
            }
        }
        return result;
    }

    /**
     * The order matters. Push is unregistered and the last user id is saved while the user record
     * still exists, and the current country is written back through setCountry before the user
     * data is cleared.
     */
    public void logout(final Context context) {
        AntsLog.d("UserManager", "user logout");
        // Runs first, while the user record is still in place.
        XgPushHelper.unregisterAccount(context, MiPushHelper.buildUserAccount());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        // Saved so that checkLastUser on the next login can tell whether a different user signed
        // in.
        com.dorvania.yicamera.util.PreferenceHelper.getInstance().putString("LAST_USER_ID", getUser().getUserName());

        RegionHelper.setCountry(RegionHelper.getCountry());
        getUser().clearUserData();
        // After this, getUser returns a fresh, empty UserInfo.
        setUser(null);
        // Share-platform accounts are removed only outside China.
        if (!RegionHelper.isChina()) {
            removeShareAccounts(context);
        }
        com.dorvania.yicamera.util.AlbumUtil.getInstance().resetSizes();
        DevicesManager.getInstance().clearDevices();
        AlertManager.getInstance().release();
        DeviceShareDbManager.getInstance().deleteAllMessages();
        MessageDbManager.getInstance().getMessageDao().deleteAll();
        CloudImageManager.getInstance().removeAllCloudImages();

        com.dorvania.yicamera.util.FileUtils.deleteRecursively(new File(com.dorvania.yicamera.util.FileUtils.getCacheDirPath(context)));
        // Counterpart to the HttpClientFactory.init call made in saveUserInfo at login.
        HttpClientFactory.reset();
        AlertManager.reset();
        AdAlertManager.releaseInstance();

        MiPushHelper.unregisterMiPush(context);
        // Mi push is re-registered 1000 ms after unregistering, on a Handler bound to the calling
        // thread's Looper. logout must therefore run on a thread that has a Looper, such as the
        // main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MiPushHelper.registerMiPush(context);
            }
        }, 1000);
    }

    /**
     * Starts ShareSDK, then removes the stored Twitter, Facebook and KakaoTalk logins.
     */
    private void removeShareAccounts(Context context) {
        ShareSDK.initSDK(context);
        Platform twitter = ShareSDK.getPlatform(context, Twitter.NAME);
        Platform facebook = ShareSDK.getPlatform(context, Facebook.NAME);
        Platform kakaoTalk = ShareSDK.getPlatform(context, KakaoTalk.NAME);
        twitter.removeAccount();
        facebook.removeAccount();
        kakaoTalk.removeAccount();
    }

    /**
     * Deletes the account after checking its password: the same request as changePassword below.
     */
    public void deleteAccount(String password, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        changePassword(password, callback);
    }

    /**
     * Sends the platform deleteUser request with the current user name and the given password.
     * Code 20000 gives (20000, true); any other code, or a string reply, gives that code and null.
     * deleteAccount delegates here.
     */
    public void changePassword(String password, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        PlatformApi platformApi = new PlatformApi(getUser().getToken(), getUser().getTokenSecret());
        platformApi.deleteUser(user.getUserName(), password, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("response", (response == null) ? "null" : response.toString());
                int statusCode1 = response.optInt("code", -1);
                if (statusCode1 == 20000) {
                    callback.onResult(20000, true);
                } else {
                    callback.onResult(statusCode1, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String errorMsg) {
                callback.onResult(statusCode, null);
            }
        });
    }
}
