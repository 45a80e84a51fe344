/*
 * Glide module that bounds the memory cache by the app's memory class, prefers ARGB_8888 decoding
 * and registers GlideStreamLoaderFactory as the stream loader for GlideUrl.
 */
package com.dorvania.yicamera.base;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.bumptech.glide.load.DecodeFormat;

import java.io.InputStream;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        int memoryCacheSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer math: a memory class of 128 MB gives 16 MB here, which is halved to an 8 MB
            // cache below. The fallback of 3 MB becomes 1.5 MB.
            memoryCacheSize = 1024 * 1024 * (activityManager.getMemoryClass() / 8);
        } else {
            memoryCacheSize = 1024 * 1024 * 3;
        }
        builder.setMemoryCache(new com.bumptech.glide.load.engine.cache.LruResourceCache(memoryCacheSize / 2));
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, com.bumptech.glide.Glide registry) {
        registry.register(com.bumptech.glide.load.model.GlideUrl.class, InputStream.class, new GlideStreamLoaderFactory());
    }
}
