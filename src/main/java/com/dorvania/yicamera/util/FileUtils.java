/*
 * Builds app file paths from the Context's folders and from the user held by UserManager, and
 * wraps java.io streams with logging. Failures are logged and turned into false, null or no
 * callback rather than thrown. The album path and saved-object names read UserManager's current
 * user on every call, so they follow the user who is signed in. Streams are closed in finally
 * through closeQuietly, and downloadToCache runs on its own thread and calls back from it.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Environment;

import com.dorvania.yicamera.base.UserManager;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Where the app keeps its files, and file helpers.
 * <ul>
 * <li>Album: DCIM/YIIoT/&lt;user id&gt; on external storage, the folder AlbumUtil lists; files
 * there are named by their time (TimeUtil.formatFileTime).</li>
 * <li>Media: the app's external files folder (internal when there is none), holding the alert
 * cache "ivCache", the time-lapse videos and the saved state objects of the user.</li>
 * <li>Cache: the app's cache folder, with temporary media files in "temp" and downloads.</li>
 * </ul>
 */
public class FileUtils {
    private static final String TAG = "FileUtils";
    /**
     * Counter added to temp names so two files created in the same formatted time still differ
     * within this process.
     */
    private static final AtomicInteger tempCount = new AtomicInteger();

    public interface PathCallback {
        void onPathReady(String path);
    }

    // ---- folders ----

    public static String getDcimDir() {
        // Resolved on every call from the current user's id.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/YIIoT/"
                + UserManager.getInstance().getUser().getUserId();
    }

    public static String getMediaDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files folder is used then.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /** The media folder with a trailing separator. */
    public static String getStorageRoot(Context context) {
        return getMediaDir(context) + File.separator;
    }

    public static String getCacheDirPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /** media/&lt;subDir&gt;/&lt;fileName&gt;, creating the folder. */
    public static String getMediaFilePath(Context context, String subDir, String fileName) {
        File dir = new File(getMediaDir(context), subDir);
        // The mkdirs result is not checked; it is false also when the folder already exists.
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    public static String getAudioFilePath(Context context, String fileName) {
        File dir = new File(context.getCacheDir(), "audio");
        dir.mkdirs();
        return new File(dir, fileName).getAbsolutePath();
    }

    /** A new file name in the album folder, named by the current time. */
    public static String createFilePath(String suffix) {
        File dir = new File(getDcimDir());
        dir.mkdirs();
        // The name has no counter, so calls whose formatted times are equal produce the same path.
        return new File(dir, TimeUtil.formatFileTime(System.currentTimeMillis()) + suffix).getAbsolutePath();
    }

    /** A new, unused name in the temporary folder of the cache. */
    public static String createTempFilePath(Context context, String suffix) {
        File dir = new File(context.getCacheDir(), "temp");
        dir.mkdirs();
        // E.g. the third temp name of the process is the time, "_3" and the suffix;
        // incrementAndGet keeps the count consistent across threads.
        String name = TimeUtil.formatFileTime(System.currentTimeMillis()) + "_" + tempCount.incrementAndGet() + suffix;
        return new File(dir, name).getAbsolutePath();
    }

    // ---- deleting ----

    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children go first because File.delete fails on a non-empty folder; for a plain file
        // listFiles is null and nothing is deleted there.
        deleteChildren(file);
        file.delete();
    }

    private static void deleteChildren(File dir) {
        // listFiles returns null for a plain file or an unreadable folder.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /** Empties the folder and keeps it. */
    public static void deleteChildren(String dirPath) {
        // Uses the private File overload, so the folder itself stays.
        deleteChildren(new File(dirPath));
    }

    /** Deletes everything beside the file in its folder, keeping the file. */
    public static void deleteSiblings(String filePath) {
        File file = new File(filePath);
        // getAbsoluteFile gives a bare relative name such as "a.jpg" a parent folder, where
        // getParentFile would otherwise be null.
        File[] siblings = file.getAbsoluteFile().getParentFile().listFiles();
        if (siblings != null) {
            for (File sibling : siblings) {
                // Compared by name only, since everything listed shares the file's folder.
                if (!sibling.getName().equals(file.getName())) {
                    deleteRecursively(sibling);
                }
            }
        }
    }

    // ---- copying and reading ----

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream; shorter reads just loop again.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites destPath. Returns true only when the whole copy ran without an IOException; close
     * errors afterwards are only printed.
     */
    public static boolean copyFile(String srcPath, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcPath);
            out = new FileOutputStream(destPath);
            copy(in, out);
            return true;
        } catch (IOException e) {
            AntsLog.e(TAG, "copyFile " + srcPath + " -> " + destPath + ": " + e);
            return false;
        } finally {
            // Both are closed even when opening the other failed, since closeQuietly skips nulls.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    public static void copyRawResource(Context context, int resId, String destPath) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(resId);
            out = new FileOutputStream(destPath);
            copy(in, out);
        } catch (Exception e) {
            AntsLog.e(TAG, "copyRawResource " + resId + ": " + e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] readBytes(String path) {
        File file = new File(path);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // The array is sized from file.length() up front, and the loop keeps reading because
            // read may return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int count;
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) != -1) {
                offset += count;
            }
            return data;
        } catch (IOException e) {
            AntsLog.e(TAG, "readBytes " + path + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** Downloads the URL into the cache folder on a worker thread; the callback gets the path. */
    public static void downloadToCache(Context context, final String url, String fileName, final PathCallback callback) {
        // fileName is relative to the cache folder, and an existing file with that name is
        // overwritten.
        final File file = new File(context.getCacheDir(), fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // A non-200 answer is logged, and nothing is written or called back.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        AntsLog.e(TAG, "downloadToCache " + url + ": HTTP " + connection.getResponseCode());
                        return;
                    }
                    in = connection.getInputStream();
                    out = new FileOutputStream(file);
                    copy(in, out);
                    // out is closed before the callback so the file is complete when its path is
                    // handed over; setting it to null keeps finally from closing it again.
                    out.close();
                    out = null;
                    // Called on the download thread, not the main thread.
                    callback.onPathReady(file.getAbsolutePath());
                } catch (IOException e) {
                    AntsLog.e(TAG, "downloadToCache " + url + ": " + e);
                    // On a failed transfer the partial file is removed and the callback is not
                    // called.
                    file.delete();
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    // ---- images ----

    /**
     * Saves the bitmap as a JPEG in the album and gives the callback its path; nothing is called
     * back when it cannot be written. With {@code recycle} the bitmap is recycled afterwards.
     */
    public static void saveBitmap(Bitmap bitmap, boolean recycle, Context context, PathCallback callback) {
        String path = createFilePath(".jpg");
        OutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(path);
            // compress returns false without throwing when it cannot encode, and saved stays false
            // then; 100 is the highest JPEG quality.
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            AntsLog.e(TAG, "saveBitmap " + path + ": " + e);
        } finally {
            closeQuietly(out);
        }
        // Recycled whether or not saving worked, so with recycle true the caller must not use the
        // bitmap afterwards.
        if (recycle) {
            bitmap.recycle();
        }
        if (saved && callback != null) {
            callback.onPathReady(path);
        }
    }

    public static void saveBitmapToDcim(Bitmap bitmap, boolean recycle, Context context, PathCallback callback) {
        saveBitmap(bitmap, recycle, context, callback);
    }

    /** The EXIF rotation of a JPEG in degrees, 0 when it has none or cannot be read. */
    public static int getImageRotation(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL and falls to 0, and mirrored orientations
            // also give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /** A blurred copy of the bitmap: a box blur of the given radius, run twice each way. */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        // One int per pixel, with alpha, red, green and blue packed as getPixels returns them.
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each pass blurs rows from pixels into buffer, then columns back into pixels, so pixels
        // holds the result after the loop. Two box passes give a smoother, tent-shaped blur.
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the edges and averaged over the pixels it covers. E.g.
                // radius 2 at i = 0 averages k = 0..2, so count is 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? in[line * width + k] : in[k * width + line];
                    // >>> keeps alpha unsigned; the other channels use >> with a mask.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                // Integer division truncates each channel average, and every average stays in
                // 0..255, so the shifted channels never overlap.
                out[index] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
    }

    // ---- saved objects ----

    private static File objectFile(Context context, String name) {
        // The file name is the user's name followed by the given name in the media folder, so each
        // user has separate saves.
        return new File(getMediaDir(context), UserManager.getInstance().getUser().getUserName() + name);
    }

    /** Writes the object for the signed-in user under the name. */
    public static void saveObject(Context context, String name, Serializable object) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(objectFile(context, name)));
            // The whole object graph must be Serializable; a NotSerializableException is an
            // IOException, so it is logged here.
            out.writeObject(object);
        } catch (IOException e) {
            AntsLog.e(TAG, "saveObject " + name + ": " + e);
        } finally {
            closeQuietly(out);
        }
    }

    /** The object saved for the signed-in user under the name, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T loadObject(Context context, String name) {
        File file = objectFile(context, name);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            // The cast is unchecked, so a mismatched type shows up as a ClassCastException where
            // the caller assigns the result, not here.
            return (T) in.readObject();
        } catch (Exception e) {
            // Catching Exception means ClassNotFoundException and corrupt data also give null.
            AntsLog.e(TAG, "loadObject " + name + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }
}
