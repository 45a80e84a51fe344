/*
 * Calls the cloud server for memo motion items (as TimelapsedPhotography), contacts, ads and
 * presigned upload URLs, and performs the file upload itself with OkHttp. Each server call builds
 * a ServerApi from the current user's token and secret. A JSON code of 20000 counts as success;
 * anything else reaches the CloudCallback as -10002 or as the raw HTTP status. uploadFile
 * validates the path and asks for a presigned URL, then putFile sends the file in a PUT whose
 * ProgressRequestBody reports percentages, with progress and the final result posted to the main
 * thread.
 */
package com.dorvania.yicamera.base;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.ServerApi;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.bean.gson.ContactInfo;
import com.dorvania.yicamera.bean.gson.UploadBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvolin.log.AntsLog;
import com.zhy.http.okhttp.log.LoggerInterceptor;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudApi {

    /**
     * Upload callback used by uploadFile. Validation errors arrive synchronously on the caller's
     * thread; progress and the PUT result are posted to the main looper.
     */
    public interface ResultCallback<T> {
        void onSuccess(T t);

        void onError(Exception e);

        void onProgress(int progress);
    }

    /**
     * Code 20000 gives (20000, true), another JSON code gives (-10002, null), and a non-JSON reply
     * passes its HTTP status with null.
     */
    public static void verifyCode(String code, String method, String extra, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.createMemoMotion(user.getUserName(), code, method, extra, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                // optInt yields 0 when "code" is missing, which falls into the failure branch.
                int code = response.optInt("code");
                if (code == 20000) {
                    callback.onResult(code, true);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(statusCode, null);
            }
        });
    }

    /**
     * Begin, end, page size and page are sent as strings. On success each element of the "data"
     * array becomes a TimelapsedPhotography through fromJson, in server order; any failure gives
     * (-10002, null).
     */
    public static void getTimelapseList(String uid, long begin, long end, String crid, int pageSize, int page, final com.dorvania.yicamera.api.http.CloudCallback<List<TimelapsedPhotography>> callback) {
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());

        serverApi.getMemoMotions(user.getUserName(), uid, String.valueOf(begin), String.valueOf(end), crid, String.valueOf(pageSize), String.valueOf(page), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int code = response.optInt("code");
                if (code == 20000) {
                    List<TimelapsedPhotography> list = new ArrayList<>();
                    JSONArray array = response.optJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        list.add(TimelapsedPhotography.fromJson(array.optJSONObject(i)));
                    }
                    callback.onResult(code, list);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(-10002, null);
            }
        });
    }

    /**
     * Success gives (20000, true), a JSON error code gives (-10002, null) and a non-JSON reply
     * gives (-10002, false), so anything other than true means failure. updateItemName,
     * addContact, updateContact and deleteContact follow the same pattern.
     */
    public static void removeItem(String id, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.deleteMemoMotion(user.getUserName(), id, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int code = response.optInt("code");
                if (code == 20000) {
                    callback.onResult(code, true);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(-10002, false);
            }
        });
    }

    public static void updateItemName(String id, String newName, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.updateMemoMotions(user.getUserName(), id, newName, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int code = response.optInt("code");
                if (code == 20000) {
                    callback.onResult(code, true);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(-10002, false);
            }
        });
    }

    public static void getContacts(final com.dorvania.yicamera.api.http.CloudCallback<List<ContactInfo>> callback) {
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.getContacts(user.getUserName(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int code = response.optInt("code");
                JSONObject data = response.optJSONObject("data");
                // Needs both code 20000 and a "data" object. The "contacts" array inside it is
                // mapped with a TypeToken, so Gson knows the element type is ContactInfo.
                if (code == 20000 && data != null) {
                    Gson gson = new Gson();
                    List<ContactInfo> list = gson.fromJson(data.optJSONArray("contacts").toString(), new TypeToken<ArrayList<ContactInfo>>() {
                    }.getType());
                    callback.onResult(code, list);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(-10002, null);
            }
        });
    }

    public static void addContact(ContactInfo contact, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.addContact(user.getUserName(), contact, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int code = response.optInt("code");
                if (code == 20000) {
                    callback.onResult(code, true);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(-10002, false);
            }
        });
    }

    public static void updateContact(ContactInfo contact, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.updateContact(user.getUserName(), contact, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int code = response.optInt("code");
                if (code == 20000) {
                    callback.onResult(code, true);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(-10002, false);
            }
        });
    }

    public static void deleteContact(ContactInfo contact, final com.dorvania.yicamera.api.http.CloudCallback<Boolean> callback) {
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.deleteContact(user.getUserName(), contact, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int code = response.optInt("code");
                if (code == 20000) {
                    callback.onResult(code, true);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onResult(-10002, false);
            }
        });
    }

    public static void getAds(final com.dorvania.yicamera.api.http.CloudCallback<List<AdsInfo>> callback) {
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.getAds(user.getUserName(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int code = response.optInt("code");
                if (code == 20000) {
                    List<AdsInfo> list = new ArrayList<>();
                    // A parse failure partway through is caught and still reported with code
                    // 20000, together with whatever ads were read before it, possibly none.
                    try {
                        JSONArray array = response.optJSONObject("data").optJSONArray("ads");
                        for (int i = 0; i < array.length(); i++) {
                            // Each ad object is turned back into a string and parsed by Gson into
                            // AdsInfo.
                            list.add(new Gson().fromJson((array.getJSONObject(i)).toString(), AdsInfo.class));
                        }
                        callback.onResult(code, list);
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onResult(code, list);
                    }
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                // Unlike most methods here, a non-JSON reply passes the HTTP status instead of
                // -10002.
                callback.onResult(statusCode, null);
            }
        });
    }

    public static void uploadFile(final String filePath, final String contentType, final ResultCallback<UploadBean> callback) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(contentType)) {
            callback.onError(new Exception(" you must specify the file path or content-type"));
            return;
        }
        // For "/sdcard/a.mp4" the type becomes "mp4", and a path ending in "." is rejected. With
        // no dot at all the index is -1 and the whole path is taken as the type.
        int index = filePath.lastIndexOf(".");
        if (index == filePath.length() - 1) {
            callback.onError(new Exception(" you must ensure the file suffix is correct"));
            return;
        }
        String fileType = filePath.substring(index + 1);
        if (TextUtils.isEmpty(fileType)) {
            callback.onError(new Exception(" you must ensure the file suffix is correct"));
            return;
        }

        // Seconds since the epoch, sent as a string with the presign request.
        long timestamp = System.currentTimeMillis() / 1000;
        String time = String.valueOf(timestamp);

        // Reads the signed-in user at call time; every server method here dereferences it.
        UserInfo user = AccountManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.getPresignedUrl(user.getUserName(), fileType, time, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                AntsLog.d("YiHttpManager", " response: " + response);
                int code = response.optInt("code");
                if (code == 20000) {
                    Gson gson = new Gson();
                    // The whole response is deserialized into UploadBean, whose uploadUrl becomes
                    // the PUT target.
                    UploadBean bean = gson.fromJson(response.toString(), UploadBean.class);
                    putFile(filePath, bean, contentType, callback);
                } else {
                    callback.onError(new Exception("failed to apply for upload url"));
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onError(new Exception("failed to apply for upload url"));
            }
        });
    }

    private static void putFile(String filePath, final UploadBean bean,
                                String contentType, final ResultCallback<UploadBean> callback) {
        File file = new File(filePath);
        // Checked only after the URL was obtained, so a missing file still costs one presign
        // request.
        if (!file.exists()) {
            callback.onError(new Exception("File not exists "));
            return;
        }
        // A main-looper handler, so every callback below runs on the UI thread instead of OkHttp's
        // worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // contentType becomes the body's MediaType and so the PUT's Content-Type. The same
        // callback gets progress from the body and the final result from the call below.
        ProgressRequestBody fileBody = new ProgressRequestBody(file, MediaType.parse(contentType), callback);
        // The request goes straight to the presigned URL and carries no user token.
        Request request = new Request.Builder().put(fileBody).url(bean.uploadUrl).build();

        // A new client per upload, with a 10-second connect timeout and request logging under the
        // YiHttpManager tag.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new LoggerInterceptor("YiHttpManager", true))
                .build();

        // onResponse reports success only for a 2xx HTTP status; any other status reaches
        // onError.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // I/O failures such as timeouts arrive here and are forwarded unchanged to
                // onError.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onError(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Status is read and the response closed on the worker thread before posting, so
                // the connection is released and the Runnable needs no response object.
                final boolean ok = response.isSuccessful();
                final int status = response.code();
                response.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null)
                            return;
                        if (ok)
                            callback.onSuccess(bean);
                        else
                            callback.onError(new IOException("upload failed with status " + status));
                    }
                });
            }
        });
    }
    /**
     * Request body that streams a file and posts upload percentages. It holds the callback through
     * a WeakReference and checks it before each post.
     */
    static class ProgressRequestBody extends RequestBody {
        private File file;
        private MediaType mediaType;
        private WeakReference<ResultCallback> callback;

        public ProgressRequestBody(File file, MediaType mediaType, ResultCallback callback) {
            this.file = file;
            this.mediaType = mediaType;
            this.callback = new WeakReference<>(callback);
        }

        @Override
        public MediaType contentType() {
            return mediaType;
        }

        @Override
        public long contentLength() throws IOException {
            // Length comes from the file, so OkHttp sends a fixed Content-Length instead of
            // chunked encoding.
            return file.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long fileLength = contentLength();
            long uploaded = 0L;
            int progress = 0;

            Source source = Okio.source(file);
            Buffer buffer = new Buffer();
            final Handler handler = new Handler(Looper.getMainLooper());

            // Reads up to 8192 bytes per pass. For a 20000-byte file read as 8192, 8192 and 3616
            // bytes, the posted values are 0, 40 and 81, because each is computed before its own
            // chunk is counted, so 100 is never posted. An empty file ends the loop at once, so
            // fileLength never divides.
            for (long readCount; (readCount = source.read(buffer, 8192)) != -1; ) {
                // Writing moves the bytes out of buffer into the sink, leaving buffer empty for
                // the next read.
                sink.write(buffer, readCount);
                // progress reflects the bytes written before this chunk
                progress = (int) (100L * uploaded / fileLength);
                AntsLog.d("YiHttpManager", " progress: " + progress);
                // Copied into a final local because the anonymous Runnable can only capture
                // effectively final values.
                final int finalProgress = progress;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.get() != null)
                            callback.get().onProgress(finalProgress);
                    }
                });
                uploaded += readCount;
            }
        }
    }
}
