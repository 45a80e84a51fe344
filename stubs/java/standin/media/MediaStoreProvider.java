// Stand-in for the phone's media store (the platform's MediaProvider, authority "media"), which
// Robolectric, the app's host here, does not have. It indexes the image, video and audio files
// under the external storage as the phone's media scanner would, each under a stable _id, and
// answers the app's queries of external images, videos, audio and thumbnails (none are made) with
// SQL over that index. Deleting a row deletes its file.
package standin.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Keeps one in-memory SQLite table per media kind plus a thumbnails table; every query and delete
 * first rescans the storage, dropping rows whose file is gone and adding new files.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] TABLES = {"images", "video", "audio"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
                    + " _size INTEGER, date_added INTEGER, duration INTEGER DEFAULT 0)");
        }
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, _data TEXT, image_id INTEGER, video_id INTEGER)");
        return true;
    }

    /** external/images/media, external/video/media, external/audio/media, or a thumbnails table. */
    private String table(Uri uri) {
        if (uri.getPathSegments().contains("thumbnails")) {
            return "thumbnails";
        }
        return uri.getPathSegments().contains("video") ? "video" : uri.getPathSegments().contains("audio") ? "audio" : "images";
    }

    /** The table a file of this name is indexed in, or null. */
    private static String tableOf(String name) {
        if (name.endsWith(".mp4")) {
            return "video";
        } else if (name.endsWith(".mp3") || name.endsWith(".aac")) {
            return "audio";
        }
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") ? "images" : null;
    }

    /** Brings the index in step with the files on the external storage. */
    private synchronized void scan() {
        for (String table : TABLES) {
            Cursor c = db.query(table, new String[]{"_data"}, null, null, null, null, null);
            while (c.moveToNext()) {
                if (!new File(c.getString(0)).exists()) {
                    db.delete(table, "_data = ?", new String[]{c.getString(0)});
                }
            }
            c.close();
        }
        index(Environment.getExternalStorageDirectory());
    }

    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String table = tableOf(f.getName().toLowerCase());
            if (f.isDirectory()) {
                index(f);
            } else if (table != null) {
                ContentValues row = new ContentValues();
                row.put("_data", f.getAbsolutePath());
                row.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
                row.put("_size", f.length());
                row.put("date_added", f.lastModified() / 1000);
                db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        scan();
        Cursor c = db.query(table(uri), new String[]{"_data"}, selection, selectionArgs, null, null, null);
        while (c.moveToNext()) {
            new File(c.getString(0)).delete();
        }
        c.close();
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Always null here, unlike the platform's media store, which adds a row and returns its
        // content URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports zero rows; the platform store updates matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
