/*
 * Collects a feedback message, optional contact details and diagnostic logs into a text file. The
 * file is uploaded in two network steps: LogUploadApi returns an upload URL, then the bytes are
 * PUT to that URL. Logcat capture starts in onCreate and stops in onDestroy, so the buffered lines
 * cover the time this screen is open. When the ConfigStore log switch is non-zero, MergeLogTask
 * first appends the tails of two SDK log files in the background; otherwise the text file is
 * uploaded directly.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.LogUploadApi;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.LogcatCollector;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syvolin.log.AntsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

public class FeedbackActivity extends SimpleBarRootActivity implements TextWatcher {
    private EditText contactEdit;
    private EditText adviceEdit;
    private CheckBox syncLogCheckBox;
    private Button submitButton;
    /**
     * Trimmed contact text from the last submit; requestUploadUrl reads it later to name the
     * upload.
     */
    private String contact;
    private String uploadUrl;
    /**
     * A CRLF pair, written after each metadata entry, each log line and each section break.
     */
    byte[] crlfBytes = {'\r', '\n'};
    private UserInfo userInfo;

    /**
     * Opened by MergeLogTask only when the matching log file exists.
     */
    private FileInputStream appLogStream;
    private FileInputStream deviceLogStream;
    private MergeLogTask mergeTask;

    /**
     * False while a MergeLogTask is running; onMergeFinished sets it back to true.
     */
    private boolean canSubmit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle(R.string.feebback_title);

        contactEdit = (EditText) findView(R.id.edtUser);
        adviceEdit = (EditText) findView(R.id.edtContent);
        contactEdit.addTextChangedListener(this);
        adviceEdit.addTextChangedListener(this);
        syncLogCheckBox = (CheckBox) findView(R.id.syncSysLog);
        // Log sharing starts checked, which also skips the contact and advice checks in
        // submitFeedback.
        syncLogCheckBox.setChecked(true);
        submitButton = (Button) findView(R.id.btnOk);
        submitButton.setOnClickListener(this);

        userInfo = UserManager.getInstance().getUser();
        // Starts buffering logcat lines now, so writeLogFile has history to include.
        LogcatCollector.getInstance().start();

        canSubmit = true;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        submitFeedback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogcatCollector.getInstance().stop();
    }

    private void submitFeedback() {
        contact = contactEdit.getText().toString().trim();
        String advice = adviceEdit.getText().toString().trim();
        // Contact and advice are required only when logs are not sent. With the box checked, an
        // empty form still uploads, and "no input" is written for each blank field.
        if (!syncLogCheckBox.isChecked()) {
            if (contact.equals("")) {
                getDialogHelper().showMessage(R.string.feedback_require_contact);
                return;
            }
            if (advice.equals("")) {
                getDialogHelper().showMessage(R.string.feedback_require_advice);
                return;
            }
        }


        try {
            // An IOException while writing the file, or any exception in the steps below, reaches
            // the catch, which hides loading and shows the failure message.
            File file = writeLogFile(contact, advice, syncLogCheckBox.isChecked());

            // A non-zero log switch means the SDK log files are merged in before the upload.
            boolean isNeedCopy = ConfigStore.getLogSwitch() != 0 ? true : false;
            if (isNeedCopy) {
                File l1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/yunyi/yicamera/log//AVAPIs_log.txt");
                File l2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/yunyi/yicamera/log//IOTCAPI_log.txt.0");
                // The merged copy goes directly into the log directory under the same name, next
                // to the log subfolder that holds the source file, so the two paths differ.
                String uploadFileName = getLogDirectory() + File.separator + file.getName();

                // While a merge runs, canSubmit is false and a further tap starts no new task.
                if (canSubmit) {
                    showLoading();
                    canSubmit = false;
                    mergeTask = new MergeLogTask(file, l1, l2, uploadFileName);
                    mergeTask.execute();
                }
            } else {
                // Without a merge, the text file written above is itself what gets uploaded.
                showLoading();
                requestUploadUrl(file);
            }
        } catch (Exception e) {
            dismissLoading();
            e.printStackTrace();
            getDialogHelper().showMessage(R.string.feedback_upload_failure);
        }
    }

    //获取本地手机程序版本信息
    private String getAppVersionInfo(Context context) {
        String appVer = "";
        try {
            // Returns the version name and code joined by a space, e.g. name "x" with code 7 gives
            // "x 7"; any lookup failure yields an empty string.
            PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            appVer = pkg.versionName + " " + pkg.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appVer;
    }

    private File writeLogFile(String contact, String advice, boolean isNeedLog) throws IOException {
        File logPath = new File(getLogDirectory() + "/log"); // either getCacheDir() or getExternalCacheDir()
        if (!logPath.exists()) {
            logPath.mkdirs();
        }
        // The name is built before blank fields are replaced below, so an empty contact gives "_"
        // plus the user name; an existing file with that name is overwritten.
        File logFile = new File(logPath, contact + "_" + userInfo.getUserName() + ".txt");
        FileOutputStream logWriter = new FileOutputStream(logFile);

        // These reassign only the local parameters; the contact field used later to name the
        // upload stays empty.
        if (contact.equals("")) {
            contact = "no input";
        }
        if (advice.equals("")) {
            advice = "no input";
        }

        String[] metaDatas;
        // For the China region the file also gets the user name and, further down, the UID of each
        // device; other regions leave both out.
        if (RegionHelper.isChina()) {
            metaDatas = new String[]{"ProductModel: " + Build.MODEL
                    , "AppVersionInfo: " + getAppVersionInfo(this)
                    , "UserID: " + userInfo.getUserName()
                    , "Contact: " + contact
                    , "Advice: " + advice};
        } else {
            metaDatas = new String[]{"ProductModel: " + Build.MODEL
                    , "AppVersionInfo: " + getAppVersionInfo(this)
                    , "Contact: " + contact
                    , "Advice: " + advice};
        }
        for (String meta : metaDatas) {
            logWriter.write(meta.getBytes());
            logWriter.write(crlfBytes);
            logWriter.write(crlfBytes);
        }
        if (RegionHelper.isChina()) {
            logWriter.write("Devices Id:".getBytes());
            logWriter.write(crlfBytes);
            for (DeviceInfo d : DevicesManager.getInstance().getDevices()) {
                logWriter.write(d.uid.getBytes());
                logWriter.write(crlfBytes);
            }
            logWriter.write(crlfBytes);
            logWriter.write(crlfBytes);
        }

        if (isNeedLog) {
            // the collected lines form a ring buffer of 2000 entries
            int end = LogcatCollector.writeIndex;
            // Before the buffer wraps, slots 0 to writeIndex-1 hold every line in order. After it
            // wraps, writeIndex points at the oldest slot, so lines go out oldest first: with
            // writeIndex 300, slots 300 to 1999, then 0 to 299.
            if (!LogcatCollector.bufferFull) {
                for (int j = 0; j < end; j++) {
                    logWriter.write(LogcatCollector.logLines[j].getBytes());
                    logWriter.write(crlfBytes);
                }
            } else {
                for (int j = end; j < 2000; j++) {
                    logWriter.write(LogcatCollector.logLines[j].getBytes());
                    logWriter.write(crlfBytes);
                }
                for (int j = 0; j < end; j++) {
                    logWriter.write(LogcatCollector.logLines[j].getBytes());
                    logWriter.write(crlfBytes);
                }
            }
        }
        // Four blank lines end the file and separate it from anything MergeLogTask appends.
        logWriter.write(crlfBytes);
        logWriter.write(crlfBytes);
        logWriter.write(crlfBytes);
        logWriter.write(crlfBytes);
        logWriter.flush();
        logWriter.close();
        return logFile;
    }

    private boolean isAlphanumeric(String source) {
        // Matches the whole string against letters, digits and underscore; an empty string fails
        // because + needs at least one character.
        Pattern p = Pattern.compile("^[a-zA-Z0-9_]+$");
        Matcher m = p.matcher(source);
        return m.find();
    }

    private void requestUploadUrl(final File file) {
        LogUploadApi api = new LogUploadApi(userInfo.getToken(), userInfo.getTokenSecret());
        String time = Long.toString(System.currentTimeMillis());
        // A contact such as an e-mail address fails the check, as does an empty one, and the
        // current millisecond timestamp is used instead; the name sent is "android_" plus that
        // value.
        String fileName = isAlphanumeric(contact) ? contact : time;
        api.uploadLog(userInfo.getUserName(), "android_" + fileName, new ApiResponseHandler() {
            @Override
            public void handleStringResult(int code, String response) {
                AntsLog.d("FeedbackActivity", "can't get upload url.");
                dismissLoading();
                getDialogHelper().showMessage(R.string.feedback_upload_failure);
            }

            @Override
            public void handleJsonResult(int code, JSONObject response) {
                // optString gives an empty string when the key is missing, and that value is still
                // passed on to uploadFile.
                uploadUrl = response.optString("uploadUrl");
                AntsLog.d("FeedbackActivity", "uploadUrl:" + uploadUrl);
                uploadFile(uploadUrl, file);
            }
        });
    }

    private void uploadFile(String url, final File file) {
        try {
            // The whole file is read into memory and sent as the raw PUT body, with no content
            // type passed to the client.
            HttpEntity entity = new ByteArrayEntity(readFileBytes(file));
            AsyncHttpClient client = new AsyncHttpClient();
            client.put(this, url, entity, null, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    AntsLog.d("FeedbackActivity", "upload success！");
                    dismissLoading();
                    // The confirm dialog is skipped if the activity is already finishing;
                    // confirming it closes this screen.
                    if (!isFinishing()) {
                        getDialogHelper().showConfirmDialog(
                                R.string.feedback_upload_success,
                                R.string.ok,
                                new SimpleDialogCallback() {
                                    @Override
                                    public void onConfirm(SimpleDialogFragment dialog) {
                                        finish();
                                    }

                                    @Override
                                    public void onCancel(SimpleDialogFragment dialog) {

                                    }
                                }
                        );
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    AntsLog.d("FeedbackActivity", "upload fail！");
                    dismissLoading();
                    getDialogHelper().showMessage(R.string.feedback_upload_failure);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            getDialogHelper().showMessage(R.string.feedback_upload_failure);
        }
    }

    private String getLogDirectory() {
        // Uses the external cache directory when available and falls back to the internal cache
        // when getExternalCacheDir returns null.
        return getExternalCacheDir() != null ? getExternalCacheDir().getAbsolutePath() : getCacheDir().getAbsolutePath();
    }


    public byte[] readFileBytes(File f) throws Exception {
        byte[] data = null;
        // Returns null for a null file, or for one longer than Integer.MAX_VALUE bytes.
        if (f != null) {
            InputStream in = new FileInputStream(f);

            long size = f.length();
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) size);
            if (size <= Integer.MAX_VALUE) {
                byte[] buffer = new byte[(int) size];
                int offset = 0;
                int numRead = 0;
                // read may return fewer bytes than asked, so the loop advances offset until the
                // buffer is full or the stream ends; each chunk is also copied to out, whose bytes
                // become the result.
                while (offset < buffer.length
                        && (numRead = in.read(buffer, offset, buffer.length
                        - offset)) >= 0) {
                    offset += numRead;
                    out.write(buffer, 0, numRead);
                }
                data = out.toByteArray();
                out.close();
                in.close();

            } else {
                System.out.println("this file is max ");
            }
        }
        return data;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enables submit only while both fields have at least one character; unlike
        // submitFeedback, this does not trim, so spaces count.
        if (!contactEdit.getText().toString().isEmpty() && !adviceEdit.getText().toString().isEmpty()) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    /**
     * Builds the upload file off the main thread: the feedback text first, then at most the last
     * 500000 bytes of each SDK log, and passes the result to the main thread through
     * onPostExecute.
     */
    private class MergeLogTask extends AsyncTask<Void, Void, File> {
        private String mergedPath;
        private File inputLogFile, appLogFile, deviceLogFile;

        /**
         * Parameter order is input, device, app, path; submitFeedback passes the AVAPIs log second
         * and the IOTCAPI log third, so these become the device and app logs here.
         */
        public MergeLogTask(File inputFile, File deviceFile, File appLogFile, String path) {
            this.inputLogFile = inputFile;
            this.deviceLogFile = deviceFile;
            this.appLogFile = appLogFile;
            this.mergedPath = path;
        }

        @Override
        protected File doInBackground(Void... params) {
            FileOutputStream out = null;
            FileInputStream input = null;
            File mergedFile = null;
            try {
                boolean isDevice = false;
                boolean isApp = false;
                input = new FileInputStream(inputLogFile);
                // A missing log file is left out; only the feedback text file is required.
                if (deviceLogFile.exists()) {
                    isDevice = true;
                    deviceLogStream = new FileInputStream(deviceLogFile);
                }
                if (appLogFile.exists()) {
                    isApp = true;
                    appLogStream = new FileInputStream(appLogFile);
                }
                mergedFile = new File(mergedPath);
                // Opened without append, so whatever the file at mergedPath already holds is
                // replaced.
                out = new FileOutputStream(mergedFile, false);

                byte[] buffer = new byte[1024];
                int r;
                while ((r = input.read(buffer)) != -1) {
                    out.write(buffer, 0, r);
                }
                if (isDevice) {
                    // only the last 500000 bytes of each log are appended
                    long size = deviceLogFile.length();
                    if (size > 500000) {
                        // Skipping size - 500000 bytes keeps only the tail; e.g. a 700000-byte log
                        // skips 200000 and copies the last 500000.
                        deviceLogStream.skip(size - 500000);
                    }
                    int defaultValue = 0;
                    while ((r = deviceLogStream.read(buffer)) != -1) {
                        out.write(buffer, 0, r);
                        defaultValue += r;
                        // Stops once more than 500000 bytes have been copied, which bounds the
                        // section even if skip moved fewer bytes than asked; the copy can pass the
                        // limit by up to one 1024-byte buffer.
                        if (defaultValue > 500000) break;
                    }
                    out.write(crlfBytes);
                    out.write(crlfBytes);
                    out.write(crlfBytes);
                    out.write(crlfBytes);
                }

                if (isApp) {
                    long size = appLogFile.length();
                    if (size > 500000) {
                        appLogStream.skip(size - 500000);
                    }
                    int defaultValue = 0;
                    while ((r = appLogStream.read(buffer)) != -1) {
                        out.write(buffer, 0, r);
                        defaultValue += r;
                        if (defaultValue > 500000) break;
                    }
                }

                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure returns null, which onMergeFinished reports as an upload failure.
                mergedFile = null;
            } finally {
                try {
                    if (out != null)
                        out.close();
                    if (input != null)
                        input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return mergedFile;
        }

        @Override
        protected void onPostExecute(File file) {
            onMergeFinished(file);
        }

        /**
         * Runs on the main thread. On success it requests an upload URL for the merged file; on
         * failure it hides loading and shows the message. In both cases canSubmit is re-enabled.
         */
        public void onMergeFinished(File mergedFile){
            if (mergedFile != null) {
                AntsLog.d("FeedbackActivity","merge file is success!");
                requestUploadUrl(mergedFile);
            } else {
                AntsLog.d("FeedbackActivity","merge file is failed!");
                dismissLoading();
                getDialogHelper().showMessage(R.string.feedback_upload_failure);
            }
            canSubmit = true;
        }
    }}
