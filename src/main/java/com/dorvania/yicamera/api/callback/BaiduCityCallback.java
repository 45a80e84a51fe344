/*
 * Reads an OkHttp response body as a string and turns its JSON into one of three callbacks. Status
 * 0 sends the result object's cityCode to onSuccess. Any other status sends the status and the
 * result object's text to onStatusError. An empty body, bad JSON or a transport error goes to
 * onException. parseNetworkResponse produces the string that onResponse then hands to
 * parseResponse.
 */
package com.dorvania.yicamera.api.callback;

import android.text.TextUtils;

import com.syvolin.log.AntsLog;
import com.zhy.http.okhttp.callback.Callback;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class BaiduCityCallback extends Callback<String> {


    @Override
    public String parseNetworkResponse(Response response) throws Exception{
        return readBody(response);
    }

    public final String readBody(Response response) {
        String bodyString = null;
        try {
            // A failure while reading is only printed, so null is returned and parseResponse later
            // reports it as the empty-body exception.
            bodyString = response.body().string();
            AntsLog.d("BaiduCallback", "---Http response--" + bodyString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bodyString;
    }

    public final void parseResponse(String bodyString) {
        String cityName = null;
        int status = -1;
        JSONObject resultJson = null;
        if (TextUtils.isEmpty(bodyString)) {
            onException(new UnsupportedEncodingException("Error decoding string"));
        } else {
            try {
                JSONObject jsonResult = new JSONObject(bodyString);
                status = jsonResult.optInt("status");
                resultJson = jsonResult.optJSONObject("result");
                // When result is absent, optJSONObject gives null and this call throws. The catch
                // then reports it through onException instead of onSuccess or onStatusError. A
                // missing cityCode reaches onSuccess as null.
                cityName = resultJson.optString("cityCode", null);
                if (status == 0) {
                    onSuccess(cityName);
                } else {
                    onStatusError(status, resultJson.toString());
                }
            } catch (Exception e) {
                onException(e);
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

    public abstract void onSuccess(String cityName);

    public abstract void onStatusError(int status, String bodyString);

    public abstract void onException(Exception e);

}
