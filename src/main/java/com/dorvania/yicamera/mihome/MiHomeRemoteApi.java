/*
 * Wraps a remote HTTP JSON API for devices, pin codes, bind keys, alert records, scenes and
 * firmware upgrades behind callback methods. Each public method builds a JSON data payload and a
 * ResponseParser, then hands both to request(), which sends clientId and accessToken with the call
 * on an IO thread. The raw response comes back on the main thread. There, handleResponse unwraps
 * the code/result envelope and runs the parser on the result text, or handleError reports an HTTP
 * or network failure. Payload-building failures in some methods call back at once on the caller's
 * thread, before any request is made.
 */
package com.dorvania.yicamera.mihome;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class MiHomeRemoteApi {
    /**
     * Turns the text of the envelope's result field into the typed value. Any JSONException it
     * throws is reported as error -1001 by handleResponse.
     */
    interface ResponseParser<T> {
        public T parse(String body) throws JSONException;
    }

    enum HttpMethod {
        GET,
        POST
    }

    private String logTag = "mihome-sdk";
    /**
     * clientId and accessToken go into every request, as query parameters for GET and as form
     * fields for POST.
     */
    private long clientId;
    private String accessToken;
    String sessionToken, userId;

    private Context context;
    /**
     * A single client is shared by all calls; the IO scheduler may run several of its calls at the
     * same time.
     */
    OkHttpClient httpClient;

    public MiHomeRemoteApi(Context context, long clientId, String accessToken) {
        this.context = context;
        this.clientId = clientId;
        this.accessToken = accessToken;
        httpClient = new OkHttpClient();
    }

    public void setCredentials(String userId, String sessionToken) {
        this.userId = userId;
        this.sessionToken = sessionToken;
    }

    /**
     * Sends an optional pid filter, a list of locally known dids and the current Wi-Fi's
     * ssid/bssid. A null array is left out, and the Wi-Fi pair is only sent when both strings are
     * non-empty.
     */
    public void fetchDeviceList(int[] pids, String[] localDids, String ssid, String bssid, Callback2<List<Device>> callback) {
        JSONObject data = new JSONObject();
        try {
            if (pids != null) {
                JSONArray p = new JSONArray();
                for (int pid : pids) p.put(pid);
                data.put("pid", p);
            }
            if (localDids != null) {
                JSONArray p = new JSONArray();
                for (String str : localDids) p.put(str);
                data.put("localDidList", p);
            }
            if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(bssid)) {
                data.put("ssid", ssid);
                // The bssid is uppercased, so aa:bb:cc is sent as AA:BB:CC.
                data.put("bssid", bssid.toUpperCase());
            }
        } catch (Exception e) {
            // The error is only printed; the request still goes out with whatever fields were put
            // before the failure.
            e.printStackTrace();
        }

        RequestParams params = new RequestParams();
        params.put("data", data.toString());

        request("/user/device_list", HttpMethod.POST, data.toString(), new ResponseParser<List<Device>>() {
            @Override
            public List<Device> parse(String body) throws JSONException {
                return parseBody(body);
            }

            // Expects result to be an object holding a list array; each element is mapped by
            // DeviceParser and kept in server order.
            public List<Device> parseBody(String body) throws JSONException {
                List<Device> devices = new ArrayList<Device>();
                JSONObject resp = new JSONObject(body);
                JSONArray list = resp.optJSONArray("list");
                for (int i = 0, len = list.length(); i < len; i++) {
                    JSONObject json = (JSONObject) list.get(i);
                    Device device = DeviceParser.parseDevice(json);
                    if (device != null) {
                        devices.add(device);
                    }
                }
                return devices;
            }
        }, callback);
    }

    /**
     * Posts a method name and its params array to the rpc path of one device. The result comes
     * back as raw JSON text for the caller to parse.
     */
    public void callRpc(String did, String method, JSONArray params, Callback2<String> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("method", method);
            data.put("params", params);
        } catch (Exception e) {
            //ignore
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("data", data.toString());

        request("/device/rpc/" + did, HttpMethod.POST, data.toString(), new ResponseParser<String>() {
            @Override
            public String parse(String body) throws JSONException {
                return parseBody(body);
            }

            public String parseBody(String body) throws JSONException {
                return body;
            }
        }, callback);
    }

    /**
     * Unbinds the device by did and returns the raw result text.
     */
    public void unbindDevice(String did, Callback2<String> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("did", did);
        } catch (Exception e) {
            //ignore
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("data", data.toString());

        request("/device/unbind", HttpMethod.POST, data.toString(), new ResponseParser<String>() {
            @Override
            public String parse(String body) throws JSONException {
                return parseBody(body);
            }

            public String parseBody(String body) throws JSONException {
                return body;
            }
        }, callback);
    }

    /**
     * Requests the device's password field. The pincode is only sent when it is non-null and
     * non-empty, while pinCheck is always true.
     */
    public void fetchYunyiPassword(String did, String pincode, Callback2<String> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("did", did);
            if (pincode != null && !pincode.equals("")) {
                data.put("pincode", pincode);
            }
            data.put("pinCheck", true);
        } catch (JSONException e) {
            // -32700 is reported synchronously and nothing is sent.
            callback.onFailure(-32700, null);
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("data", data.toString());

        // This call is a GET, so request() URL-encodes the data JSON into the query string instead
        // of a form body.
        request("/device/yunyi", HttpMethod.GET, data.toString(), new ResponseParser<String>() {
            @Override
            public String parse(String body) throws JSONException {
                return parseBody(body);
            }

            public String parseBody(String body) throws JSONException {
                JSONObject resp = new JSONObject(body);
                // A result without a password key yields an empty string rather than a failure.
                return resp.optString("password");
            }
        }, callback);
    }

    /**
     * Sends the new name inside a param object, together with the device's did, token, model and
     * pid, tagged with type modDevice. The Device object itself is left unchanged.
     */
    public void renameDevice(Device device, String name, Callback2<String> callback) {
        JSONObject data = new JSONObject();
        try {
            JSONObject param = new JSONObject();
            param.put("did", device.did);
            param.put("token", device.token);
            param.put("name", name);
            param.put("model", device.model);
            param.put("pid", device.pid);
            data.put("param", param);
            data.put("type", "modDevice");
        } catch (JSONException e) {
            // On this path a null callback is checked, so the method simply returns.
            if (callback != null) {
                callback.onFailure(-32700, null);
            }
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("data", data.toString());

        request("/device/mdata", HttpMethod.POST, data.toString(), new ResponseParser<String>() {
            @Override
            public String parse(String body) throws JSONException {
                return parseBody(body);
            }

            public String parseBody(String body) throws JSONException {
                return body;
            }
        }, callback);
    }

    /**
     * Returns the server's ret integer for the given pincode.
     */
    public void checkPinCode(String did, String pincode, Callback2<Integer> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("did", did);
            data.put("pincode", pincode);
        } catch (JSONException e) {
            callback.onFailure(-32700, null);
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("data", data.toString());

        request("/pincode/check", HttpMethod.POST, data.toString(), new ResponseParser<Integer>() {
            @Override
            public Integer parse(String body) throws JSONException {
                return parseBody(body);
            }

            public Integer parseBody(String body) throws JSONException {
                // An empty result text gives 0, and a result object without ret also gives 0
                // through optInt.
                if (TextUtils.isEmpty(body)) return 0;

                JSONObject obj = new JSONObject(body);
                return obj.optInt("ret");
            }
        }, callback);
    }

    /**
     * Sends the new and old pincode together; the response is parsed the same way as in
     * checkPinCode.
     */
    public void setPinCode(String did, String pincode, String oldPincode, Callback2<Integer> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("did", did);
            data.put("pincode", pincode);
            data.put("oldpincode", oldPincode);
        } catch (JSONException e) {
            callback.onFailure(-32700, null);
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("data", data.toString());

        request("/pincode/set", HttpMethod.POST, data.toString(), new ResponseParser<Integer>() {
            @Override
            public Integer parse(String body) throws JSONException {
                return parseBody(body);
            }

            public Integer parseBody(String body) throws JSONException {
                if (TextUtils.isEmpty(body)) return 0;

                JSONObject obj = new JSONObject(body);
                return obj.optInt("ret");
            }
        }, callback);
    }

    /**
     * A GET with no data, so only clientId and accessToken are sent. It returns bindkey, or an
     * empty string when that key is absent.
     */
    public void fetchBindKey(Callback2<String> callback) {
        RequestParams requestParams = new RequestParams();

        request("/user/get_bindkey", HttpMethod.GET, null, new ResponseParser<String>() {
            @Override
            public String parse(String body) throws JSONException {
                return parseBody(body);
            }

            public String parseBody(String body) throws JSONException {
                JSONObject resp = new JSONObject(body);
                return resp.optString("bindkey");
            }
        }, callback);
    }

    /**
     * Returns the whole result object for the caller to inspect.
     */
    public void checkBindKey(String bindkey, Callback2<JSONObject> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("bindkey", bindkey);
        } catch (Exception e) {
            //ignore
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("data", data.toString());

        request("/user/check_bindkey", HttpMethod.POST, data.toString(), new ResponseParser<JSONObject>() {
            @Override
            public JSONObject parse(String body) throws JSONException {
                return parseBody(body);
            }

            public JSONObject parseBody(String body) throws JSONException {
                return new JSONObject(body);
            }
        }, callback);
    }

    /**
     * Queries alert records of one model between timeStart and timeEnd for the given type and key.
     */
    public void fetchDeviceData(String model, String type, String key, long timeStart, long timeEnd, int limit, Callback2<List<AlertRecord>> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("model", model);
            data.put("time_start", timeStart);
            data.put("time_end", timeEnd);
            data.put("type", type);
            data.put("key", key);
            // A limit of 0 or below sends no limit field at all.
            if (limit > 0) {
                data.put("limit", limit);
            }
        } catch (JSONException e) {
            callback.onFailure(-32700, null);
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("data", data.toString());

        request("/user/get_user_device_data", HttpMethod.POST, data.toString(), new ResponseParser<List<AlertRecord>>() {
            @Override
            public List<AlertRecord> parse(String body) throws JSONException {
                return parseBody(body);
            }

            public List<AlertRecord> parseBody(String body) throws JSONException {
                List<AlertRecord> records = new ArrayList<AlertRecord>();

                // Here result must be a JSON array; an object result throws and becomes error
                // -1001.
                JSONArray resp = new JSONArray(body);
                if (resp != null) {
                    for (int i = 0; i < resp.length(); i++) {
                        JSONObject json = resp.optJSONObject(i);
                        AlertRecord record = new AlertRecord();
                        record.uid = json.optString("uid");
                        record.time = json.optLong("time");
                        record.did = json.optString("did");
                        record.type = json.optString("type");
                        record.key = json.optString("key");

                        // urls maps file names to objects holding get_url and out_time. The suffix
                        // picks video (.mp4) or image (.jpg/.png), other suffixes are skipped, and
                        // a later key of the same kind overwrites an earlier one.
                        JSONObject urls = json.optJSONObject("urls");
                        if (urls != null) {
                            for (Iterator<String> it = urls.keys(); it.hasNext(); ) {
                                String key = it.next();
                                JSONObject value = urls.optJSONObject(key);
                                if (key.endsWith(".mp4")) {
                                    record.videoUrl = value.optString("get_url");
                                    record.videoExpireTime = value.optLong("out_time");
                                } else if (key.endsWith(".jpg") || key.endsWith(".png")) {
                                    record.imageUrl = value.optString("get_url");
                                    record.imageExpireTime = value.optLong("out_time");
                                }
                            }
                        }

                        // media type: 2 when a video url is present, 1 otherwise, 0 without a value array
                        JSONArray value = null;
                        try {
                            // value arrives as a string holding JSON array text, so it is parsed a
                            // second time here.
                            value = new JSONArray(json.optString("value"));
                        } catch (JSONException e) {
                            // left null
                        }
                        // A missing or non-array "value" leaves it null, so only that record gets
                        // mediaType 0.
                        if (value != null) {
                            if (!TextUtils.isEmpty(record.videoUrl)) {
                                record.mediaType = 2;
                                // Index 0 is read unconditionally, so an empty array throws and
                                // fails the whole response with -1001. Indices 2 to 4 are copied
                                // only when there are at least five entries, and index 1 is never
                                // read. For [a,b,c,d,e] this gives value0=a, value2=c, value3=d
                                // and value4=e; for [a,b,c] only value0 is set.
                                record.value0 = value.getString(0);
                                if (value.length() >= 5) {
                                    record.value2 = value.getString(2);
                                    record.value3 = value.getString(3);
                                    record.value4 = value.getString(4);
                                }
                            } else {
                                // This is the same copying as the video branch; only mediaType
                                // differs.
                                record.mediaType = 1;
                                record.value0 = value.getString(0);
                                if (value.length() >= 5) {
                                    record.value2 = value.getString(2);
                                    record.value3 = value.getString(3);
                                    record.value4 = value.getString(4);
                                }
                            }
                        } else {
                            record.mediaType = 0;
                        }

                        records.add(record);
                    }
                }

                return records;
            }
        }, callback);
    }

    /**
     * Deletes the given alert records in one batch call.
     */
    public void deleteDeviceData(List<AlertRecord> keys, Callback2<Void> callback) {
        if (keys == null || keys.size() == 0) {
            // An empty or null list is rejected with Integer.MIN_VALUE before any request is made.
            callback.onFailure(Integer.MIN_VALUE, null);
            return;
        }

        JSONArray datas = new JSONArray();
        try {
            for (int i = 0; i < keys.size(); i++) {
                AlertRecord d = keys.get(i);
                JSONObject data = new JSONObject();
                // Each record is identified by did, type, key and time, the same fields that
                // fetchDeviceData fills in.
                data.put("did", d.did);
                data.put("type", d.type);
                data.put("key", d.key);
                data.put("time", d.time);
                datas.put(data);
            }
        } catch (JSONException e) {
            callback.onFailure(-32700, null);
            return;
        }

        RequestParams requestParams = new RequestParams();
        requestParams.put("data", datas.toString());

        // There is no parser, so a code-0 response calls onSuccess(null).
        request("/user/del_user_device_data_batch", HttpMethod.POST, datas.toString(), null, callback);
    }

    /**
     * Filters scenes by st_id, did and identify; name is added only when non-empty.
     */
    public void fetchScenes(String did, String stId, String identify, String name, Callback2<List<Scene>> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("st_id", stId);
            data.put("did", did);
            data.put("identify", identify);
            if (!TextUtils.isEmpty(name)) {
                data.put("name", name);
            }
        } catch (Exception e) {
            //ignore
        }

        RequestParams params = new RequestParams();
        params.put("data", data.toString());

        request("/scene/list", HttpMethod.POST, data.toString(), new ResponseParser<List<Scene>>() {
            @Override
            public List<Scene> parse(String body) throws JSONException {
                return parseBody(body);
            }

            // result is an object keyed per scene. The keys are ignored, and each value becomes a
            // Scene in the object's key iteration order.
            public List<Scene> parseBody(String body) throws JSONException {
                JSONObject resp = new JSONObject(body);
                List<Scene> list = new ArrayList<Scene>();
                Iterator<String> keyIter = resp.keys();
                while (keyIter.hasNext()) {
                    JSONObject v = resp.optJSONObject(keyIter.next());
                    Scene scene = new Scene();
                    scene.usId = v.optString("us_id");
                    scene.homeId = v.optString("home_id");
                    scene.uid = v.optString("uid");
                    scene.sceneId = v.optString("st_id");
                    scene.name = v.optString("name");
                    scene.identify = v.optString("identify");
                    scene.setting = v.optJSONObject("setting");
                    scene.authed = v.optJSONArray("authed");

                    list.add(scene);
                }
                return list;
            }
        }, callback);
    }

    /**
     * Sends the scene's identity fields, plus setting and authed when they are non-null. It
     * returns us_id from the result, or an empty string when that key is absent.
     */
    public void editScene(Scene scene, Callback2<String> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("us_id", scene.usId);
            data.put("identify", scene.identify);
            data.put("name", scene.name);
            data.put("st_id", scene.sceneId);
            if (scene.setting != null) {
                data.put("setting", scene.setting);
            }
            if (scene.authed != null) {
                data.put("authed", scene.authed);
            }
        } catch (Exception e) {
            //ignore
        }

        RequestParams params = new RequestParams();
        params.put("data", data.toString());

        request("/scene/edit", HttpMethod.POST, data.toString(), new ResponseParser<String>() {
            @Override
            public String parse(String body) throws JSONException {
                return parseBody(body);
            }

            public String parseBody(String body) throws JSONException {
                JSONObject resp = new JSONObject(body);
                return resp.optString("us_id");
            }
        }, callback);
    }

    /**
     * Asks for firmware status of one device and maps the result into a FirmwareInfo.
     */
    public void checkVersion(String model, String did, String pid, Callback2<FirmwareInfo> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("model", model);
            data.put("did", did);
            data.put("pid", pid);
        } catch (Exception e) {
            //ignore
        }

        RequestParams params = new RequestParams();
        params.put("data", data.toString());

        request("/home/checkversion", HttpMethod.POST, data.toString(), new ResponseParser<FirmwareInfo>() {
            @Override
            public FirmwareInfo parse(String body) throws JSONException {
                return parseBody(body);
            }

            public FirmwareInfo parseBody(String body) throws JSONException {
                FirmwareInfo info = new FirmwareInfo();
                JSONObject resp = new JSONObject(body);
                // While an update is running, hasUpdate is forced to false; otherwise it is the
                // inverse of isLatest. For example, updating=false with isLatest=false gives
                // hasUpdate=true, and updating=true gives false whatever isLatest says.
                if (resp.optBoolean("updating")) {
                    info.hasUpdate = false;
                } else {
                    info.hasUpdate = !resp.optBoolean("isLatest");
                }
                info.currentVersion = resp.optString("curr");
                info.latestVersion = resp.optString("latest");
                info.description = resp.optString("description");
                info.force = resp.optInt("force");
                info.updating = resp.optBoolean("updating");
                info.otaProgress = resp.optInt("ota_progress");
                info.otaStatus = resp.optString("ota_status");
                info.otaFailedCode = resp.optInt("ota_failed_code");
                info.otaFailedReason = resp.optString("ota_failed_reason");
                return info;
            }
        }, callback);
    }

    /**
     * Asks to start a firmware upgrade for the did/pid pair and returns the raw result text.
     */
    public void startDeviceUpgrade(String did, String pid, Callback2<String> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("did", did);
            data.put("pid", pid);
        } catch (Exception e) {
            //ignore
        }

        RequestParams params = new RequestParams();
        params.put("data", data.toString());

        request("/home/devupgrade", HttpMethod.POST, data.toString(), new ResponseParser<String>() {
            @Override
            public String parse(String body) throws JSONException {
                return parseBody(body);
            }

            public String parseBody(String body) throws JSONException {
                return body;
            }
        }, callback);
    }

    /**
     * Builds the HTTP request, runs it on Schedulers.io() and delivers the outcome on the main
     * thread. The base address comes from BaseApiClient.host, which is given a default base, and
     * the path is appended to it.
     */
    private <T> void request(String url, HttpMethod method, String data, ResponseParser<T> parser, final Callback2<T> callback) {
        final String requestUrl = com.dorvania.yicamera.api.BaseApiClient.host("https://openapp.io.mi.com/openapp") + url;

        Request request;
        if (method == HttpMethod.GET) {
            Log.d(logTag, requestUrl + " GET");
            StringBuilder sb = new StringBuilder();
            try {
                // Each value is URL-encoded as UTF-8. An encoding failure is swallowed, and the
                // query keeps only the pairs appended up to that point.
                sb.append(String.format("%s=%s", "clientId", URLEncoder.encode(Long.toString(clientId), "utf-8")));
                sb.append(String.format("&%s=%s", "accessToken", URLEncoder.encode(accessToken, "utf-8")));
                if (data != null) {
                    sb.append(String.format("&%s=%s", "data", URLEncoder.encode(data, "utf-8")));
                }
            } catch (Exception e) {
            }
            request = new Request.Builder().url(requestUrl + "?" + sb.toString()).get().build();
        } else {
            Log.d(logTag, requestUrl + " POST");
            // FormBody does its own encoding, so the raw strings are added here.
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("clientId", Long.toString(clientId));
            formBuilder.add("accessToken", accessToken);
            if (data != null) {
                formBuilder.add("data", data);
            }
            request = new Request.Builder().url(requestUrl).post(formBuilder.build()).build();
        }

        final ResponseParser<T> responseParser = parser;
        // The blocking execute call runs inside map, which sits before observeOn so the network
        // work stays on the IO thread and only the result handling moves to the main thread.
        Observable.just(request)
                .map(new Func1<Request, ApiResult>() {
                    @Override
                    public ApiResult call(Request request) {
                        try {
                            okhttp3.Response resp = httpClient.newCall(request).execute();
                            // A non-2xx status still reads the body so that handleError can log
                            // it, and the HTTP status becomes the error code.
                            if (resp.isSuccessful()) {
                                return new ApiResult(MiHomeRemoteApi.this, true, resp.code(), resp.body().bytes(), responseParser, callback);
                            } else {
                                return new ApiResult(MiHomeRemoteApi.this, false, resp.code(), resp.body().bytes(), responseParser, callback);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Network or body-read exceptions become code -1 with no body.
                            return new ApiResult(MiHomeRemoteApi.this, false, -1, null, responseParser, callback);
                        }
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(ApiResult result) {
                        // success only means an HTTP 2xx status; the API's own code is checked
                        // later in handleResponse.
                        if (result.success) {
                            handleResponse(result.code, result.body, result.parser, result.callback);
                        } else {
                            handleError(result.code, result.body, null, result.callback);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // No ApiResult exists here, so the callback captured by request() is used
                        // directly.
                        handleError(-1, null, e, callback);
                    }
                });
    }

    /**
     * Unwraps the {code, result} envelope. A missing code reads as 0 through optInt and counts as
     * success.
     */
    private <T> void handleResponse(int code, byte[] body, ResponseParser<T> parser, Callback2<T> callback) {
        String text = body == null ? "" : new String(body);
        try {
            JSONObject json = new JSONObject(text);
            int code2 = json.optInt("code");
            Object result = json.opt("result");
            switch (code2) {
                case 0:
                    if (callback != null) {
                        // The parser receives result.toString(): an object or array as JSON text,
                        // a string as itself. For example, {"code":0,"result":{"us_id":"5"}} hands
                        // the parser {"us_id":"5"}. With no parser or no result, onSuccess gets
                        // null.
                        callback.onSuccess(parser == null || result == null ? null : parser.parse(result.toString()));
                    }
                    break;
                // Any nonzero code is a failure, and the result text, if present, is passed along
                // as the message.
                default:
                    if (callback != null) {
                        if (result != null) {
                            callback.onFailure(code2, result.toString());
                        } else {
                            callback.onFailure(code2, null);
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            if (callback != null) {
                // -1001 covers both a body that is not JSON and a JSONException thrown by the
                // parser.
                callback.onFailure(-1001, null);
            }
        }
    }

    /**
     * The body and the exception message are only logged. The callback receives just the code (an
     * HTTP status or -1) with a null message.
     */
    private <T> void handleError(int code, byte[] body, Throwable throwable, Callback2<T> callback) {
        String text = "";

        if (body != null) {
            text += "failure:" + new String(body);
        }

        if (throwable != null) {
            text += ", exception:" + throwable.getMessage();
        }

        Log.d(logTag, "error:" + text);

        if (callback != null) {
            callback.onFailure(code, null);
        }
    }
}
