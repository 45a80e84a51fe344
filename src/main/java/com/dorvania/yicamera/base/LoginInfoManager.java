/*
 * Fetches the current user's login records from the server and returns them through a callback as
 * LoginDevice objects sorted by LoginDevice.LoginTimeComparator. Each request is signed with the
 * token and secret of UserManager's user, and the result arrives asynchronously through
 * ApiResponseHandler.
 */
package com.dorvania.yicamera.base;

import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.ServerApi;
import com.dorvania.yicamera.bean.LoginDevice;
import com.dorvania.yicamera.bean.UserInfo;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginInfoManager {

    private static LoginInfoManager instance = null;

    private LoginInfoManager() {
    }

    public static LoginInfoManager getInstance() {
        if (instance == null) {
            instance = new LoginInfoManager();
        }
        return instance;
    }

    //获取登录记录
    public void getLoginInfos(String filterKey, long beginTime, long endTime, int pageNum, int pageSize, final LoginInfosCallback<List<LoginDevice>> callback) {
        // A fresh ServerApi is built from the token pair on every call; the user name, filter,
        // time range and paging values go to searchLoginInfos unchanged.
        UserInfo user = UserManager.getInstance().getUser();
        new ServerApi(user.getToken(), user.getTokenSecret()).searchLoginInfos(user.getUserName(), filterKey, beginTime, endTime, pageNum, pageSize, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                // A missing code defaults to -1, so only a body carrying 20000 counts as success.
                int code = response.optInt("code", -1);
                AntsLog.d("NotificationManager", "getLoginInfos success:" + response);
                List<LoginDevice> loginDeviceList = new ArrayList<>();
                if (code == 20000) {
                    JSONArray dataArray = response.optJSONArray("data");
                    // Each array entry becomes one LoginDevice. On success the callback gets the
                    // HTTP statusCode; on failure it gets the body's code instead.
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject data = dataArray.optJSONObject(i);
                        LoginDevice loginDevice = new LoginDevice();
                        loginDevice.parseFromJson(data);
                        loginDeviceList.add(loginDevice);
                    }
                    Collections.sort(loginDeviceList, new LoginDevice.LoginTimeComparator());
                    callback.onResult(true, statusCode, loginDeviceList);
                } else {
                    callback.onResult(false, code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("NotificationManager", "getLoginInfos failure " + response);
                // A non-JSON response always reports failure, with the HTTP status and a null
                // list.
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * Result shape: a success flag, a code, and the payload or null.
     */
    public interface LoginInfosCallback<T> {
        void onResult(boolean success, int errorCode, T results);
    }
}
