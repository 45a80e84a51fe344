/*
 * Serializable holder for a user id, nickname and image, filled by fromJson or the setters. Alias
 * accessors getNickname, getIconUrl and setPortraitUrl read and write the same nickName and image
 * fields.
 */
package com.dorvania.yicamera.bean.deviceshare;

import java.io.Serializable;

import org.json.JSONObject;

public class DeviceShareSearchUserInfo implements Serializable {

    private String userId;
    private String nickName;
    private String image;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    // The same nickname and image under the names the share screens use.
    public String getNickname() {
        return getNickName();
    }

    public String getIconUrl() {
        return getImage();
    }

    public void setPortraitUrl(String portraitUrl) {
        // Writes the image field, so getImage and getIconUrl both return the value passed here.
        setImage(portraitUrl);
    }


    public static DeviceShareSearchUserInfo fromJson(JSONObject json) {
        // A null object gives null, and absent "userid", "nickname" or "image" keys become empty
        // strings through optString.
        DeviceShareSearchUserInfo deviceShareUserInfo = json == null ? null : new DeviceShareSearchUserInfo();
        if (deviceShareUserInfo != null) {
            deviceShareUserInfo.userId = json.optString("userid");
            deviceShareUserInfo.nickName = json.optString("nickname");
            deviceShareUserInfo.image = json.optString("image");
        }
        return deviceShareUserInfo;
    }
}
