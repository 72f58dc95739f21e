/*
 * Robolectric tests of the bookshelf screen, run against a real database and book files written
 * into a temporary folder. Each test installs the app host over that folder and writes some books.
 * It then starts the shelf and opens books through the reading activity, whose background load
 * stores each book and its chapters. The shelf stays running the whole time and is checked through
 * fresh adapter views, popup menus, key events and database queries. Several helpers read the grid
 * and the shelf controller, so startShelf must run before any of them.
 */
package com.sellevia.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevia.reader.activity.ActivityFileList;
import com.sellevia.reader.activity.ActivityQReader;
import com.sellevia.reader.activity.ActivityReading;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.BookDao;
import com.sellevia.reader.dao.Chapter;
import com.sellevia.reader.dao.ChapterDao;
import com.sellevia.reader.dao.DaoSession;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.TaskExecutor;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    /**
     * Gives each test its own empty folder, deleted afterwards, which is handed to the app host
     * and holds the written books.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by startShelf and null until it runs; each test tears it down with pause, stop and
     * destroy.
     */
    private ActivityController<ActivityQReader> shelf;
    private GridView grid;

    @Before
    public void host() {
        // Runs before every test, so each one starts with the app host installed over that test's
        // own folder.
        AppHost.install(tmp.getRoot());
    }

    /**
     * Encodes the text in the given charset so a test controls the exact byte length; the upgrade
     * test relies on GBK using two bytes per Chinese character.
     */
    private File book(String name, String text, String charset) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(Charset.forName(charset)));
        return f;
    }

    private static DaoSession db() {
        return ApplicationQReader.getInstance().getDaoSession();
    }

    /**
     * A null result means the path has no book row, which is how the tests check removal; if there
     * are duplicate rows, only the first is returned.
     */
    private static Book stored(String path) {
        List<Book> found = db().getBookDao().queryBuilder().where(BookDao.Properties.BookPath.eq(path)).list();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Counts by book id rather than through the book row, so it still works after the book is
     * deleted and shows whether its chapters went with it.
     */
    private static long chapters(long bookId) {
        return db().getChapterDao().queryBuilder().where(ChapterDao.Properties.BookId.eq(bookId)).count();
    }

    /** The reader opened with a path (as the file list opens it, type 2); waits for the background load. */
    private static void open(Intent intent) throws Exception {
        // setup() drives create, start and resume, which begins the background load of the book.
        ActivityController<ActivityReading> reading = Robolectric.buildActivity(ActivityReading.class, intent).setup();
        // Polls at most 500 times with 20 ms sleeps (about ten seconds) until the row for this
        // path has process status 2. If that never happens the loop just ends, and later
        // assertions fail.
        for (int n = 0; n < 500; n++) {
            AppHost.idle();
            Book b = stored(intent.getStringExtra("book_path"));
            if (b != null && b.getProcessStatus() == 2) break;
            Thread.sleep(20);
        }
        // This last idle runs anything the load posted before the reader is torn down.
        AppHost.idle();
        reading.pause().stop().destroy();
    }

    /**
     * Uses launch type 2 with only a path, the same extras the file list sends.
     */
    private static void open(File f) throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), ActivityReading.class)
                .putExtra("launch_reading_type", 2).putExtra("book_path", f.getPath()));
    }

    private void startShelf() {
        shelf = Robolectric.buildActivity(ActivityQReader.class).setup();
        grid = shelf.get().findViewById(R.id.book_grid);
    }

    /**
     * Asks the adapter for a new view instead of reading the grid's children, so the check sees
     * current data without needing a layout pass.
     */
    private View cell(int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id Robolectric recorded when the drawable was inflated, which the
     * assertions compare with R.drawable ids.
     */
    private static int image(View v, int id) {
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends a full press, down then up, and idles so that anything the activity posts in response
     * has run before the caller checks.
     */
    private void key(int code) {
        shelf.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shelf.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        AppHost.idle();
    }

    /**
     * Consumes one requested activity start per call and returns null when there is none.
     */
    private Intent next() {
        return shadowOf(shelf.get()).getNextStartedActivity();
    }

    @Test
    public void shelfShowsImportedBooksLastAddedFirst() throws Exception {
        book("my.first.txt", "第一章 开始\r\nhello\r\n", "UTF-8");
        File second = book("second", "second book\r\n", "UTF-8");
        startShelf();
        // Files on disk are not on the shelf until they are opened, so the only cell is the add
        // cell, with the add-book image and a hidden title.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(R.drawable.add_book, image(cell(0), R.id.novel_image));
        assertEquals(View.INVISIBLE, cell(0).findViewById(R.id.novel_title).getVisibility());

        // the add cell opens the file list; its pick opens the reader, whose load refreshes the live shelf
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent toList = next();
        assertEquals(ActivityFileList.class.getName(), toList.getComponent().getClassName());
        ActivityController<ActivityFileList> list = Robolectric.buildActivity(ActivityFileList.class, toList).setup();
        ListView files = list.get().findViewById(R.id.file_list);
        // Only one of the two written files is listed; the pick opens the reader on
        // "my.first.txt", so the extensionless "second" is left out.
        assertEquals(1, files.getAdapter().getCount());
        files.getAdapter().getView(0, null, files).performClick();
        Intent toReader = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop().destroy();
        // The shelf is never restarted, so its grid must update while it stays alive behind the
        // reader.
        open(toReader);
        assertEquals(1, grid.getAdapter().getCount());
        // A name with two dots, "my.first.txt", shows the title "my" and the tag "TXT", and the
        // default cover replaces the add image.
        assertEquals("my", text(cell(0), R.id.novel_title));
        assertEquals("TXT", text(cell(0), R.id.novel_tag));
        assertEquals(R.drawable.book_default_cover, image(cell(0), R.id.novel_image));

        open(second);
        assertEquals(2, grid.getAdapter().getCount());
        // The newest book takes cell 0; a name with no extension gets an empty tag.
        assertEquals("second", text(cell(0), R.id.novel_title));
        assertEquals("", text(cell(0), R.id.novel_tag));
        assertEquals("my", text(cell(1), R.id.novel_title));
        shelf.pause().stop().destroy();
    }

    @Test
    public void menuAddsAndRemovesTheSelectedBook() throws Exception {
        // Two chapter headings in a and one in b produce the chapter counts of 2 and 1 checked
        // below.
        File a = book("a.txt", "第一章\r\none\r\n第二章\r\ntwo\r\n", "UTF-8");
        File b = book("b.txt", "第一章\r\nthree\r\n", "UTF-8");
        startShelf();
        open(a);
        open(b);
        TextView left = shelf.get().findViewById(R.id.feature_bar_left);
        key(KeyEvent.KEYCODE_MENU);
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        // With books on the shelf, the menu offers both items.
        assertEquals(2, popup.getListView().getAdapter().getCount());
        assertEquals("Add", popup.getListView().getAdapter().getItem(0));
        assertEquals("Remove", popup.getListView().getAdapter().getItem(1));
        assertEquals(2, popup.getListView().getChildCount());
        for (int i = 0; i < 2; i++) {   // each item has the room for its text
            TextView row = (TextView) popup.getListView().getChildAt(i);
            assertTrue(row.getWidth() - row.getTotalPaddingLeft() - row.getTotalPaddingRight() >= row.getPaint().measureText(row.getText().toString()));
        }
        // While the popup shows, the mask covers the shelf and the left feature-bar icon is
        // cleared; picking an item brings both back.
        assertEquals(View.VISIBLE, shelf.get().findViewById(R.id.mask).getVisibility());
        assertNull(left.getCompoundDrawables()[0]);
        popup.performItemClick(0);
        // Add opens the file list, the same as tapping the add cell.
        assertEquals(ActivityFileList.class.getName(), next().getComponent().getClassName());
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, shelf.get().findViewById(R.id.mask).getVisibility());
        assertNotNull(left.getCompoundDrawables()[0]);

        // D-pad right selects the second cell, the older book "a"
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Both ids are read before removal, because stored returns null for a afterwards.
        long idA = stored(a.getPath()).getId(), idB = stored(b.getPath()).getId();
        assertEquals(2, chapters(idA));
        key(KeyEvent.KEYCODE_MENU);
        // Item 1 is Remove; the idle lets the deletion and the shelf refresh finish.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(1);
        AppHost.idle();
        assertNull(stored(a.getPath()));
        assertEquals(0, chapters(idA));
        // Only a's chapters are deleted; b keeps its single chapter.
        assertEquals(1, chapters(idB));
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("b", text(cell(0), R.id.novel_title));
        shelf.pause().stop().destroy();
    }

    @Test
    public void tapOpensTheBookOrDropsOneWhoseFileIsGone() throws Exception {
        File a = book("a.txt", "第一章\r\none\r\n", "UTF-8");
        startShelf();
        open(a);
        long id = stored(a.getPath()).getId();
        // A tap on a stored book starts the reader with type 1, the stored id and the path, unlike
        // the path-only type 2 launch from the file list.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent toReader = next();
        assertEquals(ActivityReading.class.getName(), toReader.getComponent().getClassName());
        assertEquals(1, toReader.getIntExtra("launch_reading_type", 0));
        assertEquals(id, toReader.getLongExtra("book_id", 0));
        assertEquals(a.getPath(), toReader.getStringExtra("book_path"));

        // Deleting the file makes the next tap take the missing-file branch.
        assertTrue(a.delete());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppHost.idle();
        assertEquals("File does not exist", ShadowToast.getTextOfLatestToast());
        // No activity starts; the book row and its chapters are deleted, and the shelf falls back
        // to its single empty cell, whose item is null.
        assertNull(next());
        assertNull(stored(a.getPath()));
        assertEquals(0, chapters(id));
        assertEquals(1, grid.getAdapter().getCount());
        assertNull(grid.getAdapter().getItem(0));

        // an empty shelf's menu offers only "Add"
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(1, ShadowListPopupWindow.getLatestListPopupWindow().getListView().getAdapter().getCount());
        shelf.pause().stop().destroy();
    }

    @Test
    public void featureBarShowsIconsOrTextAndInjectsKeys() throws Exception {
        startShelf();
        shelf.windowFocusChanged(true);
        TextView left = shelf.get().findViewById(R.id.feature_bar_left);
        TextView center = shelf.get().findViewById(R.id.feature_bar_center);
        TextView right = shelf.get().findViewById(R.id.feature_bar_right);
        assertEquals("", left.getText().toString());
        // Compound drawables are indexed left, top, right, bottom, so the right label's icon is at
        // index 2.
        assertEquals(R.drawable.featurebar_option, shadowOf(left.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.featurebar_select, shadowOf(center.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.featurebar_back, shadowOf(right.getCompoundDrawables()[2]).getCreatedFromResId());

        // Setting the system property to false and sending the change broadcast switches the bar
        // from icons to text labels without icons.
        ShadowSystemProperties.override("persist.sys.sellevia.featurebar", "false");
        shelf.get().sendBroadcast(new Intent("com.sellevia.featurebar.change"));
        AppHost.idle();
        assertEquals("Options", left.getText().toString());
        assertEquals("Select", center.getText().toString());
        assertEquals("Back", right.getText().toString());
        assertNull(left.getCompoundDrawables()[0]);
        assertNull(right.getCompoundDrawables()[2]);

        // left = MENU opens the popup menu
        left.performClick();
        AppHost.idle();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        TextView add = (TextView) popup.getListView().getChildAt(0);
        assertTrue(add.getWidth() - add.getTotalPaddingLeft() - add.getTotalPaddingRight() >= add.getPaint().measureText("Add"));
        // While the popup is open the left label is blank; dismissing the popup restores
        // "Options".
        assertEquals("", left.getText().toString());
        popup.dismiss();
        AppHost.idle();
        assertEquals("Options", left.getText().toString());
        // center = DPAD_CENTER opens the selected cell, here the add cell
        center.performClick();
        AppHost.idle();
        assertEquals(ActivityFileList.class.getName(), next().getComponent().getClassName());
        // right = BACK closes the shelf
        right.performClick();
        AppHost.idle();
        assertTrue(shelf.get().isFinishing());
        shelf.pause().stop().destroy();
    }

    @Test
    public void upgradeTo20ConvertsSmallBooksOnce() throws Exception {
        StringBuilder s = new StringBuilder();
        // 524288 two-byte UTF-8 characters make exactly 1048576 bytes, and big.txt adds one more
        // byte, so the two files sit either side of the size limit.
        for (int i = 0; i < 524288; i++) s.append('é');
        File small = book("small.txt", "第一章\r\n你好世界\r\n", "GBK");
        File oneMb = book("one.txt", s.toString(), "UTF-8");
        File big = book("big.txt", s + "x", "UTF-8");
        assertEquals(1048576, oneMb.length());
        // rows an older version left: byte positions and chapters
        BookDao books = db().getBookDao();
        long[] ids = new long[3];
        File[] files = {small, oneMb, big};
        // Positions are stored as byte offsets into each file, as older rows kept them, and each
        // book also gets one chapter row.
        int[] bytes = {12, 100, 100};
        for (int i = 0; i < 3; i++) {
            Book old = new Book();
            old.setBookName(files[i].getName());
            old.setBookPath(files[i].getPath());
            old.setCharSet(i == 0 ? "GBK" : "UTF-8");
            old.setProcessStatus(2);
            old.setCurrentChapter(0);
            old.setCurrentPosition(bytes[i]);
            ids[i] = books.insert(old);
            Chapter c = new Chapter();
            c.setTitle("第一章");
            c.setBookId(ids[i]);
            db().getChapterDao().insert(c);
        }
        // This first start finds no upgrade flag, so it converts the rows and then sets the flag.
        startShelf();
        AppHost.idle();
        // detachAll drops cached entities so that load reads the rows as the upgrade wrote them.
        books.detachAll();
        // Byte 12 in GBK covers six bytes of heading, two of line break and four for two
        // characters, which is 3 + 2 + 2 = 7 characters.
        assertEquals(7, (int) books.load(ids[0]).getCurrentPosition()); // "第一章\r\n你好"
        // 100 bytes of two-byte characters become character 50. The 1048577-byte file keeps 100,
        // so a 1048576-byte file is still converted but one byte more is not.
        assertEquals(50, (int) books.load(ids[1]).getCurrentPosition());
        assertEquals(100, (int) books.load(ids[2]).getCurrentPosition());
        // Chapter rows are dropped for every book, including the unconverted one, so chapters have
        // to be rebuilt when a book is opened.
        assertEquals(0, db().getChapterDao().count());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("reader_prefs", Context.MODE_PRIVATE)
                .getBoolean("reader_db_updated_2.0", false));

        // a converted book opened while the worker is busy waits for its chapters, then shows its position
        CountDownLatch busy = new CountDownLatch(1);
        // Ten tasks that block on the latch occupy the executor while the reader is set up.
        for (int i = 0; i < 10; i++) {
            TaskExecutor.getInstance().submitTask(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        }
        // Cell 2 is small.txt, the first book inserted, because newer books come first.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        ActivityController<ActivityReading> reading;
        // countDown sits in finally so the blocked tasks are released even if setup throws;
        // without it they would wait forever.
        try {
            reading = Robolectric.buildActivity(ActivityReading.class, next()).setup();
        } finally {
            busy.countDown();
        }
        // Reads the page widget's private pageCanvas through its Robolectric shadow, whose text
        // history holds every string drawn.
        ShadowLegacyCanvas page = Shadow.extract(ReflectionHelpers.<Canvas>getField(reading.get().findViewById(R.id.read_page_widget), "pageCanvas"));
        List<String> drawn = new ArrayList<>();
        // Polls up to 500 times at 20 ms, rebuilding the list from the whole history on each pass,
        // until the text after "你好" has been drawn.
        for (int n = 0; n < 500 && !drawn.contains("世界"); n++) {
            Thread.sleep(20);
            AppHost.idle();
            drawn.clear();
            for (int i = 0; i < page.getTextHistoryCount(); i++) drawn.add(page.getDrawnTextEvent(i).text.trim());
        }
        // The page shows the chapter title and then "世界", the text at character 7, so the
        // converted position was applied once the chapters existed.
        assertEquals(List.of("第一章", "世界"), drawn.subList(0, 2));
        reading.pause().stop().destroy();
        shelf.pause().stop().destroy();

        // the next start leaves the positions alone
        Book b = books.load(ids[0]);
        // Writes back the old byte value, which a second conversion would turn into 7; it must
        // stay 12 because the flag is already set.
        b.setCurrentPosition(12);
        books.update(b);
        startShelf();
        AppHost.idle();
        books.detachAll();
        assertEquals(12, (int) books.load(ids[0]).getCurrentPosition());
        shelf.pause().stop().destroy();
    }
}
