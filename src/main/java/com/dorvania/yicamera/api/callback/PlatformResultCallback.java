/*
 * Reads an OkHttp response body as a string and splits the JSON envelope by its code. Code 20000
 * hands the data object to onData. Any other code goes to onCodeError with data as text. An empty
 * body, bad JSON or a transport error goes to onException. parseNetworkResponse produces the
 * string that onResponse passes to parseResponse.
 */
package com.dorvania.yicamera.api.callback;

import android.text.TextUtils;

import com.syvolin.log.AntsLog;
import com.zhy.http.okhttp.callback.Callback;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class PlatformResultCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response) throws Exception {
        return readBody(response);
    }

    public final String readBody(Response response) {
        String bodyString = null;
        try {
            bodyString = response.body().string();
            AntsLog.d("PlatformJsonCallback", "---Http response--" + bodyString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bodyString;
    }

    public final void parseResponse(String bodyString) {
        String data = null;
        JSONObject dataJson = null;
        int code = -1;
        if (TextUtils.isEmpty(bodyString)) {
            onException(new UnsupportedEncodingException("Error decoding string"));
        } else {
            try {
                JSONObject jsonResult = new JSONObject(bodyString);
                // A missing or non-numeric code reads as 0, which is not 20000, so such a body
                // ends in onCodeError.
                code = jsonResult.optInt("code");
                // data is read twice: as an object for onData, which is null when data is not an
                // object, and as text for onCodeError, where an object or array arrives in its
                // string form.
                dataJson = jsonResult.optJSONObject("data");
                data = jsonResult.optString("data", null);
                if (code != 20000) {
                    onCodeError(code, data);
                } else {
                    onData(dataJson);
                }
            } catch (Exception e) {
                onException(e);
            }
        }
    }

    public abstract void onData(JSONObject data);

    @Override
    public void onResponse(String response) {
        parseResponse(response);
    }

    public abstract void onCodeError(int code, String bodyString);

    public abstract void onException(Exception e);

    @Override
    public final void onError(Call call, Exception e) {
        onException(e);
    }

}
