/*
 * Groups the cloud calls for user groups behind one shared instance: listing and creating groups,
 * group devices, group members, identity authentication, owner transfer and per-device stats.
 * Every method follows the same path. It reads the current user from UserManager, builds a fresh
 * ServerApi (PlatformApi for the stats call) from that user's token and token secret, and sends
 * one request with the user name as its first argument. An anonymous ApiResponseHandler turns the
 * reply into a single CloudCallback.onResult call on each handler path. A JSON "code" of 20000
 * counts as success, and the query methods then map the whole reply onto a Gson bean. Any other
 * code, or the string path, gives a null payload, and because the manager keeps no fields, calls
 * share no state and need no order.
 */
package com.dorvania.yicamera.base;

import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.ServerApi;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.gson.CreateGroupResponse;
import com.dorvania.yicamera.bean.gson.GetGroupAuthResponse;
import com.dorvania.yicamera.bean.gson.GetGroupCloudStateResponse;
import com.dorvania.yicamera.bean.gson.GetGroupDevLiveResponse;
import com.dorvania.yicamera.bean.gson.GetGroupDevicesResponse;
import com.dorvania.yicamera.bean.gson.GetGroupSettingInfoResponse;
import com.dorvania.yicamera.bean.gson.GroupMembersInfo;
import com.dorvania.yicamera.bean.gson.GroupsInfo;
import com.dorvania.yicamera.bean.gson.UserGroupMemberInfo;
import com.google.gson.Gson;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

/**
 * Has no instance fields. Every public method returns void at once and reports its outcome only
 * through the callback it was given.
 */
public class UserGroupManager {

    /**
     * Private, so the only instance is the one InstanceHolder creates.
     */
    private UserGroupManager() {
    }

    /**
     * Returns the same object on every call. The holder class, and with it INSTANCE, is
     * initialized on the first call, and JVM class initialization runs that construction once even
     * when several threads make the first call together.
     */
    public static UserGroupManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    /**
     * Lazy-holder idiom: keeping the field in a nested class delays construction until getInstance
     * first reads it, without explicit locking.
     */
    private static class InstanceHolder {
        private static final UserGroupManager INSTANCE = new UserGroupManager();
    }


    /**
     * 获取用户群组信息
     */
    public void getUserGroupInfo(boolean bLoadDev, boolean bLoadMember, final CloudCallback<GroupsInfo> callback) {
        AntsLog.d("UserGroupsManager", "getUserGroupInfo");
        // Expects UserManager to hold a user, because its token, token secret and user name are
        // read without a null check. The same three reads open every method below.
        UserInfo userInfo = UserManager.getInstance().getUser();
        // The user and the client are fetched anew on each call, so each request carries whatever
        // credentials UserManager holds at that moment rather than values cached in this class.
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // bLoadDev and bLoadMember pass through unchanged. How they shape the reply is left to
        // ServerApi and the server.
        apiGroup.getGroups(userInfo.getUserName(), bLoadDev, bLoadMember, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "getUserGroupInfo onYiSuccess response=" + response);
                // optInt falls back to -1 when "code" is missing or not numeric, so such a reply
                // is reported as onResult(-1, null). Every handler in this class reads the code
                // this way.
                int code = response.optInt("code", -1);
                // 20000 is the only value treated as success throughout this class. A reply of
                // {"code":20000,...} takes the parse branch, and any other value goes straight to
                // onResult with that value and a null payload.
                if (code == 20000) {
                    // The whole reply, code field included, is turned back into text and mapped
                    // onto GroupsInfo. Gson fills the bean fields that match JSON keys and leaves
                    // the rest at their defaults. A new Gson is built for each reply and holds
                    // nothing between parses.
                    GroupsInfo deviceInfo = new Gson().fromJson(response.toString(), GroupsInfo.class);
                    // Both branches report the same code and differ only in the payload, so
                    // callers still null-check the bean when the code is 20000.
                    if (deviceInfo != null) {
                        callback.onResult(code, deviceInfo);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                // The string path passes the handler's statusCode argument rather than a parsed
                // "code", and the response text is only logged. The first callback argument can
                // therefore be either kind of number, and here the payload is always null.
                AntsLog.d("UserGroupsManager", "getUserGroupInfo onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 创建新群组
     */
    public void createGroup(final String groupName, final CloudCallback<CreateGroupResponse> callback) {
        AntsLog.d("UserGroupsManager", "createGroup");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // groupName is sent as given. An empty or repeated name is left to the server to accept or
        // reject, and the server's code comes back through onResult.
        apiGroup.createGroup(userInfo.getUserName(), groupName, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "getUserGroupInfo onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    // On success the caller receives a CreateGroupResponse mapped from the full
                    // reply, with the same null fallback as the other query methods.
                    CreateGroupResponse deviceInfo = new Gson().fromJson(response.toString(),
                            CreateGroupResponse.class);
                    if (deviceInfo != null) {
                        callback.onResult(code, deviceInfo);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "onYiFailure    statusCode = " + statusCode + "     response = " + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 删除单个群组
     */
    public void deleteGroup(final String groupId, final CloudCallback<String> callback) {
        AntsLog.d("UserGroupsManager", "deleteGroup groupId=" + groupId);
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // groupId is forwarded unchecked. Whatever happens to the group's devices and members is
        // decided by the server, not by this class.
        apiGroup.deleteGroup(userInfo.getUserName(), groupId, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "deleteGroup onYiSuccess response=" + response);
                // This reply is never parsed. Success and failure both deliver a null payload, so
                // the caller tells them apart only by the code, for example onResult(20000, null)
                // against onResult(-1, null) when "code" is absent.
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    callback.onResult(code, null);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "onYiFailure" + " statusCode = " + statusCode + " response = "
                        + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 获取群组下的设备列表
     */
    public void getGroupDevices(final String groupId, final CloudCallback<GetGroupDevicesResponse> callback) {
        AntsLog.d("UserGroupsManager", "getGroupDevices groupId=" + groupId);
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // Reads one group's device list. The handling matches getUserGroupInfo, with
        // GetGroupDevicesResponse as the target type.
        apiGroup.getGroupDevices(userInfo.getUserName(), groupId, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "getGroupDevices onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    // Only the 20000 branch builds a bean. A non-success reply is never handed to
                    // Gson, so its fields never reach the caller.
                    GetGroupDevicesResponse deviceInfo = new Gson().fromJson(response.toString(),
                            GetGroupDevicesResponse.class);
                    if (deviceInfo != null) {
                        callback.onResult(code, deviceInfo);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "onYiFailure" + " statusCode = " + statusCode + " response = "
                        + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 获取群组设置信息
     */
    public void getGroupSettingInfo(final String groupId, final CloudCallback<GetGroupSettingInfoResponse> callback) {
        AntsLog.d("UserGroupsManager", "getGroupSettingInfo groupId=" + groupId);
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // The request goes through loadGroupDetail, and the full reply is mapped onto
        // GetGroupSettingInfoResponse.
        apiGroup.loadGroupDetail(userInfo.getUserName(), groupId, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "getGroupSettingInfo onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    GetGroupSettingInfoResponse deviceInfo = new Gson().fromJson(response.toString(),
                            GetGroupSettingInfoResponse.class);
                    if (deviceInfo != null) {
                        callback.onResult(code, deviceInfo);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "getGroupSettingInfo onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 设置群组下的设备信息
     */
    public void updateGroupDevInfo(String groupId, String devUid, String devName, int state,
                                   final CloudCallback<String> callback) {
        AntsLog.d("UserGroupsManager", "updateGroupDevInfo groupId=" + groupId + " devUid=" + devUid + " devName="
                + devName + " devState=" + state);
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // state is forwarded as an int with no range check here. Which values are valid is
        // enforced on the server side, whose code comes back in onResult.
        apiGroup.updateGroupDevice(userInfo.getUserName(), groupId, devUid, devName, state, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "updateGroupDevInfo onYiSuccess response=" + response);
                // As with the other update calls, the body is only logged and the code is the
                // whole result.
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    callback.onResult(code, null);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "updateGroupDevInfo onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 删除群组内的设备
     */
    public void deleteGroupDev(String groupId, String devUid, final CloudCallback<String> callback) {
        AntsLog.d("UserGroupsManager", "deleteGroupDev groupId=" + groupId + " devUid=" + devUid);
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // Removes the device named by devUid from the given group. Both ids are passed on
        // unvalidated, and a null id reaches ServerApi as is.
        apiGroup.deleteGroupDevice(userInfo.getUserName(), groupId, devUid, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "deleteGroupDev onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    callback.onResult(code, null);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "deleteGroupDev onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 添加群组新设备
     */
    public void addGroupDev(String groupId, String devUid, String devName,
                                final CloudCallback<String> callback) {
        AntsLog.d("UserGroupsManager", "addGroupDev groupId=" + groupId + " devUid=" + devUid + " devName=" + devName);
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        apiGroup.addGroupDevice(userInfo.getUserName(), groupId, devUid, devName, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "addGroupDev onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                // Unlike the other write calls, success carries a payload: groupState is read from
                // the top level of the reply and turned into text.
                if (code == 20000) {
                    // optInt defaults to 0 here, so a reply without the field gives "0", the same
                    // text a real state of 0 gives. "groupState":3 gives "3".
                    int groupState = response.optInt("groupState");
                    callback.onResult(code, groupState + "");
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "addGroupDev onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 提交群组认证信息
     */
    public void updateGroupAuthInfo(final String groupId, final String cellPhone, final String identifyLocation,
                                       final String identifyImg, final String identifyIdImgFront, final String identifyIdImgBack, final CloudCallback<String> callback) {
        AntsLog.d("UserGroupsManager", "updateGroupAuthInfo groupId=" + groupId);
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // All six identity fields go to submitGroupAuth in one request. The image arguments are
        // plain strings and are sent in whatever form the caller supplies.
        apiGroup.submitGroupAuth(userInfo.getUserName(), groupId, cellPhone, identifyLocation, identifyImg, identifyIdImgFront, identifyIdImgBack, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "updateGroupAuthInfo onYiSuccess response=" + response);
                // The reply body is not parsed beyond the code. To read the submitted
                // authentication back, getGroupAuthInfo is the matching query.
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    callback.onResult(code, null);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "updateGroupAuthInfo onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 查看群组认证结果
     */
    public void getGroupAuthInfo(final String groupId, final CloudCallback<GetGroupAuthResponse> callback) {
        AntsLog.d("UserGroupsManager", "getGroupAuthInfo groupId=" + groupId);
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        apiGroup.getGroupAuth(userInfo.getUserName(), groupId, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "getGroupAuthInfo onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    // On success the whole reply is mapped onto GetGroupAuthResponse. If Gson
                    // returns null, the caller gets onResult(20000, null), the same shape as a
                    // failed parse.
                    GetGroupAuthResponse deviceInfo = new Gson().fromJson(response.toString(), GetGroupAuthResponse.class);
                    if (deviceInfo != null) {
                        callback.onResult(code, deviceInfo);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                // The log line carries both statusCode and the response text, but the callback
                // receives only statusCode.
                AntsLog.d("UserGroupsManager", "getGroupAuthInfo onYiFailure" + " statusCode = " + statusCode + " response = " + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 获取群组成员列表
     */
    public void getUserGroupMembers(String groupId, final CloudCallback<GroupMembersInfo> callback) {
        AntsLog.d("UserGroupsManager", "getUserGroupMembers");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // groupId picks the group, and the current user's name goes first as in every call. The
        // member list comes back inside GroupMembersInfo.
        apiGroup.getGroupMembers(userInfo.getUserName(), groupId, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "getUserGroupMembers onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    // Same success and null-fallback handling as the other list queries.
                    GroupMembersInfo deviceInfo = new Gson().fromJson(response.toString(), GroupMembersInfo.class);
                    if (deviceInfo != null) {
                        callback.onResult(code, deviceInfo);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "getUserGroupMembers onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 群组成员信息
     */
    public void getGroupMemberInfo(final String groupId, String userId, final CloudCallback callback) {
        AntsLog.d("UserGroupsManager", "getGroupMemberInfo");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // userId names the member to look up, and the current user's name still identifies who
        // makes the request.
        apiGroup.getGroupMember(userInfo.getUserName(), groupId, userId, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "getGroupMemberInfo onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    // The callback is a raw CloudCallback, so the payload type is not checked at
                    // compile time. On success it is a UserGroupMemberInfo, passed on without the
                    // null check the other query methods make.
                    UserGroupMemberInfo deviceInfo = new Gson().fromJson(response.toString(), UserGroupMemberInfo.class);
                    callback.onResult(code, deviceInfo);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "getGroupMemberInfo onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 删除群组成员信息
     */
    public void deleteGroupMembers(String groupId, String userId, final CloudCallback callback) {
        AntsLog.d("UserGroupsManager", "deleteGroupMembers");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // userId names the member to remove, separate from the requesting user's name sent first.
        apiGroup.deleteGroupMember(userInfo.getUserName(), groupId, userId, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "deleteGroupMembers onYiSuccess response=" + response);
                // Only the code tells the caller whether the member was removed, and the payload
                // is null on every path.
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    callback.onResult(code, null);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "deleteGroupMembers onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 添加群组成员信息
     */
    public void addGroupMember(String groupId, String userNmae, String age, String gender, final CloudCallback callback) {
        AntsLog.d("UserGroupsManager", "addGroupMember");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // The new member is described only by name, age and gender, and no member id is sent,
        // unlike updateGroupMember. Age and gender are strings forwarded exactly as given.
        apiGroup.addGroupMember(userInfo.getUserName(), groupId, userNmae, age, gender, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "addGroupMember onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    callback.onResult(code, null);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "addGroupMember onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 修改群组成员信息
     */
    public void updateGroupMember(String groupId, String userId, String userName, String age, String gender, final CloudCallback callback) {
        AntsLog.d("UserGroupsManager", "updateGroupMember");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // userId selects the member to change, and the name, age and gender given replace what the
        // server stores for that member, as far as this call is concerned.
        apiGroup.updateGroupMember(userInfo.getUserName(), groupId, userId, userName, age, gender, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "updateGroupMember onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    callback.onResult(code, null);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "updateGroupMember onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * Forwards to updateGroupMember by position: nickName fills the userName slot, memType the age
     * slot and memState the gender slot. Results and codes are exactly those of updateGroupMember.
     */
    public void modifyGroupMember(String groupId, String memUserId, String nickName, String memType, String memState, final CloudCallback callback) {
        updateGroupMember(groupId, memUserId, nickName, memType, memState, callback);
    }

    /**
     * 移交群组所有者
     */
    public void ownerTransfer(String groupId, String userId, String uuid, final CloudCallback callback) {
        AntsLog.d("UserGroupsManager", "ownerTransfer");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // userId and uuid are both forwarded unchanged to transferGroupOwner, and neither is
        // checked for null here.
        apiGroup.transferGroupOwner(userInfo.getUserName(), groupId, userId, uuid, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "ownerTransfer onYiSuccess response=" + response);
                // A successful transfer is reported as onResult(20000, null). Nothing in this
                // class updates local state afterwards, so callers reload group data themselves if
                // they need it.
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    callback.onResult(code, null);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "ownerTransfer onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 获取群组云状态信息
     */
    public void getGroupCloudStateInfo(String groupId, String uid, long startTime, long endTime,
                                       int showDetail, final CloudCallback<GetGroupCloudStateResponse> callback) {
        UserInfo userInfo = UserManager.getInstance().getUser();
        // Unlike every other method here, this one builds a PlatformApi and calls getDeviceStats
        // instead of using ServerApi. It is still signed with the same token pair.
        PlatformApi api = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
        AntsLog.d("UserGroupsManager", "getGroupCloudStateInfo startTime=" + startTime + " endTime="
                + endTime + " showDetail=" + showDetail);
        // startTime and endTime are passed as longs with no ordering or unit check, and showDetail
        // as an int. The time window and the level of detail are interpreted on the other side.
        api.getDeviceStats(userInfo.getUserName(), groupId, uid, startTime, endTime, showDetail, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "getGroupCloudStateInfo onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    // On success the whole reply is mapped onto GetGroupCloudStateResponse, with
                    // the same null fallback as the other queries.
                    GetGroupCloudStateResponse deviceInfo = new Gson().fromJson(response.toString(),
                            GetGroupCloudStateResponse.class);
                    if (deviceInfo != null) {
                        callback.onResult(code, deviceInfo);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "getGroupCloudStateInfo onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * 修改群组信息
     */
    public void updateGroupInfo(String groupId, String groupNickName, String groupAvatar,  final CloudCallback callback) {
        AntsLog.d("UserGroupsManager", "updateGroupInfo");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        // The nick name and avatar go in the same request, and this method does not merge them
        // with values already stored.
        apiGroup.updateGroup(userInfo.getUserName(), groupId, groupNickName, groupAvatar, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "updateGroupInfo onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                if (code == 20000) {
                    callback.onResult(code, null);
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                AntsLog.d("UserGroupsManager", "updateGroupInfo onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * Reads one device of a group through getGroupDevice and maps the full reply onto
     * GetGroupDevLiveResponse. It uses the same 20000 check and null fallback as the other query
     * methods.
     */
    public void getGroupDevLiveInfo(String groupId, String uid, final CloudCallback<GetGroupDevLiveResponse> callback) {
        AntsLog.d("UserGroupsManager", "getGroupDevLiveInfo");
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi apiGroup = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        apiGroup.getGroupDevice(userInfo.getUserName(), groupId, uid, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("UserGroupsManager", "getGroupDevLiveInfo onYiSuccess response=" + response);
                int code = response.optInt("code", -1);
                // Any non-success code, including -1 for a reply without "code", reaches the
                // caller with a null payload.
                if (code == 20000) {
                    GetGroupDevLiveResponse deviceInfo = new Gson().fromJson(response.toString(), GetGroupDevLiveResponse.class);
                    if (deviceInfo != null) {
                        callback.onResult(code, deviceInfo);
                    } else {
                        callback.onResult(code, null);
                    }
                } else {
                    callback.onResult(code, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                // The string path reports statusCode with a null payload, as in every method of
                // this class.
                AntsLog.d("UserGroupsManager", "getGroupDevLiveInfo onYiFailure response=" + response);
                callback.onResult(statusCode, null);
            }
        });
    }
}
