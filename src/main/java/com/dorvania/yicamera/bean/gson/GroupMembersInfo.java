/*
 * Lists group members. Only the nested MembersBean is Serializable, so single members can be
 * serialized while this list wrapper cannot.
 */
package com.dorvania.yicamera.bean.gson;

import java.io.Serializable;
import java.util.List;

/**
 * The reply listing a group's members (field names are its JSON keys).
 */
public class GroupMembersInfo {
    private List<MembersBean> members;

    public List<MembersBean> getMembers() {
        return members;
    }

    /**
     * GetGroupSettingInfoResponse and UserGroupMemberInfo also use this bean as their member
     * field. memGroupId is a String here, although group ids in the other beans are ints.
     */
    public static class MembersBean implements Serializable {
        private int memUserId;
        private String memGroupId;
        private String memNickName;
        private String memAvatarUrl;
        private String memMemo;
        private int memType;
        private int memState;

        public int getMemUserId() {
            return memUserId;
        }

        public String getMemGroupId() {
            return memGroupId;
        }

        public String getMemNickName() {
            return memNickName;
        }

        public String getMemAvatarUrl() {
            return memAvatarUrl;
        }

        public String getMemMemo() {
            return memMemo;
        }

        public int getMemType() {
            return memType;
        }

        public int getMemState() {
            return memState;
        }
    }
}
