/*
 * Resolves a picker Uri to a file path in up to three steps. A file Uri returns its own path. A
 * media-provider document Uri is rewritten to the external images row with the same id. Any
 * content Uri is then queried for its DATA column. Every other case, and any failed query, gives
 * null.
 */
package com.dorvania.yicamera.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns an image Uri handed back by a picker into a file path.
 */
public class UriPathUtil {

    /** The file path of a file Uri or a media Uri (also as a media document), else null. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // a media document id is "<type>:<row id>", e.g. "image:42"
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            // An id that does not split into exactly two parts leaves the document Uri unchanged
            // for the content query below.
            if (parts.length == 2) {
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.parseLong(parts[1]));
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                // Only the DATA column of the first row is read; when there is no row, the result
                // is null.
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                return null;
            } finally {
                // The cursor is closed on every path, including the early return of a found path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
