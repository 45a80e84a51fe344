/*
 * Wraps a group's authentication details in a nested bean. Both classes are Serializable, so the
 * reply can be serialized as a whole.
 */
package com.dorvania.yicamera.bean.gson;

import java.io.Serializable;

/**
 * The reply with a group's authentication (field names are its JSON keys).
 */
public class GetGroupAuthResponse implements Serializable {
    private GroupAuthInfoBean groupAuthInfo;

    public GroupAuthInfoBean getGroupAuthInfo() {
        return groupAuthInfo;
    }

    /**
     * Carries the organisation and class names and the class contact's name and phone, each read
     * through its getter.
     */
    public static class GroupAuthInfoBean implements Serializable {
        private String orgName;
        private String orgLicenseNo;
        private String className;
        private String classContactName;
        private String classContactPhone;

        public String getOrgName() {
            return orgName;
        }

        public String getClassName() {
            return className;
        }

        public String getClassContactName() {
            return classContactName;
        }

        public String getClassContactPhone() {
            return classContactPhone;
        }
    }
}
