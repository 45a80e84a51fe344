package com.dorvania.yicamera.dialog;

/**
 * Reports a load: onSuccess with the data, onStart when the load failed, onFailure when the data
 * changed afterwards and is to be loaded again. The data-changed event is also sent as
 * onDataChanged and implemented by some callers as onUpdate; both lead to onFailure. Callers
 * that implement no onStart get the failure as onFailure.
 */
public interface LoadCallback<T> {

    default void onStart() {
        onFailure();
    }

    void onSuccess(T bean);

    void onFailure();

    default void onDataChanged() {
        onUpdate();
    }

    default void onUpdate() {
        onFailure();
    }
}
