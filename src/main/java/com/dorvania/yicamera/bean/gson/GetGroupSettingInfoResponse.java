/*
 * Bundles three nested parts of a settings reply: the group bean with its name, notice and member
 * count, a stats bean with memCreateCnt, and the asking user's member entry.
 */
package com.dorvania.yicamera.bean.gson;

/**
 * The reply with a group's settings (field names are its JSON keys): the group, its member counts
 * and the asking user's membership.
 */
public class GetGroupSettingInfoResponse {
    private GroupBean group;
    private MemStatsBean memStats;
    /**
     * Reuses the member bean of GroupMembersInfo, so the same getters serve this reply and the
     * member list.
     */
    private GroupMembersInfo.MembersBean member;

    public GroupBean getGroup() {
        return group;
    }

    public MemStatsBean getMemStats() {
        return memStats;
    }

    public GroupMembersInfo.MembersBean getMember() {
        return member;
    }

    public static class GroupBean {
        private String groupName;
        private String groupNotification;
        private int groupMemCnt;

        public String getGroupName() {
            return groupName;
        }

        public String getGroupNotification() {
            return groupNotification;
        }

        public int getGroupMemCnt() {
            return groupMemCnt;
        }
    }

    public static class MemStatsBean {
        private int memCreateCnt;

        public int getMemCreateCnt() {
            return memCreateCnt;
        }
    }
}
