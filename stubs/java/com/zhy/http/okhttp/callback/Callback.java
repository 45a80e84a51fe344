// Stand-in for okhttputils 2.3: com.zhy.http.okhttp.callback.Callback, the result handler of a
// request (the pre-2.4 form, whose methods take no request id).
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Lacks the library's onBefore, onAfter and inProgress hooks.
 */
public abstract class Callback<T> {

    /**
     * Runs on the network thread and turns the response into the result handed to onResponse.
     */
    public abstract T parseNetworkResponse(Response response) throws Exception;

    public abstract void onError(Call call, Exception e);

    public abstract void onResponse(T response);
}
