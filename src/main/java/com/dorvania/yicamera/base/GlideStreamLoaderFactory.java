/*
 * Serves Glide as the factory for loading a GlideUrl into an InputStream. Each build call returns
 * a new CameraDataFetcherFactory as the loader, and teardown has nothing to release.
 */
package com.dorvania.yicamera.base;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class GlideStreamLoaderFactory implements ModelLoaderFactory<GlideUrl,InputStream> {

    @Override
    public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory multiFactory) {
        return new CameraDataFetcherFactory();
    }

    @Override
    public void teardown() {
    }
}
