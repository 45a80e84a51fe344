/*
 * Reads the duration, frame size and genre of a local media file, and stores two player choices in
 * PreferenceHelper for the video screens to read. Every read opens, queries and releases its own
 * MediaMetadataRetriever, so getVideoSize opens the file twice. Failures never throw: strings come
 * back null and numbers come back 0. PreferenceHelper.init must already have run before either
 * apply method is called.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

/**
 * Facts about local media files, read with MediaMetadataRetriever, and the player settings the
 * video screens choose before playing.
 */
public class MediaUtil {
    /** The player to use: 1 is the system MediaPlayer, 2 the ijk player. */
    public static final String KEY_PLAY_MODE = "VIDEO_PLAY_MODE";
    /** Whether the player may decode in hardware (MediaCodec). */
    public static final String KEY_MEDIACODEC = "VIDEO_USE_MEDIACODEC";

    private static String extract(String path, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(key);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // Release runs on every path, including after a failed setDataSource, so no native
                // retriever is left open.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int extractInt(String path, int key) {
        try {
            // A null or non-numeric value makes parseInt throw, and the catch turns that into 0.
            return Integer.parseInt(extract(path, key));
        } catch (Exception e) {
            return 0;
        }
    }

    /** The length in milliseconds, 0 when unknown. */
    public static int getVideoDuration(String path) {
        return extractInt(path, MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    /** Width and height in pixels, 0 when unknown. */
    public static int[] getVideoSize(String path) {
        return new int[]{extractInt(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                extractInt(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)};
    }

    /** The genre the file is tagged with ("timelapsed" for a time-lapse video), null when none. */
    public static String getMetadataString(String path) {
        return extract(path, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    public static void applyPlayMode(Context context, int mode) {
        PreferenceHelper.getInstance().putInt(KEY_PLAY_MODE, mode);
    }

    /** Hardware decoding for an H.264 video track, software decoding for any other. */
    public static void applyCodecMode(Context context, String path) {
        boolean avc = false;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // Only the first track whose MIME type starts with video/ decides; audio tracks are
            // skipped, and a file with no video track leaves avc false.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    avc = mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC);
                    break;
                }
            }
        } catch (Exception e) {
            // An unreadable file falls back to software decoding.
            avc = false;
        } finally {
            extractor.release();
        }
        PreferenceHelper.getInstance().putBoolean(KEY_MEDIACODEC, avc);
    }
}
