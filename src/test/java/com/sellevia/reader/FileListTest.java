/*
 * Robolectric tests of the file list screen running against the fake host from AppHost. Each test
 * creates files of chosen sizes in a temporary folder served by the media store, starts
 * ActivityFileList, and reads the adapter's rows back as a sorted map from name to size text. The
 * tests check which files are listed, the size text, the case-insensitive search, the storage
 * permission request, and what picking a row does. A picked row either opens ActivityReading with
 * the file's path or shows a toast when the file is gone.
 */
package com.sellevia.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevia.reader.activity.ActivityFileList;
import com.sellevia.reader.activity.ActivityQReader;
import com.sellevia.reader.activity.ActivityReading;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileListTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<ActivityFileList> list;
    private ListView files;
    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void host() {
        // Runs before each test, so the media store points at that test's fresh temporary folder.
        AppHost.install(tmp.getRoot());
    }

    private File file(String name, long size) throws Exception {
        File f = tmp.newFile(name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength gives a file of exactly that many bytes without writing any content.
            r.setLength(size);
        }
        return f;
    }

    private void startList() {
        list = Robolectric.buildActivity(ActivityFileList.class).setup();
        files = list.get().findViewById(R.id.file_list);
    }

    private View row(int i) {
        // Builds the row from the adapter rather than from the ListView's children, so rows can be
        // read before the list is laid out.
        return files.getAdapter().getView(i, null, files);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Shown rows, file name to size text. */
    private Map<String, String> rows() {
        // A TreeMap orders entries by name, so the expected strings do not depend on the adapter's
        // order. No adapter gives an empty map.
        Map<String, String> shown = new TreeMap<>();
        for (int i = 0; files.getAdapter() != null && i < files.getAdapter().getCount(); i++) {
            shown.put(text(row(i), R.id.file_name), text(row(i), R.id.file_size));
        }
        return shown;
    }

    @Test
    public void addCellOpensFileListWhosePickOpensTheReader() throws Exception {
        // The expected rows below leave out cover.jpg and the zero-byte empty.txt.
        File lab = file("Lab notes.txt", 12);
        file("Alpha.txt", 1536);
        file("cover.jpg", 100);
        file("empty.txt", 0);
        ActivityController<ActivityQReader> shelf = Robolectric.buildActivity(ActivityQReader.class).setup();
        GridView grid = shelf.get().findViewById(R.id.book_grid);
        // Item 0 of the shelf grid starts the file list; the intent it started is reused below, so
        // the list gets exactly what the shelf sent.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        list = Robolectric.buildActivity(ActivityFileList.class, shadowOf(shelf.get()).getNextStartedActivity()).setup();
        files = list.get().findViewById(R.id.file_list);
        // 1536 bytes is 1.5 KB and shows as 2 KB, while 12 bytes stays "12 B".
        assertEquals("{Alpha.txt=2 KB, Lab notes.txt=12 B}", rows().toString());

        ((EditText) list.get().findViewById(R.id.search_view)).setText("LAB");
        // Search "LAB" set above still matches "Lab notes.txt", since case is ignored.
        assertEquals("{Lab notes.txt=12 B}", rows().toString());
        row(0).performClick();
        Intent toReader = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(ActivityReading.class.getName(), toReader.getComponent().getClassName());
        // The reader must receive launch type 2 and the picked file's full path.
        assertEquals(2, toReader.getIntExtra("launch_reading_type", 0));
        assertEquals(lab.getPath(), toReader.getStringExtra("book_path"));
        // Picking a row also finishes the list.
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();
        shelf.pause().stop().destroy();
    }

    @Test
    public void asksForStoragePermissionAndToastsForAFileGoneMeanwhile() throws Exception {
        File gone = file("gone.txt", 5);
        // Permissions are denied before start, so the activity must ask, with request code 0 and
        // READ_EXTERNAL_STORAGE first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        startList();
        ShadowActivity.PermissionsRequest request = shadowOf(list.get()).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Cleared so that the later null check sees only what the tap on the missing file starts.
        shadowOf(list.get()).clearNextStartedActivities();
        assertEquals(0, rows().size());
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        list.get().onRequestPermissionsResult(0, PERMISSIONS, denied);
        // While permission is denied the list stays empty, and the search set on the next line
        // does not fill it either.
        assertEquals(0, rows().size());
        ((EditText) list.get().findViewById(R.id.search_view)).setText("gone");
        assertEquals(0, rows().size());

        // The shadow grant and the result callback are both needed: the callback tells the
        // activity the permission was granted, and any permission check the activity makes against
        // the app then succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        list.get().onRequestPermissionsResult(0, PERMISSIONS, granted);
        assertEquals("{gone.txt=5 B}", rows().toString());

        // The file is deleted after it has been listed, so the click has to check that it still
        // exists.
        assertTrue(gone.delete());
        row(0).performClick();
        // A vanished file gives this toast, starts nothing, and still finishes the list.
        assertEquals("File does not exist", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        assertTrue(list.get().isFinishing());
        list.pause().stop().destroy();
    }

    @Test
    public void sizeTextAndCaseInsensitiveFilter() throws Exception {
        file("Abc.txt", 1023);
        file("xaBy.txt", 1024);
        file("k.txt", 1048575);
        file("m.txt", 1048576);
        file("n.txt", 1572864);
        startList();
        // Size text traced: under 1024 bytes it shows in B (1023 B); from 1024 bytes in whole KB
        // (1024 is 1 KB, and 1048575 is about 1023.999 KB, shown as 1024 KB); from 1048576 bytes
        // in MB with one decimal (1.0 MB, and 1572864 gives 1.5 MB).
        assertEquals("{Abc.txt=1023 B, k.txt=1024 KB, m.txt=1.0 MB, n.txt=1.5 MB, xaBy.txt=1 KB}", rows().toString());
        EditText search = list.get().findViewById(R.id.search_view);
        search.setText("AB");
        // "AB" matches Abc and xaBy whatever their case.
        assertEquals("{Abc.txt=1023 B, xaBy.txt=1 KB}", rows().toString());
        search.setText("q");
        assertEquals(0, rows().size());
        search.setText("");
        // An empty search restores all five rows.
        assertEquals(5, rows().size());
        list.pause().stop().destroy();
    }
}
