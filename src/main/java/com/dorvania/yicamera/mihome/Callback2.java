/*
 * Receives one request outcome: a parsed value, or an error code with an optional message.
 */
package com.dorvania.yicamera.mihome;

public interface Callback2<T> {
    public void onSuccess(T obj);
    public void onFailure(int error_code, String errorMessage);
}
