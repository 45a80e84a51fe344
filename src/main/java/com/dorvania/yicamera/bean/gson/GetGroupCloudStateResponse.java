package com.dorvania.yicamera.bean.gson;

/**
 * The reply with the cloud state of a group device; nothing reads its content yet.
 */
public class GetGroupCloudStateResponse {
}
