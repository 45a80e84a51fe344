/*
 * Builds Uris for the app's files: either a shareable content Uri through the support
 * FileProvider, or a raw file Uri from Uri.fromFile.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Uris for the app's files.
 */
public class UriUtil {

    /**
     * A content Uri that another app may read or write, from the app's FileProvider, whose
     * authority is the package name followed by ".fileprovider".
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** A plain file Uri, for files in shared storage such as the album. */
    public static Uri getFileUri(Context context, File file) {
        // The result has the file scheme and carries the file's absolute path.
        return Uri.fromFile(file);
    }
}
