/*
 * Push notification settings: a flag, switches for push and for audio, and a token.
 */
package com.dorvania.yicamera.bean;

public class PushConfig {
    public String flag;
    public boolean pushEnabled;
    public boolean audioEnabled;
    public String token;
}
