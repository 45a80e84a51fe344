/*
 * Shows an image in an ImageView through Glide, picking among three sources: the default drawable
 * when the save path or URL is empty, the local file when one already exists at the save path, or
 * else the remote URL. For remote loads a listener reports success or failure to the optional
 * callback and, when a bitmap arrives, writes it as a JPEG to the save path on a background
 * thread, so later calls with the same path can take the local-file branch.
 */
package com.dorvania.yicamera.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.LocalUrlCodec;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;

public class ImageLoader {
    private final String tag = "ImageDownTask";

    public void load(Context context, String originUrl, String password, String path, ImageView imageView, ImageLoadCallback callback) {
        // Neither this branch nor the local-file branch below invokes the callback; only remote
        // loads report through it.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(originUrl)) {
            Glide.with(context).load(Integer.valueOf(R.drawable.img_camera_pic_def)).dontAnimate().into(imageView);
        } else {
            File file = new File(path);
            if (file.exists()) {
                Glide.with(context).load(path).asBitmap().placeholder(R.drawable.img_camera_pic_def).dontAnimate().into(imageView);
            } else {
                // A non-empty password rewrites the URL through LocalUrlCodec.buildLocalUrl before
                // the request; an empty or null one keeps the URL as given.
                if (!TextUtils.isEmpty(password)) {
                    originUrl = LocalUrlCodec.buildLocalUrl(originUrl, password);
                }
                Glide.with(context).load(new GlideUrl(originUrl)).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new GlideListener(path, callback)).placeholder(R.drawable.img_camera_pic_def).dontAnimate().into(imageView);
            }
        }
    }


    private final class GlideListener implements com.bumptech.glide.request.RequestListener<GlideUrl, Bitmap> {
        private ImageLoadCallback callback;
        private String path;

        public GlideListener(String path, ImageLoadCallback callback) {
            this.path = path;
            this.callback = callback;
        }

        @Override
        public boolean onException(Exception e, GlideUrl model, Target<Bitmap> target, boolean isFirstResource) {
            if (callback != null) {
                callback.onFailed();
            }
            // Returning false leaves Glide's default failure handling in place for the target.
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, GlideUrl model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            if (resource != null) {
                // The save runs off the UI thread, and onLoaded fires right away, before the file
                // is written.
                new SaveBitmapTask().execute(path, resource);
            }
            if (callback != null) {
                callback.onLoaded();
            }
            return false;
        }
    }

    private final class SaveBitmapTask extends AsyncTask {

        @Override
        protected Void doInBackground(Object... params) {
            String saveLocalPath = (String) params[0];
            Bitmap bitmap = (Bitmap) params[1];
            // params[0] is the save path and params[1] the bitmap; a null path skips saving, and
            // write errors are only logged.
            if (saveLocalPath != null) {
                FileOutputStream newOut = null;
                try {
                    File file = new File(saveLocalPath);
                    newOut = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, newOut);
                    newOut.flush();
                } catch (Exception e) {
                    AntsLog.d(tag, "ImageDownTask Exception : " + e.toString());
                    e.printStackTrace();
                } finally {
                    if (newOut != null) {
                        try {
                            newOut.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return null;
        }
    }

    public interface ImageLoadCallback {
        void onLoaded();

        void onFailed();
    }
}
