/*
 * Static file helpers for a reader. They find document files on external storage through the media
 * content provider, name a file's text encoding through FileTypeDetector, check whether a file
 * exists, resolve app-private directories and test a size threshold. getSupportFileList builds a
 * SQL selection from the extensions, queries the path and size columns, and turns each existing,
 * non-empty match into a BookInfo.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class FileUtils {
    protected static final String TAG = "Reader.FileUtils";

    public static String getFileEncoding(String path){
        FileTypeDetector detector = new FileTypeDetector();
        // The detector's result is used directly as an index into ENCODING_NAMES, so it must fall
        // within that array's range.
        int result = detector.detectEncoding(new File(path));
        return FileTypeDetector.ENCODING_NAMES[result];
    }


    public static ArrayList<BookInfo> getSupportFileList(final Context context, String[] extensions) {
        // A missing context or an empty extension array yields null rather than an empty list, so
        // callers must handle both null and empty results.
        if (context == null || extensions == null || extensions.length == 0)
            return null;
        String selection = "";
        int index = 0;
        final int count = extensions.length;
        // Joins one LIKE clause per extension with "or". For {".txt", ".epub"} the selection
        // becomes "_data LIKE '%.txt' or _data LIKE '%.epub' ", which matches paths ending with
        // either suffix.
        while (index < count) {
            selection += "_data LIKE '%" + extensions[index] + "' ";
            if (++index < count)
                selection += "or ";
        }

        final ArrayList<BookInfo> bookList = new ArrayList<BookInfo>();

        Uri uri = MediaStore.Files.getContentUri("external");
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE}, selection, null, null);
        if (cursor == null) {
            Log.e(TAG, "Cursor is null!");
        } else {
            if (cursor.moveToFirst())
                do {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                    // A row is kept only when its file is present on disk at scan time.
                    if (path != null && new File(path).exists()){

                        String bookPath;
                        try {
                            bookPath = new String(path.getBytes("UTF-8"));
                            // The title is everything after the last separator, so
                            // "/sdcard/Books/a.txt" gives "a.txt". With no separator, lastIndexOf
                            // gives -1, the substring starts at 0, and the whole path becomes the
                            // title.
                            String bookTitle = bookPath.substring(bookPath.lastIndexOf(File.separator) + 1);
                            long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
                            // Rows with a zero or negative size are dropped, so empty files never
                            // appear in the list.
                            if(fileSize > 0) {
                                BookInfo bookInfo = new BookInfo();
                                bookInfo.setTitle(bookTitle);
                                bookInfo.setPath(bookPath);
                                bookInfo.setSize(fileSize);
                                bookList.add(bookInfo);
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, "getSupportFileList: " + e);
                        }
                    }
                } while (cursor.moveToNext());
            if (!cursor.isClosed())
                cursor.close();
        }
        return bookList;
    }


    public static boolean fileExists(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    public static String getDirPath(Context context, String dirName) {
        File dir = context.getDir(dirName, Context.MODE_PRIVATE);
        if (dir != null)
            return dir.getAbsolutePath();
        return null;
    }

    public static boolean isLargerThanOneMb(long size){
        // 1048576 is 1024 × 1024 bytes, and a size of exactly that amount returns false.
        return size > 1048576;
    }

}
