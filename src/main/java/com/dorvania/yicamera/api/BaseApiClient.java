/*
 * Holds the shared HTTP client, picks hosts by region, and signs requests for the API classes. It
 * also makes device, upgrade, app config and log calls of its own. A call builds an ordered
 * parameter map and may sign it with signParams. It picks a host through buildPltUrl, buildApiUrl
 * or getLogBaseUrl from the region RegionHelper reports, then sends a GET on the one static
 * client. Hosts built here pass through host(), so the yicamera.server property redirects them all
 * at once. Headers and the user agent set on the client apply to every instance.
 */
package com.dorvania.yicamera.api;

import android.text.TextUtils;

import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.HmacSha1Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.syvolin.log.AntsLog;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class BaseApiClient {
    /**
     * Used for the token parameter and the signing key; both stay null unless the two-argument
     * constructor runs.
     */
    protected String token;
    protected String secret;

    /**
     * The client is static, so every instance and subclass shares it along with its headers, user
     * agent and timeouts. The arguments are loopj's fixNoHttpResponseException flag, the HTTP port
     * and the HTTPS port.
     */
    protected static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    static {
        // This block runs once, at class load and before any request. Values are in milliseconds:
        // 15 s to connect and 20 s for the response.
        client.setTimeout(15 * 1000);
        client.setResponseTimeout(20 * 1000);
    }

    /**
     * The header goes onto the shared client, so every later request from any API class carries
     * it.
     */
    public static void addHeader(String key, String value) {
        client.addHeader(key, value);
    }

    public static void setUserAgent(String userAgent) {
        client.setUserAgent(userAgent);
    }


    public BaseApiClient() {

    }

    public BaseApiClient(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /**
     * The system property yicamera.server (e.g. "http://127.0.0.1:PORT", the stand-in back end of
     * stubs/java/standin/backend) takes the place of the scheme and host of url when it is set.
     */
    public static String host(String url) {
        // The property is read on each call, so setting or clearing it at run time takes effect on
        // the next URL.
        String server = System.getProperty("yicamera.server");
        // The pattern matches the scheme, "://" and everything up to the first slash, so only
        // scheme and host are swapped and the path and query stay. The property is used as a
        // replacement string, so a "$" or backslash in it is read as a group reference or an
        // escape.
        return server == null ? url : url.replaceFirst("^[a-z]+://[^/]*", server);
    }

    protected String buildPltUrl(String path) {
        String url = "";
        // China is tested first, then USA, then Israel or EU; any other region falls to the last
        // host.
        if (RegionHelper.isChina())
            url = "https://plt-api.camcloud.example/" + path;
        else if (RegionHelper.isUsa())
            url = "https://plt-api-us.camcloud.example" + path;
        else if (RegionHelper.isIsrael() || RegionHelper.isEu())
            url = "https://plt-api-de.camcloud.example" + path;
        else
            url = "https://plt-api-sg.camcloud.example" + path;
        return host(url);
    }

    protected String buildApiUrl(String path) {
        String url = "";
        // Uses the same region order as buildPltUrl, but chooses among the API hosts.
        if (RegionHelper.isChina())
            url = "https://api.camcloud.example" + path;
        else if (RegionHelper.isUsa())
            url = "https://api.us.camcloud.example" + path;
        else if (RegionHelper.isIsrael() || RegionHelper.isEu())
            url = "https://api.eu.camcloud.example" + path;
        else
            url = "https://api.tw.camcloud.example" + path;
        return host(url);
    }

    public void post(String url, RequestParams requestParams, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        client.get(url, requestParams, (ResponseHandlerInterface) responseHandler);
    }

    /**
     * Builds the string to sign as name=value pairs joined by "&" in map order, and passes it with
     * the given key to HmacSha1Util.
     */
    public String signParams(LinkedHashMap<String, String> nameValuePairs, String secret) {
        String str = "";
        if (nameValuePairs != null) {
            // A null value is appended as the text "null" by string concatenation. For example,
            // seq=1 then userid=42 gives "&seq=1&userid=42".
            for (String name : nameValuePairs.keySet()) {
                str = str + "&" + name + "=" + nameValuePairs.get(name);
            }
        }
        // Dropping the leading "&" gives "seq=1&userid=42"; a null or empty map leaves an empty
        // string to sign.
        str = str.length() > 0 ? str.substring(1) : str;
        // The key is the argument, not the secret field; the callers shown pass the token and
        // secret joined by "&".
        return HmacSha1Util.hmacSha1Logged(str, secret);
    }

    public void editDevice(String userId, String uid, String deviceName, String deviceModel, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap();
        map.put("seq", "1");
        map.put("userid", userId);
        // The device calls send the token as a parameter too, so it sits inside the signed string
        // between userid and uid.
        map.put("token", token);
        map.put("uid", uid);
        map.put("name", deviceName);
        map.put("message", deviceModel);
        // The map is signed before the RequestParams is built, and add() then puts hmac outside
        // the signed pairs.
        String hmac = signParams(map, token + "&" + secret);
        RequestParams requestParams = new RequestParams(map);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v2/devices/edit"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v2/devices/edit", requestParams);
    }

    public void deleteDevice(String userId, String ignored, String uid, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap();
        map.put("seq", "1");
        map.put("userid", userId);
        map.put("token", token);
        map.put("uid", uid);
        String hmac = signParams(map, token + "&" + secret);
        RequestParams requestParams = new RequestParams(map);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v2/devices/del"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v2/devices/del", requestParams);
    }

    public void listDevices(String userId, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap();
        map.put("seq", "1");
        map.put("userid", userId);
        map.put("token", token);
        String hmac = signParams(map, token + "&" + secret);
        RequestParams requestParams = new RequestParams(map);
        requestParams.add("hmac", hmac);
        client.get(buildPltUrl("/v2/devices/list"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v2/devices/list", requestParams);
    }

    public void checkUpgrade(String version, String sname, String protocol, String uid,
                             com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        // No hmac is computed, and the request goes to buildApiUrl instead of the platform host.
        LinkedHashMap<String, String> map = new LinkedHashMap();
        map.put("version", version);
        map.put("uid", uid);
        map.put("sname", sname);
        map.put("protocol", protocol);
        RequestParams requestParams = new RequestParams(map);
        client.get(buildApiUrl("/vmanager/upgrade"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/vmanager/upgrade", requestParams);
    }

    public void getAppConfig(String userId, String appVersionCode, String isDogFooding, String imei, String language,
                             com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap();
        // Without a user id (null or empty), only location and language are sent; version and
        // isdogfood go out only with one.
        if (!TextUtils.isEmpty(userId)) {
            map.put("userid", userId);
            map.put("version", appVersionCode);
            map.put("isdogfood", isDogFooding);
        }
        // The imei argument is sent under the name location.
        map.put("location", imei);
        map.put("language", language);
        RequestParams requestParams = new RequestParams(map);
        // App config requests carry no hmac, so they work without a token or secret.
        client.get(buildPltUrl("/v5/app/config"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v5/app/config", requestParams);
    }

    public void getAppConfigWithCity(String userId, String appVersionCode, String isDogFooding, String imei,
                                     String language, String city, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap();
        if (!TextUtils.isEmpty(userId)) {
            map.put("userid", userId);
            map.put("version", appVersionCode);
            map.put("isdogfood", isDogFooding);
            // Like version, city is sent only when there is a user id.
            map.put("city", city);
        }
        map.put("location", imei);
        map.put("language", language);
        RequestParams requestParams = new RequestParams(map);
        client.get(buildPltUrl("/v5/app/config"), requestParams, (ResponseHandlerInterface) responseHandler);
        logRequest("/v5/app/config", requestParams);
    }

    /**
     * The app upgrade check is the app config request; the upgrade fields come in its data.
     */
    public void checkUpgrade(String userId, String appVersion, String isDogFooding, String location, String language,
                             com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        getAppConfig(userId, appVersion, isDogFooding, location, language, responseHandler);
    }

    /**
     * Reporting the app version and city is the app config request with the city.
     */
    public void uploadAppInfo(String userId, String appVersion, String isDogFooding, String location, String language,
                              String city, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        getAppConfigWithCity(userId, appVersion, isDogFooding, location, language, city, responseHandler);
    }

    protected String buildSignedUrl(String path, RequestParams params) {
        String signedUrl = path;
        // A null params returns the path unchanged; otherwise loopj appends the params as a query
        // with URL encoding turned on.
        if (params != null)
            signedUrl = AsyncHttpClient.getUrlWithQueryString(true, path, params);
        AntsLog.d("url", signedUrl);
        return signedUrl;
    }

    public String getSignedUrl(String path, RequestParams params) {
        // Unlike buildSignedUrl, this first turns the path into a full platform URL for the
        // current region.
        String signedUrl = AsyncHttpClient.getUrlWithQueryString(true, buildPltUrl(path), params);
        AntsLog.d("url", signedUrl);
        return signedUrl;
    }

    // Logs only the endpoint; the query carries the token and signature
    protected void logRequest(String path, RequestParams params) {
        AntsLog.d("url", buildPltUrl(path));
    }

    public void sendInfoLog(HashMap<String, String> commonParams, String message, com.loopj.android.http.AsyncHttpResponseHandler responseHandler) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // The common params go in first and data last. If commonParams already holds data, that
        // key keeps its place and its value becomes message. A null commonParams throws
        // NullPointerException at putAll.
        map.putAll(commonParams);
        map.put("data", message);
        RequestParams params = new RequestParams(map);
        // The log host also goes through host(), so the yicamera.server override applies here too.
        client.get(host(getLogBaseUrl()) + "/info.gif", params, (ResponseHandlerInterface) responseHandler);
        AntsLog.d("url", AsyncHttpClient.getUrlWithQueryString(true, getLogBaseUrl() + "/info.gif", params));
    }

    /**
     * Returns a new map in the same order without pairs whose value is null or empty. The argument
     * is not changed and must not be null.
     */
    protected LinkedHashMap<String, String> removeEmptyValues(LinkedHashMap<String, String> nameValuePairs) {
        LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
        for (String key : nameValuePairs.keySet()) {
            if (!TextUtils.isEmpty(nameValuePairs.get(key)))
                ordered.put(key, nameValuePairs.get(key));
        }
        return ordered;
    }

    private String getLogBaseUrl() {
        // Uses the same region order as the other host builders: China, USA, Israel or EU, then
        // everything else.
        if (RegionHelper.isChina())
            return "https://log.camcloud.example";
        else if (RegionHelper.isUsa())
            return "https://logus.camcloud.example";
        else if (RegionHelper.isIsrael() || RegionHelper.isEu())
            return "https://logeu.camcloud.example";
        else
            return "https://logas.camcloud.example";
    }
}
