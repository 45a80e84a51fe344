/*
 * A Glide model loader that hands each GlideUrl to a new CameraDataFetcher; the requested width
 * and height are ignored.
 */
package com.dorvania.yicamera.base;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.InputStream;

public class CameraDataFetcherFactory implements ModelLoader<GlideUrl, InputStream> {
    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl s, int width, int height) {
        return new CameraDataFetcher(s);
    }
}
