/*
 * Pairs one member bean, the same type GroupMembersInfo uses, with a separate nickName string from
 * the same reply.
 */
package com.dorvania.yicamera.bean.gson;

/**
 * The reply for one group member (field names are its JSON keys).
 */
public class UserGroupMemberInfo {
    private GroupMembersInfo.MembersBean member;
    private String nickName;

    public GroupMembersInfo.MembersBean getMember() {
        return member;
    }

    public String getNickName() {
        return nickName;
    }
}
