package com.dorvania.yicamera.base;

import android.content.Context;

import com.bumptech.glide.load.b.c;
import com.bumptech.glide.load.b.d;
import com.bumptech.glide.load.b.j;
import com.bumptech.glide.load.b.k;

import java.io.InputStream;

/**
 * Glide model-loader factory that yields a CameraDataFetcherFactory for every request, ignoring
 * the context and the multi-factory argument.
 */
public class GlideStreamLoaderFactory implements k<d,InputStream> {

    @Override
    public j<d, InputStream> a(Context context, c multiFactory) {
        return new CameraDataFetcherFactory();
    }

    @Override
    public void a() {
    }
}
