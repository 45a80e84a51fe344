package com.dorvania.yicamera.dialog;

/**
 * Reports the start, success or failure of a load.
 */
public interface LoadCallback<T> {

    void onStart();

    void onSuccess(T bean);

    void onFailure();
}
