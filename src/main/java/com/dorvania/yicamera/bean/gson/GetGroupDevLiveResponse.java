package com.dorvania.yicamera.bean.gson;

/**
 * The reply for one live group device; nothing reads its content yet.
 */
public class GetGroupDevLiveResponse {
}
