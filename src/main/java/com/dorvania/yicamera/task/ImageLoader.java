package com.dorvania.yicamera.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.util.UrlUtil;
import com.bumptech.glide.i;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.b.d;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.b.j;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;

public class ImageLoader {
    private final String tag = "ImageDownTask";

    public void load(Context context, String originUrl, String password, String path, ImageView imageView, ImageLoadCallback callback) {
        // With no cache path or no URL the placeholder is shown and nothing is fetched or saved.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(originUrl)) {
            i.b(context).a(Integer.valueOf(R.drawable.img_camera_pic_def)).a().a(imageView);
        } else {
            File file = new File(path);
            // A cached file at path is used directly without touching the network.
            if (file.exists()) {
                i.b(context).a(path).h().a(R.drawable.img_camera_pic_def).a().a(imageView);
            } else {
                // The password is folded into the URL only when one is given.
                if (!TextUtils.isEmpty(password)) {
                    originUrl = UrlUtil.buildUrl(originUrl, password);
                }
                i.b(context).a(new d(originUrl)).h().a(DecodeFormat.PREFER_ARGB_8888).a(DiskCacheStrategy.ALL).a(new GlideListener(path, callback)).a(R.drawable.img_camera_pic_def).a().a(imageView);
            }
        }
    }


    private final class GlideListener implements com.bumptech.glide.request.c<d, Bitmap> {
        private ImageLoadCallback callback;
        private String path;

        public GlideListener(String path, ImageLoadCallback callback) {
            this.path = path;
            this.callback = callback;
        }

        @Override
        public boolean a(Exception e, d model, j<Bitmap> target, boolean isFirstResource) {
            if (callback != null) {
                callback.onFailed();
            }
            return false;
        }

        @Override
        public boolean a(Bitmap resource, d model, j<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            if (resource != null) {
                // The decoded bitmap is written to path so the next load finds it in the cache
                // branch.
                new SaveBitmapTask().execute(path, resource);
            }
            if (callback != null) {
                callback.onLoaded();
            }
            return false;
        }
    }

    /**
     * Params are (path, bitmap) in that order; the JPEG is written at quality 100.
     */
    private final class SaveBitmapTask extends AsyncTask {

        @Override
        protected Void doInBackground(Object... params) {
            String saveLocalPath = (String) params[0];
            Bitmap bitmap = (Bitmap) params[1];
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
