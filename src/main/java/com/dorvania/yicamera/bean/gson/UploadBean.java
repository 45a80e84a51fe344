/*
 * Plain holder of three URLs from one reply, with no logic and no getters.
 */
package com.dorvania.yicamera.bean.gson;

/**
 * The reply to a presigned upload request (field names are its JSON keys): where to PUT the file,
 * where it can be downloaded and the page that shares it.
 */
public class UploadBean {
    public String uploadUrl;
    public String downloadUrl;
    public String videoShareUrl;
}
