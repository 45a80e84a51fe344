package com.dorvania.yicamera.api.http;

import android.os.Bundle;

import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.IntEvent;
import com.syvolin.log.AntsLog;

public abstract class CloudCallback<T> {

    public abstract void onSuccess(int code, T t);

    /**
     * The result of a request. -10002, the code the clients give a request that got no usable
     * answer, goes to onError as elsewhere; any server answer goes to onSuccess with its code,
     * which may be a failure code (the result is then usually null).
     */
    public void onResult(int code, T t) {
        if (code == -10002) {
            onError(code, null);
        } else {
            onSuccess(code, t);
        }
    }

    /** A request that got no usable answer. Some implementors take it as onFailure. */
    public void onError(int errorCode, Bundle extras) {
        onFailure(errorCode, extras);
    }

    public void onFailure(int errorCode, Bundle extras) {
    }

    public void onTokenExpired() {
        AntsLog.D("CheckTokenPassword [MI] server token is expire.");
        RxBus.getInstance().post(new IntEvent(1));
    }

}
