/*
 * Answers every query from a table rebuilt out of the files under root, and ignores inserts,
 * updates and deletes, which the platform's media store would apply.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the device's media store provider (authority "media"), this project's host under
 * Robolectric. A query runs over an in-memory "files" table (_data, _size) filled with every
 * regular file under root.
 */
public class MediaStoreProvider extends ContentProvider {
    public static File root;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_data TEXT, _size INTEGER)");
        add(db, root);
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static void add(SQLiteDatabase db, File f) {
        File[] children = f == null ? null : f.listFiles();
        if (children != null) {
            for (File c : children) add(db, c);
        } else if (f != null && f.isFile()) {
            ContentValues values = new ContentValues();
            values.put("_data", f.getAbsolutePath());
            values.put("_size", f.length());
            db.insert("files", null, values);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
