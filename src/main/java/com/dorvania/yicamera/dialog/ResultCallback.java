package com.dorvania.yicamera.dialog;

/**
 * Reports the successful result of a load; onStart is the failure path (some callers implement
 * it as onFailure, which it hands on to).
 */
public interface ResultCallback<T> {

    default void onStart() {
        onFailure();
    }

    void onSuccess(T bean);

    default void onFailure() {
    }
}
