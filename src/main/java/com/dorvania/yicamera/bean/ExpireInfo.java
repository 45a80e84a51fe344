/*
 * Pairs an expiry time with a flag saying whether it has already passed.
 */
package com.dorvania.yicamera.bean;

public class ExpireInfo {
    public long expireTime;
    public boolean expired;
}
