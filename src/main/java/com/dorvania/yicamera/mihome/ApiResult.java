/*
 * Carries one HTTP outcome (success flag, status code, raw body) together with its parser and
 * callback from the background call in MiHomeRemoteApi.request to the main-thread handler.
 */
package com.dorvania.yicamera.mihome;

class ApiResult {
    final MiHomeRemoteApi owner;
    boolean success;
    int code;
    byte[] body;
    MiHomeRemoteApi.ResponseParser parser;
    Callback2 callback;

    public ApiResult(MiHomeRemoteApi owner, boolean success, int code, byte[] body, MiHomeRemoteApi.ResponseParser parser, Callback2 callback) {
        this.owner = owner;
        this.success = success;
        this.code = code;
        this.body = body;
        this.parser = parser;
        this.callback = callback;
    }
}
