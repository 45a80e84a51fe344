package com.dorvania.yicamera.api.http;

import android.os.Bundle;

import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.IntEvent;
import com.syvolin.log.AntsLog;

public abstract class CloudCallback<T> {

    public abstract void onSuccess(int code, T t);

    public abstract void onError(int errorCode, Bundle extras);

    public void onTokenExpired() {
        AntsLog.D("CheckTokenPassword [MI] server token is expire.");
        RxBus.getInstance().post(new IntEvent(1));
    }

}
