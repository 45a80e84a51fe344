/*
 * Builds a panorama image on a background thread and reports success or failure to the listener in
 * its params on the UI thread. If the output file already exists it succeeds at once; otherwise it
 * downloads a tar archive into a working directory beside the output, passing the bytes through
 * PacketDecoder.decryptPacket when extra is non-empty, extracts it, gathers the .jpg entries plus
 * the angle and mirror_flip settings from param.txt, and hands them to PicEdit. The result
 * optionally goes through WaterMarkUtil.addWaterMark with the constructor's bitmap, is saved as
 * JPEG, and the working directory is deleted; any failed step returns false.
 */
package com.dorvania.yicamera.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.PacketDecoder;
import com.dorvania.yicamera.util.WaterMarkUtil;
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;
import com.syvolin.log.AntsLog;
import com.syvolin.yicamera.picture.process.PicEdit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class PanoramaTask extends AsyncTask<PanoramaTask.PanoramaParams, Object, Boolean> {
    /**
     * Assigned at the start of doInBackground and read in onPostExecute, which skips reporting
     * while it is null.
     */
    private PanoramaParams params;
    private Bitmap bitmap;
    /**
     * Both default to 0 and keep it when no param.txt is extracted, its JSON fails to parse, or a
     * key is missing, since optInt returns 0.
     */
    private int angle;
    private int mirrorFlip;
    private boolean useBlend;

    /**
     * bitmap is used only when useBlend is true, as the second argument to
     * WaterMarkUtil.addWaterMark.
     */
    public PanoramaTask(Bitmap bitmap, boolean useBlend) {
        this.bitmap = bitmap;
        this.useBlend = useBlend;
    }

    @Override
    protected Boolean doInBackground(PanoramaParams... paramsArray) {
        long now = System.currentTimeMillis();
        String tag = "PanoramaProcessTask";
        try {
            params = paramsArray[0];
            AntsLog.d(tag, "doInBackground start, " + params.toString());
            File file = new File(params.localPath);
            // An existing output file counts as success with no download, so a rerun for the same
            // path returns true at once.
            if (file.exists()) {
                AntsLog.d(tag, "doInBackground panorama is exist, " + params.toString());
                return true;
            }
            // working directory named after the local path without its 4-char extension
            String dir = params.localPath.substring(0, params.localPath.length() - 4) + File.separator;
            // Example: localPath "/data/p1.jpg" gives working dir "/data/p1/", archive
            // "/data/p1/panorama.tar" and extraction dir "/data/p1/panorama/"; a path under 4
            // characters makes substring throw, which the outer catch turns into false.
            File fDir = new File(dir);
            if (!fDir.exists()) {
                // mkdir creates only the last level, so the parent of localPath must already
                // exist; otherwise later file creation throws and the task returns false.
                fDir.mkdir();
            }
            String strTarFile = dir + "panorama.tar";
            String strTarFileDir = dir + "panorama" + File.separator;// 压包解压后存放的目录
            File tarFileDir = new File(strTarFileDir);
            if (!tarFileDir.exists()) {
                tarFileDir.mkdir();
            }
            if (!downloadFile(params.url, strTarFile, params.extra)) {
                return false;
            }
            // null means extraction failed and an empty list means the archive held no regular
            // files; both abort.
            ArrayList<String> listTarFileName = unzip(strTarFile, strTarFileDir);
            if (listTarFileName == null || listTarFileName.size() == 0) {
                return false;
            }
            AntsLog.d(tag, "unzip files size:" + listTarFileName.size());
            ArrayList<String> listJpgs = new ArrayList<>();
            for (String fileName : listTarFileName) {
                // Paths arrive sorted, so listJpgs keeps that order; if several param.txt files
                // exist, the last one parsed overrides earlier values.
                if (fileName.endsWith(".jpg")) {
                    listJpgs.add(fileName);
                } else if (fileName.endsWith("param.txt")) {
                    String configString = new String(FileUtils.readBytes(fileName));
                    AntsLog.d(tag, "Parsed configs: " + configString);
                    try {
                        JSONObject jsonObject = new JSONObject(configString);
                        angle = jsonObject.optInt("angle");
                        mirrorFlip = jsonObject.optInt("mirror_flip");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            AntsLog.d(tag, " jpg file size : " + listJpgs.size() + " angle: " + angle + " mirror_flip: " + mirrorFlip);
            // A null result is treated as failure.
            Bitmap picBuffer = PicEdit.a().a(listJpgs, angle, mirrorFlip);
            if (picBuffer == null) {
                return false;
            }
            // Logs the size in MiB with two decimals, e.g. 12582912 bytes gives "12.00M".
            AntsLog.d(tag, "panorama bitmap size: " + String.format("%.2f", picBuffer.getByteCount() * 1.0f / 1024 / 1024) + "M");
            // saveBitmap recycles whichever bitmap it receives, so that bitmap is unusable after
            // this call.
            if (!saveBitmap(useBlend ? WaterMarkUtil.addWaterMark(picBuffer, bitmap) : picBuffer, params.localPath)) {
                return false;
            }
            AntsLog.d(tag, " strImageLocalPath:" + params.localPath);
            // For "/data/p1.jpg" this is "/data/p1", the working directory made above, so the
            // archive and extracted files go away; it runs only after a successful save.
            File dirCacheFiles = new File(params.localPath.replace(".jpg", ""));
            FileUtils.deleteRecursively(dirCacheFiles);
            AntsLog.d(tag, "doInBackground success, time:" + (System.currentTimeMillis() - now) + "ms, " + params.toString());
            return true;
        } catch (Exception e) {
            // Any exception in the steps above, runtime ones included, becomes false after logging
            // the elapsed time.
            AntsLog.d(tag, "doInBackground exception, time:" + (System.currentTimeMillis() - now) + "ms, " + params.toString() + ", " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Runs on the UI thread; with no params or no listener the result is dropped.
        if (params == null || params.listener == null) {
            return;
        }
        if (aBoolean) {
            params.listener.onSuccess();
        } else {
            params.listener.onFailure();
        }
    }


    /**
     * Returns true only when the body was read, optionally decoded and written to path; any
     * exception, including an error status surfacing from getInputStream, gives false. Timeouts
     * are 5 s to connect and 10 s per read.
     */
    private boolean downloadFile(String url, String path, String extra) {
        HttpURLConnection conn;
        boolean bSuccess = true;
        try {
            URL urlObj = new URL(url);
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setReadTimeout(10 * 1000);
            InputStream is = conn.getInputStream();
            File file = new File(path);
            // The whole body is buffered because PacketDecoder.decryptPacket is handed the
            // complete byte array.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            byte[] inData = outputStream.toByteArray();
            outputStream.close();
            // extra is the second argument to PacketDecoder.decryptPacket; null or empty extra
            // writes the bytes unchanged.
            if (!TextUtils.isEmpty(extra)) {
                inData = PacketDecoder.decryptPacket(inData, extra);
            }
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream os = new FileOutputStream(file);
            os.write(inData);
            os.close();
        } catch (Exception e) {
            AntsLog.d("PanoramaProcessTask", "download exception:" + e.getMessage());
            bSuccess = false;
        }
        return bSuccess;
    }

    /**
     * Extracts each regular tar entry under strFileDir and returns the absolute paths written,
     * sorted; any exception returns null and discards the collected paths, though files already
     * written stay on disk.
     */
    private ArrayList<String> unzip(String strTarFile, String strFileDir) {
        ArrayList<String> listFileName = null;
        try {
            File file = new File(strTarFile);
            listFileName = new ArrayList<>();
            InputStream is = new FileInputStream(file);
            TarInputStream tarInputStream = new TarInputStream(is);
            TarEntry tarEntry;
            // The trailing separator stops a sibling such as ".../panorama2/x.jpg" from passing
            // the prefix test against ".../panorama".
            String baseDirPath = new File(strFileDir).getCanonicalPath() + File.separator;
            while ((tarEntry = tarInputStream.getNextEntry()) != null) {
                if (!tarEntry.isDirectory()) {
                    File outputFile = new File(strFileDir, tarEntry.getName());
                    // Entries whose resolved path leaves the target dir, e.g. one named
                    // "../x.jpg", are skipped and not listed.
                    if (!outputFile.getCanonicalPath().startsWith(baseDirPath)) {
                        AntsLog.d("PanoramaProcessTask", "skip tar entry outside target dir: " + tarEntry.getName());
                        continue;
                    }
                    new File(outputFile.getParent()).mkdirs();
                    if (!outputFile.exists()) {
                        outputFile.createNewFile();
                    }
                    listFileName.add(outputFile.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    byte[] buffer = new byte[1024 * 1024];
                    int count = 0;
                    // read returns -1 at the end of the current entry, so this copies one entry
                    // and getNextEntry then moves on.
                    while ((count = tarInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();
                    fos.close();
                }
            }
            tarInputStream.close();
            // Sorting compares strings, so "img10.jpg" comes before "img2.jpg".
            Collections.sort(listFileName);
        } catch (Exception e) {
            AntsLog.d("PanoramaProcessTask", "upTarFile exception:" + e.getMessage());
            listFileName = null;
        }
        return listFileName;
    }

    /**
     * Compresses to JPEG at quality 90 in memory before writing; any exception yields false.
     */
    private boolean saveBitmap(Bitmap buffer, String path) {
        boolean bSuccess = true;
        try {
            File file = new File(path);
            file.createNewFile();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            buffer.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            // The bitmap is recycled right after compression, even if the write below then fails.
            buffer.recycle();
            byte[] data = baos.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            AntsLog.d("PanoramaProcessTask", "writeFile exception:" + e.getMessage());
            bSuccess = false;
        }
        return bSuccess;
    }

    public interface PanoramaListener {
        void onSuccess();

        void onFailure();
    }

    /**
     * Fields are package-private and set only here; extra may be null or empty to skip decoding.
     */
    public static class PanoramaParams {
        String url;
        String extra;
        String localPath;
        PanoramaListener listener;

        public PanoramaParams(String url, String extra, String localPath, PanoramaListener l) {
            this.url = url;
            this.extra = extra;
            this.localPath = localPath;
            this.listener = l;
        }

        @Override
        public String toString() {
            // Used in log lines; leaves out extra and listener.
            return "Panorama, url:" + url + ", local:" + localPath;
        }
    }
}
