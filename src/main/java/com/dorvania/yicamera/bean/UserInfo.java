/*
 * Holds the signed-in user's profile and credentials as a write-through cache over
 * PreferenceHelper. Each setter stores its value in a field and under a fixed preference key. Each
 * field getter returns that field, reloading it from the key whenever the field is null or empty.
 * Several accessors are aliases that return the user name or the email under other names.
 * isLoggedIn and isAccountValid derive login state from these values, and clearUserData empties
 * both the stored keys and the fields.
 */
package com.dorvania.yicamera.bean;

import android.text.TextUtils;

import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;

public class UserInfo {
    /**
     * The fields are a per-instance cache; a null or empty field makes its getter read the stored
     * preference again.
     */
    private String userName;
    private String nickname;
    private String email;
    private String mobile;
    private String reservedE;
    private String token;
    private String tokenSecret;
    private String userType;
    private String reserved1;
    private String reserved2;
    private String reserved3;
    private String reserved4;
    private String icon;
    private String miAccessToken;
    private String reserved5;
    private String reserved6;
    private String xiaomiId;
    public UserInfo() {
    }
    public String getUserName() {
        // TextUtils.isEmpty treats null and "" alike, so a user name of "" is never cached and
        // every call reads USER_NAME again.
        if (TextUtils.isEmpty(userName)) {
            userName = PreferenceHelper.getInstance().getString("USER_NAME");
        }
        return userName;
    }

    /**
     * The user name is the account's user id; the callers below read it under these names, the
     * device-cloud calls (getAccessToken) as the user of the request.
     */
    public String getUserId() {
        return getUserName();
    }

    /**
     * getUserAccount, getUid and getAccessToken all return the user name through getUserName, so
     * they share its preference fallback.
     */
    public String getUserAccount() {
        return getUserName();
    }

    public String getUid() {
        return getUserName();
    }

    public String getAccessToken() {
        return getUserName();
    }

    /**
     * The login account, kept as the email.
     */
    public String getAccount() {
        return getEmail();
    }

    /**
     * "1" for a Xiaomi account, as getUserType.
     */
    public String getAccountType() {
        return getUserType();
    }

    public String getCacheKey() {
        // Joins the region's country and the user name with an underscore, so a country "CN" and
        // user name "42" give "CN_42"; if getUserName returns null, Java concatenation makes the
        // key end in "_null".
        return RegionHelper.getCountry() + "_" + getUserName();
    }

    public void setUserName(String username) {
        // The field and the USER_NAME key are written together, so another instance whose own
        // field is empty reads the same value from the key.
        this.userName = username;
        PreferenceHelper.getInstance().putString("USER_NAME", userName);
    }

    public String getNickname() {
        if (TextUtils.isEmpty(nickname)) {
            nickname = PreferenceHelper.getInstance().getString("USER_NICKNAME");
        }
        return nickname;
    }
    public void setUserIcon(String icon) {
        this.icon = icon;
        PreferenceHelper.getInstance().putString("USER_ICON", icon);
    }
    public String getUserIcon() {
        if (TextUtils.isEmpty(icon)) {
            icon=PreferenceHelper.getInstance().getString("USER_ICON");
        }
        return icon;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
        PreferenceHelper.getInstance().putString("USER_NICKNAME", nickname);
    }

    public String getXiaomiId() {
        // No setter for xiaomiId exists here, so this getter only ever takes its value from the
        // USER_XIAOMI_ID key.
        if (TextUtils.isEmpty(xiaomiId)) {
            xiaomiId = PreferenceHelper.getInstance().getString("USER_XIAOMI_ID");
        }
        return xiaomiId;
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email)) {
            email = PreferenceHelper.getInstance().getString("USER_EMAIL");
        }
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
        PreferenceHelper.getInstance().putString("USER_EMAIL", email);
    }


    public String getMobile() {
        if (TextUtils.isEmpty(mobile)) {
            mobile = PreferenceHelper.getInstance().getString("USER_MOBILE");
        }
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
        PreferenceHelper.getInstance().putString("USER_MOBILE", mobile);
    }

    public String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = PreferenceHelper.getInstance().getString("TOKEN");
        }
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        PreferenceHelper.getInstance().putString("TOKEN", token);
    }

    public String getTokenSecret() {
        if (TextUtils.isEmpty(tokenSecret)) {
            tokenSecret = PreferenceHelper.getInstance().getString("TOKEN_SECRET");
        }
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
        PreferenceHelper.getInstance().putString("TOKEN_SECRET", tokenSecret);
    }

    public String getUserType() {
        if(TextUtils.isEmpty(userType)) {
            userType = PreferenceHelper.getInstance().getString("USER_TYPE");
        }
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
        PreferenceHelper.getInstance().putString("USER_TYPE", userType);
    }

    public String getMiAccessToken() {
        // Like xiaomiId, miAccessToken has no setter in this class and is filled only from its
        // stored key.
        if (TextUtils.isEmpty(miAccessToken)) {
            miAccessToken = PreferenceHelper.getInstance().getString("USER_Mi_ACCCESS_TOKEN");
        }
        return miAccessToken;
    }
    public boolean isLoggedIn() {
        // Logged in means getUserName, after its preference fallback, yields a non-empty string.
        String userName = getUserName();
        return userName != null && !TextUtils.isEmpty(userName);
    }

    public boolean isAccountValid() {
        // Worked cases for a logged-in user: type "2" is valid with or without a Mi token, type
        // "1" with an empty Mi token is invalid, and an empty type is invalid; a user who is not
        // logged in is never valid.
        boolean valid = false;
        if (isLoggedIn()) {
            String userType = getUserType();
            String miAccessToken = getMiAccessToken();
            // user type "1" additionally needs a Mi access token
            valid = !TextUtils.isEmpty(userType) && (!userType.equals("1") || !TextUtils.isEmpty(miAccessToken));
        }
        return valid;
    }

    public void clearUserData() {
        // Also removes keys that no method here reads or writes, such as USER_PASSWORD, TOKEN_TIME
        // and the K3_ keys. Removing keys alone would not reset this instance, because every
        // getter returns its non-empty field before it looks at the preferences.
        PreferenceHelper.getInstance().remove("USER_NAME");
        PreferenceHelper.getInstance().remove("USER_NICKNAME");
        PreferenceHelper.getInstance().remove("USER_EMAIL");
        PreferenceHelper.getInstance().remove("USER_MOBILE");
        PreferenceHelper.getInstance().remove("USER_PASSWORD");

        PreferenceHelper.getInstance().remove("TOKEN");
        PreferenceHelper.getInstance().remove("TOKEN_SECRET");
        PreferenceHelper.getInstance().remove("TOKEN_TIME");
        PreferenceHelper.getInstance().remove("USER_TYPE");
        PreferenceHelper.getInstance().remove("USER_NICKNAME");
        PreferenceHelper.getInstance().remove("USER_ICON");
        PreferenceHelper.getInstance().remove("USER_IS_XIAOMI_BINDING");
        PreferenceHelper.getInstance().remove("K3_PUBLIC_TOKEN");
        PreferenceHelper.getInstance().remove("K3_PUBLIC_SECRET");
        PreferenceHelper.getInstance().remove("K3_PRIVATE_TOKEN");
        PreferenceHelper.getInstance().remove("K3_PRIVATE_SECRET");
        PreferenceHelper.getInstance().remove("USER_Mi_ACCCESS_TOKEN");
        PreferenceHelper.getInstance().remove("USER_MI_MAC_ALGORITHM");
        PreferenceHelper.getInstance().remove("USER_MI_MAC_KEY");
        PreferenceHelper.getInstance().remove("USER_XIAOMI_ID");
        // icon and xiaomiId are nulled too, so their getters do not return the cached values
        // after logout.
        userName=null;
        icon=null;
        xiaomiId=null;
        nickname=null;
        email=null;
        mobile=null;
        reservedE=null;
        token=null;
        tokenSecret=null;
        userType=null;
        reserved1=null;
        reserved2=null;
        reserved3=null;
        reserved4=null;
        miAccessToken=null;
        reserved6=null;
        reserved5=null;

    }
}
