/*
 * Runs a camera firmware update over TCP on three background threads, each reporting through a
 * Handler that a bound client supplies. The query thread polls the device on port 3333 every 6 s.
 * On status 0 it starts the message thread, which asks for the device type, unzips the local
 * firmware archive, picks the image for that type and sends that image's size and MD5 for
 * checking. The upload thread streams the chosen image to port 4444 with progress up to 70, and
 * later query statuses report 80, 90 and then success, after which the update files are deleted
 * and a reboot is requested. The threads share handler, updateInfo, updateDir and filePath through
 * the service, so setHandler must be called first and the message thread must have filled
 * updateInfo before an upload starts.
 */
package com.dorvania.yicamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.bean.response.CheckResultResponse;
import com.dorvania.yicamera.bean.response.DevTypeResponse;
import com.dorvania.yicamera.bean.response.MethodResponse;
import com.dorvania.yicamera.bean.response.TimedValue;
import com.dorvania.yicamera.bean.response.UpdateProgressResponse;
import com.dorvania.yicamera.util.Md5Util;
import com.syvolin.log.AntsLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateFirmwareTcpService extends Service {
    /**
     * At most one live thread of each kind is meant to run; each start method stops the current
     * one before replacing it.
     */
    private TcpUploadThread uploadThread;
    private TcpMsgThread msgThread;
    private TcpQueryThread queryThread;

    /**
     * Set by setHandler and used by all three threads without a null check, so it must be set
     * before any start method is called.
     */
    private Handler handler;
    /**
     * Filled by the message thread from unzipFirmware: the value is the extracted image path and
     * the timestamp holds that file's length in bytes, not a time. The upload thread reads both.
     */
    private TimedValue updateInfo;
    /**
     * Path of the firmware zip, read from ConfigStore on bind; handed to each new message thread
     * and deleted by clearUpdateFiles.
     */
    private String filePath = "";
    /**
     * Extraction folder set by the message thread; clearUpdateFiles skips it while it is still
     * empty.
     */
    private String updateDir;

    /**
     * Lets a client bound in the same process get the service instance to call the start, stop and
     * setHandler methods.
     */
    public class LocalBinder extends Binder {
        public UpdateFirmwareTcpService getService() {
            return UpdateFirmwareTcpService.this;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Re-read on every bind, so a path saved in ConfigStore after an earlier bind is picked up
        // here.
        filePath = ConfigStore.getFirmwareManualPath();
        AntsLog.d("UpdateFirmwareTcpService", "onBind" + " filePath=" + filePath);
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AntsLog.d("UpdateFirmwareTcpService", "onCreate");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AntsLog.d("UpdateFirmwareTcpService", "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AntsLog.d("UpdateFirmwareTcpService", "onDestroy");
    }

    /**
     * If an upload thread already exists, the restart happens on a helper thread so the caller
     * never blocks while the old thread winds down.
     */
    public void startUpload() {
        stopUpload();
        if (uploadThread != null) {
            final TcpUploadThread previous = uploadThread;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits for the thread this start stopped; only the first helper waiting on it
                    // starts the replacement, so one start gives one upload.
                    while (previous.isAlive()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (UpdateFirmwareTcpService.this) {
                        if (uploadThread == previous) {
                            uploadThread = new TcpUploadThread();
                            uploadThread.start();
                        }
                    }
                }
            }).start();
        } else {
            // No upload thread has run yet, so the first one starts at once.
            uploadThread = new TcpUploadThread();
            uploadThread.start();
        }
    }

    /**
     * Same stop, wait and restart pattern as startUpload. The new thread gets the current filePath
     * so it unzips the archive chosen at bind time.
     */
    public void startMsg() {
        stopMsg();
        if (msgThread != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (msgThread.isAlive()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    msgThread = new TcpMsgThread();
                    msgThread.setFilePath(filePath);
                    msgThread.start();
                }
            }).start();
        } else {
            msgThread = new TcpMsgThread();
            msgThread.setFilePath(filePath);
            msgThread.start();
        }
    }

    /**
     * Stops all three kinds of thread first, so a new query cycle never overlaps an upload or size
     * check from an earlier run.
     */
    public void startQuery() {
        stopUpload();
        stopMsg();
        stopQuery();
        // The replacement query thread is started on a helper once the old one has ended, polling
        // once a second.
        if (queryThread != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (queryThread.isAlive()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    queryThread = new TcpQueryThread();
                    queryThread.start();
                }
            }).start();
        } else {
            queryThread = new TcpQueryThread();
            queryThread.start();
        }

    }

    /**
     * Only asks a live thread to stop; it returns without waiting for the thread to end.
     */
    public void stopUpload() {
        if (uploadThread != null && uploadThread.isAlive()) {
            uploadThread.shutdown();
        }
    }

    public void stopQuery() {
        if (queryThread != null && queryThread.isAlive()) {
            queryThread.shutdown();
        }
    }

    public void stopMsg() {
        if (msgThread != null && msgThread.isAlive()) {
            msgThread.shutdown();
        }
    }

    /**
     * Sends the raw image bytes over a plain socket, with no framing or reply, and posts what=5
     * with the running percentage after each chunk.
     */
    public class TcpUploadThread extends Thread {
        private Socket socket = null;
        private FileInputStream fileInputStream = null;
        private DataOutputStream dataOutputStream = null;
        private byte[] buffer = null;
        private int length = 0;
        private long total_size = 0;
        private int progress = 0;
        /**
         * Volatile because shutdown clears it from another thread while run checks it in the copy
         * loop.
         */
        private volatile boolean running = false;

        public TcpUploadThread() {
            super();
            running = true;
        }

        /**
         * Closing the socket first makes a write that is blocked on the network throw, so the
         * thread leaves its loop even when it is not checking running.
         */
        public void shutdown() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            AntsLog.d("UpdateFirmwareTcpService", "ThreadTcpUpload name =" + Thread.currentThread().getName());
            initialize();
        }

        private void initialize() {
            AntsLog.d("UpdateFirmwareTcpService", "ThreadTcpUpload initialize");
            try {
                socket = new Socket();
                // The camera host can be overridden with the yicamera.camera.host system property;
                // the connect waits up to 3000 ms.
                SocketAddress remoteAddr = new InetSocketAddress(System.getProperty("yicamera.camera.host", "192.168.0.1"), 4444);
                socket.connect(remoteAddr, 3000);

                dataOutputStream = new DataOutputStream(socket.getOutputStream());
                // Needs updateInfo from a finished message thread; without it this throws and the
                // catch posts what=0.
                File file = new File(updateInfo.getValue());
                fileInputStream = new FileInputStream(file);
                buffer = new byte[1024];

                // running is tested after each read, so a stop makes the loop exit without writing
                // the chunk that was just read.
                while ((length = fileInputStream.read(buffer, 0, buffer.length)) > 0 && running) {
                    dataOutputStream.write(buffer, 0, length);
                    dataOutputStream.flush();

                    total_size += length;
                    // Scales the upload to 0–70 of the overall progress. For example, with a
                    // 1,000,000-byte image, 500,000 bytes sent gives 500,000 × 70 / 1,000,000 =
                    // 35. The product is taken as long, so large files don't overflow before the
                    // division.
                    progress = (int) ((total_size * 70) / updateInfo.getTimestamp());
                    Message msg = handler.obtainMessage();
                    msg.what = 5;
                    msg.arg1 = progress;
                    handler.sendMessage(msg);
                }
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }

                if (fileInputStream != null) {
                    fileInputStream.close();
                }

                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = e.getMessage();
                AntsLog.d("UpdateFirmwareTcpService", "msg.obj=" + msg.obj);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs the pre-upload exchange on port 3333: device type, then a size and MD5 check of the
     * image chosen for that type. It posts what=3 when the device accepts the file and what=0 with
     * a reason otherwise.
     */
    public class TcpMsgThread extends Thread {
        private String localFilePath;
        private String reqFileSizeCheck;
        private long filesize;
        private String md5sum;

        private Socket socket = null;
        private BufferedWriter writer = null;
        private BufferedReader reader = null;
        private String line = null;
        private InputStreamReader inputStreamReader = null;
        private OutputStreamWriter outputStreamWriter = null;
        private DevTypeResponse devTypeResp;
        private CheckResultResponse sizeCheckResp;


        public TcpMsgThread() {

            super();
        }

        /**
         * Closing the socket ends a blocked readLine with an IOException, which the catch reports
         * as what=0.
         */
        public void shutdown() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            interrupt();
        }

        @Override
        public void run() {
            AntsLog.d("UpdateFirmwareTcpService", "ThreadTcpMsg name =" + Thread.currentThread().getName());
            initialize();
        }

        private void initialize() {
            try {
                socket = new Socket();
                SocketAddress remoteAddr = new InetSocketAddress(System.getProperty("yicamera.camera.host", "192.168.0.1"), 3333);
                socket.connect(remoteAddr, 3000);

                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();
                // Each readLine waits at most 10 s; a timeout surfaces as an IOException and is
                // reported as what=0.
                socket.setSoTimeout(10000);

                inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                reader = new BufferedReader(inputStreamReader);

                outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                writer = new BufferedWriter(outputStreamWriter);

                //step 0: request dev_type
                writer.write("{\"method\": \"dev_type_req\"}" + "\r\n");
                writer.flush();
                line = reader.readLine();
                // readLine returns null if the device closes the connection; this is reported
                // through the IOException handler.
                if (line == null) {
                    throw new IOException("connection closed by device");
                }
                line = line.trim();
                AntsLog.d("UpdateFirmwareTcpService", "receive step 0 ThreadTcpMsg = " + line);
                // A device type of -1 is handled as an error below; types 0, 1 and 2 each select
                // an image in unzipFirmware.
                devTypeResp = new DevTypeResponse(line);
                int devType = devTypeResp.getDevType();
                AntsLog.d("UpdateFirmwareTcpService", "receive Method = " + devTypeResp.getMethod() + " DevType=" + devType);
                if (devType != -1) {

                    // The cache root comes from getCachePath with empty arguments, so the archive
                    // is extracted into its "update" subfolder.
                    updateDir = getCachePath("","") + "/update";
                    AntsLog.d("UpdateFirmwareTcpService", "filePath=" + localFilePath);
                    updateInfo = unzipFirmware(new File(localFilePath), (getCachePath("", "") + "/update"), devType);
                    // The size sent to the device is the extracted image's length, and the MD5 is
                    // computed over that same file.
                    filesize = updateInfo.getTimestamp();
                    md5sum = Md5Util.md5OfFile(new File(updateInfo.getValue()));

                    //step 1: request check file_size
                    reqFileSizeCheck = String.format("{\"method\": \"file_size_check_req\", \"file_size\": %d,\"file_md5\":\"%s\"}", filesize, md5sum);
                    AntsLog.d("UpdateFirmwareTcpService", "reqFileSizeCheck=" + reqFileSizeCheck);
                    writer.write(reqFileSizeCheck + "\r\n");
                    writer.flush();
                    line = reader.readLine();
                    if (line == null) {
                        throw new IOException("connection closed by device");
                    }
                    line = line.trim();
                    AntsLog.d("UpdateFirmwareTcpService", "receive step 1 ThreadTcpMsg = " + line);
                    sizeCheckResp = new CheckResultResponse(line);
                    int checkRet = sizeCheckResp.getCheckResult();
                    Message msg;
                    // Only a check result of 1 counts as accepted; any other value is posted as
                    // what=0 with the result in the text.
                    if (checkRet == 1) {
                        msg = handler.obtainMessage();
                        msg.what = 3;
                        handler.sendMessage(msg);
                    } else {
                        msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = "check file size err, check ret = " + checkRet;
                        handler.sendMessage(msg);
                    }

                    // Output is half-closed before the streams and socket are closed, so the
                    // device sees end of stream.
                    socket.shutdownOutput();
                    reader.close();
                    inputStream.close();
                    writer.close();
                    outputStream.close();
                    socket.close();

                } else {
                    Message msg;
                    msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = "DevType err, type = " + devType;
                    handler.sendMessage(msg);

                    socket.shutdownOutput();
                    reader.close();
                    inputStream.close();
                    writer.close();
                    outputStream.close();
                    socket.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }

        /**
         * Must be called before start, because initialize opens this path as the firmware zip.
         */
        public void setFilePath(String path) {
            localFilePath = path;
        }

        /**
         * Extracts every entry of the zip under folderPath and returns the path and byte length of
         * the entry whose name matches devType: "y10" for 0, "y22" for 1 and "y11" for 2. If
         * several entries match, the last one extracted wins; if none match, ret is returned as it
         * was created.
         */
        public TimedValue unzipFirmware(File zipFile, String folderPath, int devType) throws IOException {
            TimedValue ret = new TimedValue();
            ZipFile zfile = new ZipFile(zipFile);
            Enumeration zList = zfile.entries();
            ZipEntry ze = null;
            byte[] buf = new byte[1024];
            while (zList.hasMoreElements()) {
                ze = (ZipEntry) zList.nextElement();
                if (ze.isDirectory()) {
                    String dirstr = folderPath + "/" + ze.getName();
                    // Directory names are re-decoded from ISO-8859-1 bytes into GB2312, and the
                    // containment check then runs on the converted name.
                    dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
                    checkInsideFolder(folderPath, dirstr);
                    File f = new File(dirstr);
                    f.mkdir();
                    continue;
                }
                AntsLog.d("upZipFile", "ze.getName() = " + ze.getName());
                // The check runs before the file is opened for writing, so no entry is written
                // outside folderPath.
                checkInsideFolder(folderPath, folderPath + "/" + ze.getName());
                // getRealFile creates any parent folders named in the entry, so files can appear
                // before their directory entries in the zip.
                OutputStream os = new BufferedOutputStream(new FileOutputStream(getRealFile(folderPath + "/", ze.getName())));
                InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
                int readLen = 0;
                while ((readLen = is.read(buf, 0, 1024)) != -1) {
                    os.write(buf, 0, readLen);
                }
                is.close();
                os.close();

                File tempFile = getRealFile(folderPath + "/", ze.getName());
                if (devType == 0 && ze.getName().contains("y10")) {
                    ret.setValue(tempFile.getPath());
                    ret.setTimestamp(tempFile.length());
                } else if (devType == 1 && ze.getName().contains("y22")) {
                    ret.setValue(tempFile.getPath());
                    ret.setTimestamp(tempFile.length());
                } else if (devType == 2 && ze.getName().contains("y11")) {
                    ret.setValue(tempFile.getPath());
                    ret.setTimestamp(tempFile.length());
                }
                AntsLog.d("upZipFile", "finish md5sum=" + Md5Util.md5OfFile(new File(folderPath + "/" + ze.getName())));
            }
            zfile.close();
            return ret;
        }

        /**
         * Compares canonical paths, which resolves ".." and symbolic links. For example, base
         * /c/update and entry "../x" give /c/x, which lacks the "/c/update/" prefix and throws.
         * Adding the separator also rejects a sibling such as /c/update2.
         */
        private void checkInsideFolder(String folderPath, String path) throws IOException {
            String base = new File(folderPath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                throw new IOException("Zip entry outside target folder: " + path);
            }
        }
    }

    /**
     * Polls update_process_req every 6 s until handleStatus reports success, then sends reboot_req
     * once and ends. It also ends on a stop or on any I/O failure.
     */
    public class TcpQueryThread extends Thread {
        private String line = null;
        private Socket socket = null;
        private MethodResponse rebootResp;
        private UpdateProgressResponse queryResp;
        private InputStreamReader inputStreamReader = null;
        private OutputStreamWriter outputStreamWriter = null;
        private BufferedWriter writer = null;
        private BufferedReader reader = null;
        private volatile boolean running = false;
        /**
         * Stops the message thread from being started again on every poll that returns status 0
         * during one update; it is cleared after success or a reported failure.
         */
        private boolean updateMsgSent = false;
        /**
         * Set when a read times out, so that an IOException from the closing steps in finally
         * isn't reported a second time.
         */
        private boolean socketTimeoutException = false;
        InputStream inputStream;
        OutputStream outputStream;

        public TcpQueryThread() {
            super();
            running = true;
        }

        /**
         * Clearing running ends the loop at its next test, and interrupt() cuts a 6 s sleep short.
         */
        public void shutdown() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            running = false;
            interrupt();
        }

        @Override
        public void run() {
            AntsLog.d("UpdateFirmwareTcpService", "interruptTcpQuery name =" + Thread.currentThread().getName());
            initialize();
        }

        private void initialize() {
            AntsLog.d("UpdateFirmwareTcpService", "ThreadTcpQuery initialize");
            try {
                // The inner try turns a read timeout into what=9. Other IOExceptions, including
                // any thrown by the closing steps in finally, reach the outer catch.
                try {
                    socket = new Socket();
                    SocketAddress remoteAddr = new InetSocketAddress(System.getProperty("yicamera.camera.host", "192.168.0.1"), 3333);
                    socket.connect(remoteAddr, 3000);

                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                    socket.setSoTimeout(10000);


                    inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    reader = new BufferedReader(inputStreamReader);

                    outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                    writer = new BufferedWriter(outputStreamWriter);

                    // An interrupt from shutdown during sleep lands here and just ends the loop;
                    // the socket is then closed in finally.
                    try {
                        while (running) {
                            //Step 1 query upgrade status
                            writer.write("{\"method\": \"update_process_req\"}" + "\r\n");
                            writer.flush();
                            line = reader.readLine();
                            queryResp = new UpdateProgressResponse(line);
                            int updateStatus = queryResp.getUpdateProcess();
                            if (handleStatus(updateStatus)) {

                                //Step 2 reboot device
                                writer.write("{\"method\": \"reboot_req\"}" + "\r\n");
                                writer.flush();
                                line = reader.readLine();
                                rebootResp = new MethodResponse(line);
                                AntsLog.d("UpdateFirmwareTcpService", "TcpUpdateMsgRebootResp =" + rebootResp.getMethod());
                                break;
                            }
                            sleep(6000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } catch (SocketTimeoutException e) {
                    AntsLog.d("UpdateFirmwareTcpService", "SocketTimeoutException =" + e.getMessage());
                    socketTimeoutException = true;
                    Message msg = handler.obtainMessage();
                    msg.what = 9;
                    handler.sendMessage(msg);
                    updateMsgSent = false;
                } finally {
                    // shutdownOutput would throw on a socket that shutdown has already closed, so
                    // it is skipped in that case.
                    if (!socket.isClosed()) {
                        socket.shutdownOutput();
                    }
                    reader.close();
                    inputStream.close();
                    writer.close();
                    outputStream.close();
                    socket.close();
                }
            } catch (IOException e) {
                // after a socket timeout the failure was already reported
                if (!socketTimeoutException) {
                    AntsLog.d("UpdateFirmwareTcpService", "IOException =" + e.getMessage());
                    Message msg = handler.obtainMessage();
                    msg.what = 0;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                    updateMsgSent = false;
                }
                socketTimeoutException = false;
            }
        }

        // Reports the device's update status; returns true once the update has finished
        private boolean handleStatus(int status) {
            Message msg;
            boolean isUpdateSuccess = false;
            msg = handler.obtainMessage();
            switch (status) {
                case 0:
                    if (updateMsgSent == false) {
                        updateMsgSent = true;
                        startMsg();
                    }
                    break;
                case 2:
                    msg.what = 6;
                    msg.arg1 = 80;
                    handler.sendMessage(msg);
                    break;
                case 3:
                    msg.what = 7;
                    msg.arg1 = 90;
                    handler.sendMessage(msg);
                    break;
                case 4:
                    msg.what = 2;
                    msg.obj = queryResp.getVersion();
                    // The files are deleted before the success message is posted, so the handler
                    // sees the update folder already gone.
                    clearUpdateFiles();
                    handler.sendMessage(msg);
                    updateMsgSent = false;
                    isUpdateSuccess = true;
                default:
                    break;
            }
            return isUpdateSuccess;
        }

        /**
         * Deletes the downloaded zip and the extraction folder, then clears the stored path so the
         * same archive isn't offered again.
         */
        private void clearUpdateFiles() {
            File updateFile = new File(filePath);
            if (updateFile.exists()) {
                updateFile.delete();
            }

            if (!TextUtils.isEmpty(updateDir)) {
                File deleteDir = new File(updateDir);
                if (deleteDir.exists() && deleteDir.isDirectory()) {
                    deleteRecursive(deleteDir);
                }
            }

            ConfigStore.saveFirmwareManualPath("");
        }

        /**
         * Deletes children before their parent, because File.delete only removes empty
         * directories. It stops and returns false at the first entry that fails.
         */
        private boolean deleteRecursive(File object) {
            if (object.isDirectory()) {
                String[] child = object.list();
                for (int i = 0; i < child.length; i++) {
                    if (!deleteRecursive(new File(object, child[i]))) {
                        return false;
                    }
                }
            }
            return object.delete();
        }
    }

    public void setHandler(Handler myHandler) {
        handler = myHandler;
    }

    public String getCachePath(String uid, String type) {
        String cachePath;
        // && binds before ||, so the internal cache is used when external storage is unmounted and
        // removable, or when there is no external cache dir; otherwise the external cache is used.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()
                || getExternalCacheDir() == null) {
            cachePath = getCacheDir().getAbsolutePath();
        } else {
            cachePath = getExternalCacheDir().getAbsolutePath();
        }
        // With both arguments empty, which is how this service calls it, the bare cache path is
        // returned; otherwise a "uid_type" subfolder is appended.
        if (!TextUtils.isEmpty(uid) || !TextUtils.isEmpty(type)) {
            return cachePath + "/" + uid + "_" + type;
        } else {
            return cachePath;
        }
    }

    /**
     * Splits an entry name on "/", creates each missing parent under baseDir and returns the file
     * inside the last one. For example, baseDir "/c/update/" and "a/b/fw.bin" create /c/update/a/
     * and /c/update/a/b/ and return fw.bin in the latter.
     */
    public File getRealFile(String baseDir, String absFileName) {
        String[] dirs = absFileName.split("/");
        File ret ;
        if (dirs.length > 1) {
            String            substr = baseDir;
            for (int i = 0; i < dirs.length - 1; i++) {
                substr += dirs[i] + "/";
                File subDir = new File(substr);
                if (!subDir.exists()) {
                    subDir.mkdirs();
                    AntsLog.d("getRealFileName", "create dir = " + substr + "/" + dirs[i]);

                }
            }
            ret = new File(substr, dirs[dirs.length - 1]);
            AntsLog.d("upZipFile", "2ret = " + ret);

        } else {
            // A bare name with baseDir "." resolves against the working directory; any other base
            // is used as the parent.
            if (baseDir.equals(".")){
                ret = new File(absFileName);
            }else{
                ret = new File(baseDir, absFileName);
            }
        }
        return ret;
    }
}
