// Stand-in for okhttputils 2.3: com.zhy.http.okhttp.request.RequestCall, one built request. execute
// enqueues it on the shared OkHttpClient; the callback parses the response on OkHttp's thread and
// gets onResponse or onError on the main thread. A null callback sends the request and drops the
// answer.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

    public <T> void execute(final Callback<T> callback) {
        final OkHttpUtils utils = OkHttpUtils.getInstance();
        utils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                if (callback != null) {
                    utils.getDelivery().post(() -> callback.onError(call, e));
                }
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (callback == null) {
                        return;
                    }
                    if (call.isCanceled()) {
                        throw new IOException("Canceled!");
                    }
                    if (!response.isSuccessful()) {
                        throw new IOException("request failed, response's code is : " + response.code());
                    }
                    final T result = callback.parseNetworkResponse(response);
                    utils.getDelivery().post(() -> callback.onResponse(result));
                } catch (final Exception e) {
                    utils.getDelivery().post(() -> callback.onError(call, e));
                } finally {
                    response.close();
                }
            }
        });
    }
}
