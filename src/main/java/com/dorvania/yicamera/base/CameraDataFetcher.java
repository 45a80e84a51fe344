package com.dorvania.yicamera.base;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.util.Pair;

import com.dorvania.yicamera.util.LocalUrlCodec;
import com.dorvania.yicamera.util.PacketDecoder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.syvolin.camera.sdk.YUVData;
import com.syvolin.camera.util.AntsUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;

public class CameraDataFetcher implements DataFetcher {
    private GlideUrl model;
    /**
     * Set only on the plain-HTTP path so cleanup can close the live connection stream; the other
     * paths return in-memory ByteArrayInputStreams.
     */
    private InputStream httpStream;

    @Override
    public Object loadData(Priority priority) throws Exception {
        // Delegates to loadStream, so the result is an InputStream or null.
        return loadStream(priority);
    }

    public CameraDataFetcher(GlideUrl model) {
        this.model = model;
    }

    @Override
    public String getId() {
        // Glide identifies the fetched data by this id, so fetchers for equal URLs share one id.
        return this.model.toString();
    }


    public InputStream loadStream(Priority priority) throws Exception {
        InputStream stream = null;
        String url = model.toStringUrl();
        if (url.startsWith("shttp://")) {
            // parseLocalUrl splits the URL in two: the first part is the address to download, and
            // the second is handed to decryptPacket together with the downloaded bytes.
            Pair<String, String> pair = LocalUrlCodec.parseLocalUrl(url);
            InputStream input = openUrlStream(URI.create(pair.first));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] read = new byte[2048];
            int n;
            // The whole body is buffered in 2 KB chunks because decryptPacket takes a complete
            // byte array; the finally closes the connection stream even when a read throws.
            try {
                while ((n = input.read(read)) != -1) {
                    baos.write(read, 0, n);
                }
            } finally {
                input.close();
            }
            byte[] raw = baos.toByteArray();
            baos.close();
            byte[] packet = PacketDecoder.decryptPacket(raw, pair.second);
            stream = new ByteArrayInputStream(packet);
        } else if (url.startsWith("serverVideo://")) {
            // After the prefix is stripped, the rest is the source given to
            // MediaMetadataRetriever; when no frame can be read the stream stays null. PNG is
            // lossless, so the quality value 20 has no effect.
            Bitmap bm = extractVideoFrame(url.substring("serverVideo://".length()));
            if (bm != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 20, out);
                stream = new ByteArrayInputStream(out.toByteArray());
            }
        } else if (url.startsWith("yuv://")) {
            YUVData yuvData = readYuvFile(url.substring("yuv://".length()));
            if (yuvData != null) {
                try {
                    // The stored buffer goes through yuv420pToyuv420sp so it can be wrapped as
                    // NV21, then the full frame is compressed to JPEG at quality 100; any failure
                    // is logged and leaves the stream null.
                    YuvImage image = new YuvImage(AntsUtil.yuv420pToyuv420sp(yuvData.yuvbuf, yuvData.width, yuvData.height), ImageFormat.NV21, yuvData.width, yuvData.height, null);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, yuvData.width, yuvData.height), 100, baos);
                    byte[] rawImage = baos.toByteArray();
                    stream = new ByteArrayInputStream(rawImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Unlike the other branches, the connection stream is returned unbuffered and
            // remembered in httpStream for cleanup.
            InputStream input = openUrlStream(URI.create(url));
            httpStream = input;
            stream = input;
        }
        // Null when the video frame or YUV file could not be read.
        return stream;
    }

    private InputStream openUrlStream(URI uri) throws Exception {
        // 5 s to connect and 20 s per read; an HTTP error status makes getInputStream throw, and
        // the exception propagates out of loadStream.
        HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(20 * 1000);
        return conn.getInputStream();
    }

    private YUVData readYuvFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                // The anonymous subclass limits what can be deserialized: resolveClass rejects any
                // class that isYuvDataType refuses, and every proxy class is refused outright.
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        Class<?> cls = super.resolveClass(desc);
                        if (!isYuvDataType(cls)) {
                            throw new InvalidClassException(desc.getName(), "Unexpected class in YUV file");
                        }
                        return cls;
                    }

                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                        throw new InvalidClassException("Unexpected proxy class in YUV file");
                    }
                };
                YUVData data = (YUVData) in.readObject();
                in.close();
                return data;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Array types are unwrapped to their element type first. Example: byte[][] unwraps to byte,
     * which is primitive, so it passes; java.util.HashMap is neither YUVData, primitive nor
     * java.lang, so it fails.
     */
    private static boolean isYuvDataType(Class<?> cls) {
        Class<?> base = cls;
        while (base.isArray()) {
            base = base.getComponentType();
        }
        return base == YUVData.class || base.isPrimitive() || base.getName().startsWith("java.lang.");
    }

    private Bitmap extractVideoFrame(String path) {
        Bitmap frameAtTime = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // From API 14 the overload that takes request headers is used, here with an empty map.
            if (Build.VERSION.SDK_INT >= 14) {
                retriever.setDataSource(path, new HashMap());
            } else {
                retriever.setDataSource(path);
            }
            frameAtTime = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            // 无法解析的视频不返回帧
        } finally {
            // release runs on every path, and its own failure is swallowed so it cannot replace
            // the returned frame.
            try {
                retriever.release();
            } catch (Exception e) {
            }
        }
        return frameAtTime;
    }

    @Override
    public void cleanup() {
        // Only the plain-HTTP stream is tracked; nulling it makes a repeated cleanup a no-op.
        if (httpStream != null) {
            try {
                httpStream.close();
            } catch (IOException e) {
            }
            httpStream = null;
        }
    }

    @Override
    public void cancel() {
    }
}
