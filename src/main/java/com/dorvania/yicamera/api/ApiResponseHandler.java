/*
 * Adapts the loopj JSON response handler so subclasses see just two callbacks. A successful JSON
 * object goes to handleJsonResult. Every other success or failure body is turned into its string
 * form, or null when the body was null, and goes to handleStringResult. Each override is final and
 * calls its super method first, so subclasses cannot bypass this routing. After a JSON success the
 * handler also reads the object's code and, for two server codes, posts an IntEvent on the shared
 * RxBus.
 */
package com.dorvania.yicamera.api;

import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.IntEvent;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.syvolin.log.AntsLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ApiResponseHandler extends JsonHttpResponseHandler {

    public abstract void handleStringResult(int statusCode, String content);

    public abstract void handleJsonResult(int statusCode, JSONObject res);

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        super.onSuccess(statusCode, headers, response);
        // A JSON array arrives only as text, so a caller that needs the array must parse the
        // string again.
        handleStringResult(statusCode, response == null ? null : response.toString());
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, String responseString) {
        super.onSuccess(statusCode, headers, responseString);
        handleStringResult(statusCode, responseString);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        super.onFailure(statusCode, headers, responseString, throwable);
        handleStringResult(statusCode, responseString);
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        // Failure bodies go to handleStringResult even when they are JSON objects, so
        // handleJsonResult only ever sees successes.
        handleStringResult(statusCode, errorResponse == null ? null : errorResponse.toString());
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        super.onFailure(statusCode, headers, throwable, errorResponse);
        handleStringResult(statusCode, errorResponse == null ? null : errorResponse.toString());
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, JSONObject res) {
        super.onSuccess(statusCode, headers, res);
        handleJsonResult(statusCode, res);
        // The event is posted after handleJsonResult has returned. optInt yields 0 for a
        // non-numeric code, so such a body posts nothing.
        if (res != null && res.has("code")) {
            if (res.optInt("code") == 20202) {
                AntsLog.D("CheckTokenPassword [NIMBUS] server token is expire.");
                RxBus.getInstance().post(new IntEvent(2));
            } else if (res.optInt("code") == 20253) {
                AntsLog.D("CheckAccount [NIMBUS] server account delete.");
                RxBus.getInstance().post(new IntEvent(3));
            }
        }
    }

}
