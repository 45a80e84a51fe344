/*
 * Reads an OkHttp response body and, when its code is 0 and adInfos is present, uses Gson to
 * deserialize the whole body into the type argument T chosen by the subclass, then delivers it to
 * onData. A code of 0 without adInfos calls onData(null). Any other code goes to onCodeError with
 * the raw body. An empty body, bad JSON, a failed deserialization or a transport error goes to
 * onException. Delivery to onData happens after the try block.
 */
package com.dorvania.yicamera.api.callback;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvolin.log.AntsLog;
import com.zhy.http.okhttp.callback.Callback;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class SplashAdCallback<T> extends Callback<String> {


    @Override
    public String parseNetworkResponse(Response response) throws Exception{
        return readBody(response);
    }

    public final String readBody(Response response) {
        String bodyString = null;
        try {
            bodyString = response.body().string();
            AntsLog.d("SplashCallback", "---Http response--" + bodyString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bodyString;
    }

    public final void parseResponse(String bodyString) {
        int code = -1;
        T t = null;
        String adInfos = null;
        if (TextUtils.isEmpty(bodyString)) {
            onException(new UnsupportedEncodingException("Error decoding string"));
        } else {
            try {
                JSONObject jsonResult = new JSONObject(bodyString);
                // optInt gives 0 when code is missing, so a body without a code is handled as a
                // success.
                code = jsonResult.optInt("code");
                adInfos = jsonResult.optString("adInfos", null);
                if (code == 0) {
                    if (!TextUtils.isEmpty(adInfos)) {
                        // Resolve T from the concrete subclass to deserialize the whole body
                        Type type = null;
                        // The cast needs the runtime class to extend SplashAdCallback directly, as
                        // an anonymous new SplashAdCallback<Foo>() does. A class that extends
                        // another subclass has a plain Class as superclass, so the cast throws and
                        // the body ends in onException.
                        ParameterizedType parameterizedType = (ParameterizedType) getClass().getGenericSuperclass();
                        type = parameterizedType.getActualTypeArguments()[0];
                        t = new Gson().fromJson(bodyString, type);
                    }
                } else {
                    onCodeError(code, bodyString);
                }
            } catch (Exception e) {
                AntsLog.e("SplashCallback", "Error decode response string:" + bodyString);
                onException(e);
            }
        }
        // A zero code with empty adInfos yields onData(null). A failed deserialization leaves t
        // null and sends nothing here, since onException has already run.
        if (code == 0) {
            if (TextUtils.isEmpty(adInfos)) {
                onData(null);
            } else if (t != null) {
                onData(t);
            }
        }
    }

    @Override
    public void onResponse(String response) {
        parseResponse(response);
    }

    @Override
    public final void onError(Call call, Exception e) {
        onException(e);
    }

    public abstract void onData(T t);

    public abstract void onCodeError(int code, String bodyString);

    public abstract void onException(Exception e);

}
