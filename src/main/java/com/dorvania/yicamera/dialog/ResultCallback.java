package com.dorvania.yicamera.dialog;

/**
 * Reports the start and the successful result of a load.
 */
public interface ResultCallback<T> {

    void onStart();

    void onSuccess(T bean);
}
