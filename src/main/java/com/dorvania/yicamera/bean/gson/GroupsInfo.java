/*
 * Lists the user's groups. Each nested bean carries an id, a name, an avatar URL and a member
 * count, read only through getters.
 */
package com.dorvania.yicamera.bean.gson;

import java.util.List;

/**
 * The reply listing the user's groups (field names are its JSON keys).
 */
public class GroupsInfo {
    private List<GroupsBean> groups;

    public List<GroupsBean> getGroups() {
        return groups;
    }

    public static class GroupsBean {
        /**
         * An int id, the same type CreateGroupResponse gives for a new group.
         */
        private int id;
        private String groupName;
        private String groupAvatarUrl;
        private int groupMemCnt;

        public int getId() {
            return id;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getGroupAvatarUrl() {
            return groupAvatarUrl;
        }

        public int getGroupMemCnt() {
            return groupMemCnt;
        }
    }
}
