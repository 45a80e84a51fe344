/*
 * Wraps the device-sharing requests of the signed-in user and turns each reply into exactly one
 * callback call. Every request method reads the current user from UserManager, builds a ServerApi
 * or PlatformApi from that user's token and token secret, and passes the user name plus its own
 * arguments to one endpoint. The reply is handled in an anonymous ApiResponseHandler. A JSON reply
 * succeeds only when its "code" field equals 20000; list replies are built from the "data" array,
 * and some are sorted before delivery. A string reply is always treated as failure. No request
 * state is kept between calls.
 */
package com.dorvania.yicamera.base;

import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.ServerApi;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareDetail;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareSearchUserInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareUser;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInviter;
import com.dorvania.yicamera.bean.deviceshare.InvitationLink;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备分享管理类
 */
public class DeviceShareManager {

    /**
     * Shared instance, created on the first getInstance call and never replaced.
     */
    private static DeviceShareManager instance;

    /**
     * Lazily creates the shared instance; since the manager keeps no per-request state, all
     * callers can share it without any setup.
     */
    public static DeviceShareManager getInstance() {
        if (instance == null) {
            instance = new DeviceShareManager();
        }
        return instance;
    }

    /**
     * 发送邀请消息
     *
     * @param callback     结果回调
     */
    public void sendDeviceShareMessage(String uid, String nickname, String remark, int expire, String msg, final ResultCallback<InvitationLink> callback) {
        AntsLog.d("DeviceShareManager", "sendDeviceShareMessage");
        // The user is read fresh on each call, so a token change in UserManager is picked up by
        // the next request. The user name, device uid, nickname, remark, expire and msg go to
        // inviteDeviceShare unchanged, and expire gets no range check here.
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        AntsLog.d("DeviceShareManager", "sendDeviceShareMessage user.getUserAccount()=" + userInfo.getUserName());
        api.inviteDeviceShare(userInfo.getUserName(), uid, nickname, remark, expire, msg, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "sendDeviceShareMessage onYiSuccess response=" + response);
                // optInt returns -1 when "code" is missing or not a number, which lands in the
                // failure branch; for example, a reply of {} reports success=false with
                // errorCode=-1.
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    InvitationLink messageBean = InvitationLink.fromJson(response.optJSONObject("data"));
                    // A 20000 reply whose data does not parse still reports failure, but with
                    // errorCode 20000, so callers must test the success flag rather than the code.
                    if (messageBean != null) {
                        callback.onResult(true, errCode, messageBean);
                    } else {
                        callback.onResult(false, errCode, null);
                    }
                } else {
                    callback.onResult(false, errCode, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "sendDeviceShareMessage onYiFailure response=" + response);
                // On this path errorCode carries the status code passed to handleStringResult, not
                // a server "code" value, so the same parameter holds numbers from two different
                // sources.
                callback.onResult(false, statusCode, null);

            }
        });
    }

    /**
     * 搜索用户信息
     *
     * @param username    用户名
     * @param uid         设备uid
     * @param remarkNames 设备别名
     * @param callback    结果回调
     */
    public void searchUserInfo(String username, String uid, String remarkNames, final CloudCallback<DeviceShareSearchUserInfo> callback) {
        AntsLog.d("DeviceShareManager", "searchUserInfo");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // Sends the caller's own name along with the username, uid and remarkNames filters, all
        // unchanged, to searchUsers.
        api.searchUsers(userInfo.getUserName(), username, uid, remarkNames, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "searchUserInfo onYiSuccess response=" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    DeviceShareSearchUserInfo shareFriends = DeviceShareSearchUserInfo.fromJson(response.optJSONObject("data"));
                    // CloudCallback has no success flag, and both branches pass the code. Only a
                    // null data value tells the caller that parsing failed, for example code 20000
                    // with null data.
                    if (shareFriends != null) {
                        callback.onResult(errCode, shareFriends);
                    } else {
                        callback.onResult(errCode, null);
                    }
                } else {
                    callback.onResult(errCode, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "searchUserInfo onYiFailure response=" + response);
                // A string reply reaches the caller as the handler's status code with null data,
                // which has the same shape as a server error code.
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 获取分享好友列表
     *
     * @param callback 结果回调
     */
    public void getDeviceShareFriends(final ResultCallback<List<DeviceShareUser>> callback) {
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        api.getShareFriends(userInfo.getUserName(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "getDeviceShareFriends success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    JSONArray jsonArray = response.optJSONArray("data");
                    // A 20000 reply without a "data" array reports failure, while an empty array
                    // reports success with an empty list.
                    if (jsonArray != null) {
                        List<DeviceShareUser> shareFriends = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // optJSONObject gives null for an element that is not an object. The
                            // parsed result is added without a null check, so the list keeps one
                            // entry per array element.
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            DeviceShareUser user = DeviceShareUser.fromJson(jsonObject);
                            shareFriends.add(user);
                        }
                        // Sorted with DeviceShareUser.TimeComparator before delivery, so the order
                        // callers see is decided by that comparator, not by the server.
                        Collections.sort(shareFriends, new DeviceShareUser.TimeComparator());
                        callback.onResult(true, errCode, shareFriends);
                    } else {
                        callback.onResult(false, errCode, null);
                    }
                } else {
                    callback.onResult(false, errCode, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(false, statusCode, null);
            }
        });
    }


    /**
     * 获取被邀请设备列表
     *
     * @param uid      被邀请用户uid
     * @param callback 结果回调
     */
    public void getDeviceShareInvitationsByInviter(String uid, final ResultCallback<List<InvitationInfoInviter>> callback) {
        AntsLog.d("DeviceShareManager", " getDeviceShareInvitationsByInviter");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // Sends the uid filter with the caller's name to getSentInvitations;
        // getDeviceShareInvitationsByInvitee is the received-side counterpart.
        api.getSentInvitations(userInfo.getUserName(), uid, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "getDeviceShareInvitationsByInviter success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    JSONArray jsonArray = response.optJSONArray("data");
                    if (jsonArray != null) {
                        List<InvitationInfoInviter> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            InvitationInfoInviter deviceShareDetail = InvitationInfoInviter.fromJson(jsonObject);
                            list.add(deviceShareDetail);
                        }
                        // Unlike the friends and invitee lists, this list is delivered in server
                        // order without sorting.
                        callback.onResult(true, errCode, list);
                    } else {
                        callback.onResult(false, errCode, null);
                    }
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "getDeviceShareInvitationsByInviter fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * 获取邀请列表
     *
     * @param callback 结果回调
     */
    public void getDeviceShareInvitationsByInvitee(final ResultCallback<List<InvitationInfoInvitee>> callback) {
        AntsLog.d("DeviceShareManager", " getDeviceShareInvitationsByInvitee");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // Only the caller's name is sent, so the server decides which received invitations to
        // return.
        api.getReceivedInvitations(userInfo.getUserName(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "getDeviceShareInvitationsByInvitee success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    JSONArray jsonArray = response.optJSONArray("data");
                    if (jsonArray != null) {
                        List<InvitationInfoInvitee> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            InvitationInfoInvitee deviceShareDetail = InvitationInfoInvitee.fromJson(jsonObject);
                            list.add(deviceShareDetail);
                        }
                        // Ordered by InvitationInfoInvitee.InviteeComparator before delivery; the
                        // failure branches skip sorting and pass null.
                        Collections.sort(list, new InvitationInfoInvitee.InviteeComparator());
                        callback.onResult(true, errCode, list);
                    } else {
                        callback.onResult(false, errCode, null);
                    }
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "getDeviceShareInvitationsByInvitee fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * 获取某个好友分享详情信息
     *
     * @param friendsId 某个好友账号id
     * @param callback  结果回调
     */
    public void getDeviceShareDetails(String friendsId, final ResultCallback<List<DeviceShareDetail>> callback) {
        AntsLog.d("DeviceShareManager", " getDeviceShareDetails");
        UserInfo userInfo = UserManager.getInstance().getUser();
        // Uses PlatformApi instead of ServerApi, built from the same token pair, so both back ends
        // are called with the same credentials.
        PlatformApi api = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
        api.getSharedDetails(userInfo.getUserName(), friendsId, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "getDeviceShareDetails success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    JSONArray jsonArray = response.optJSONArray("data");
                    if (jsonArray != null) {
                        List<DeviceShareDetail> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.optJSONObject(i);
                            DeviceShareDetail deviceShareDetail = DeviceShareDetail.fromJson(jsonObject);
                            list.add(deviceShareDetail);
                        }
                        // Details keep server order, and no comparator is applied.
                        callback.onResult(true, errCode, list);
                    } else {
                        callback.onResult(false, errCode, null);
                    }
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "getDeviceShareDetails fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * 移除邀请
     *
     * @param shareId  邀请id
     * @param callback 结果回调
     */
    public void removeDeviceShareInvitation(String shareId, final ResultCallback<Boolean> callback) {
        AntsLog.d("DeviceShareManager", " removeDeviceShareInvitation");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // The data in the cancelInvitation reply is ignored; only the code decides the outcome.
        api.cancelInvitation(userInfo.getUserName(), shareId, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "removeDeviceShareInvitation success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    // The Boolean-result methods pass true on success and null on failure, so data
                    // is never false, and callers can rely on the success flag alone.
                    callback.onResult(true, errCode, true);
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "removeDeviceShareInvitation fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });

    }

    /**
     * 接受邀请
     *
     * @param friendsId 邀请id
     * @param accepted  是否接受
     * @param callback  结果回调
     */
    public void acceptDeviceShareInvitation(String friendsId, boolean accepted, final ResultCallback<Boolean> callback) {
        AntsLog.d("DeviceShareManager", " acceptDeviceShareInvitation");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // The accepted flag goes before friendsId here, which is the reverse of this method's own
        // parameter order; keep that in mind when editing the call.
        api.acceptShare(userInfo.getUserName(), accepted, friendsId, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "acceptDeviceShareInvitation success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    callback.onResult(true, errCode, true);
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "acceptDeviceShareInvitation fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * 接受邀请后该设备的记录
     *
     * @param shareId  邀请id
     * @param callback 结果回调
     */
    public void uploadVisitRecordByInvitee(String shareId, final ResultCallback<Boolean> callback) {
        AntsLog.d("DeviceShareManager", " uploadVisitRecordByInvitee");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // The reply to getShareRecord is reduced to success or failure, and its data is not
        // parsed.
        api.getShareRecord(userInfo.getUserName(), shareId, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "uploadVisitRecordByInvitee success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    callback.onResult(true, errCode, true);
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "uploadVisitRecordByInvitee fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });

    }

    /**
     * 扫描二维码后加入分享
     *
     * @param shareId  shareId
     * @param callback 结果回调
     */
    public void acceptDeviceShareInvitationQRCode(String shareId, final ResultCallback<Boolean> callback) {
        AntsLog.d("DeviceShareManager", " acceptDeviceShareInvitationQRCode");
        UserInfo userInfo = UserManager.getInstance().getUser();
        PlatformApi api = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
        // PlatformApi.acceptShare takes only the user name and shareId, with no accepted flag,
        // unlike the ServerApi call in acceptDeviceShareInvitation.
        api.acceptShare(userInfo.getUserName(), shareId, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "acceptDeviceShareInvitationQRCode success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    callback.onResult(true, errCode, true);
                } else {
                    callback.onResult(false, errCode, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "acceptDeviceShareInvitationQRCode fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * 修改分享者权限
     *
     * @param shareId    邀请id
     * @param permission 新的权限值
     * @param callback   结果回调
     */
    public void alterDeviceSharePermission(String shareId, String shareUid, String permission, final ResultCallback<Boolean> callback) {

        AntsLog.d("DeviceShareManager", " alterDeviceSharePermission");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // shareUid goes before shareId in the getSharedDetail call, reversed from this method's
        // parameters. permission is sent as the caller's string without checks.
        api.getSharedDetail(userInfo.getUserName(), shareUid, shareId, permission, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "alterDeviceSharePermission success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    callback.onResult(true, errCode, true);
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "alterDeviceSharePermission fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * 撤销分享，根据inviter撤销
     *
     * @param shareId  分享id
     * @param inviter  邀请人uid
     * @param callback 结果回调
     */
    public void revokeDeviceShare(String shareId, String inviter, final ResultCallback<Boolean> callback) {
        UserInfo userInfo = UserManager.getInstance().getUser();
        PlatformApi api = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
        // Sends both shareId and the inviter uid, whereas revokeDeviceShareByInvitee sends shareId
        // alone.
        api.getInviterDevice(userInfo.getUserName(), shareId, inviter, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "revokeDeviceShare success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    callback.onResult(true, errCode, true);
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "revokeDeviceShare fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * 撤销分享，根据shareId撤销
     *
     * @param shareId  分享ID
     * @param callback 结果回调
     */
    public void revokeDeviceShareByInvitee(String shareId, final ResultCallback<Boolean> callback) {
        UserInfo userInfo = UserManager.getInstance().getUser();
        PlatformApi api = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
        // Only shareId identifies the share here, and the reply is reduced to the code check.
        api.getInviteeDevices(userInfo.getUserName(), shareId, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "revokeDeviceShareByInvitee success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    callback.onResult(true, errCode, true);
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "revokeDeviceShareByInvitee fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * 修改设备分享备注
     *
     * @param friendId 好友id
     * @param callback 回调结果
     */
    public void alterDeviceShareFriendNickname(String nickname, String friendId, final ResultCallback<Boolean> callback) {
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi api = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // nickname and friendId keep this method's parameter order when passed to addShareFriend,
        // after the caller's own name.
        api.addShareFriend(userInfo.getUserName(), nickname, friendId, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("DeviceShareManager", "alterDeviceShareFriendNickname success:" + response);
                int errCode = response.optInt("code", -1);
                if (errCode == 20000) {
                    callback.onResult(true, errCode, true);
                } else {
                    callback.onResult(false, errCode, null);
                }

            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("DeviceShareManager", "alterDeviceShareFriendNickname fail:" + response);
                callback.onResult(false, statusCode, null);
            }
        });
    }

    /**
     * Result contract for the list and Boolean requests. errorCode is the server "code" when a
     * JSON reply arrived, or the handler's status code when a string reply arrived. data is null
     * whenever success is false.
     */
    public interface ResultCallback<T> {
        /**
         * 结果回调
         *
         * @param success   请求结果，true：成功，false：失败
         * @param errorCode 服务器返回错误码
         * @param data      请求到的数据
         */
        void onResult(boolean success, int errorCode, T data);
    }
}
