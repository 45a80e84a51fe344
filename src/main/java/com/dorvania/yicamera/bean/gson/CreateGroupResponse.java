/*
 * Wraps the new group in a nested bean whose only readable value is its id, through
 * getGroup().getId().
 */
package com.dorvania.yicamera.bean.gson;

/**
 * The reply to creating a group (field names are its JSON keys).
 */
public class CreateGroupResponse {
    private GroupBean group;

    public GroupBean getGroup() {
        return group;
    }

    public static class GroupBean {
        private int id;

        public int getId() {
            return id;
        }
    }
}
