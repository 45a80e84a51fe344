package com.dorvania.yicamera.api.http;

import android.os.Bundle;

import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.IntEvent;
import com.syvolin.log.AntsLog;

public abstract class CloudCallback<T> {

    public abstract void onSuccess(int code, T t);

    /**
     * The result of a request: 20000, or any code that comes with a result for onSuccess to
     * examine (a verify answering false, an empty password), goes to onSuccess; a failure without
     * a result, a server's failure code or -10002 for a request that got no usable answer, goes
     * to onError.
     */
    public void onResult(int code, T t) {
        if (code == 20000 || t != null) {
            onSuccess(code, t);
        } else {
            onError(code, null);
        }
    }

    /** A request that failed. Some implementors take it as onFailure. */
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
