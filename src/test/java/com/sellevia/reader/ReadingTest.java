/*
 * Robolectric tests that drive the reading screen end to end: importing, paging, the contents
 * list, the style panel and the fullscreen flags. Each test installs AppHost over the temporary
 * folder, writes a book to disk and launches ActivityReading from an Intent carrying
 * launch_reading_type and book_path. It then waits until the loading ProgressDialog has stopped
 * showing. The page is read by clearing the shadow of PageWidget's private pageCanvas, calling
 * refresh and collecting the strings drawn. Input goes through ACTION_DOWN touches on the
 * controller view, paired key events or clicks, each followed by AppHost.idle. Every controller
 * built is kept in opened so that close can tear down any still alive.
 */
package com.sellevia.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.sellevia.reader.activity.ActivityQReader;
import com.sellevia.reader.activity.ActivityReading;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.*;
import com.sellevia.reader.readview.PageWidget;
import com.sellevia.reader.readview.ReadController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppConfig;
import unnamed.ReaderSettings;

/** The reading screen as the file list (type 2) or the shelf (type 1) opens it. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Controllers built by a test; close destroys each one not already destroyed.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before public void host() { AppHost.install(tmp.getRoot()); }

    @After public void close() {
        for (ActivityController<?> c : opened) {
            if (c.get().isDestroyed()) continue;
            // Failures while pausing or stopping are ignored, so destroy still runs for every
            // controller.
            try { c.pause().stop(); } catch (RuntimeException ignored) { }
            c.destroy();
        }
    }

    /** A book of n chapters ("第k章 ..." headings, CRLF) of the given lines, after an optional preface. */
    private File book(String name, String charset, String preface, int chapters, int lines) throws Exception {
        StringBuilder s = new StringBuilder(preface);
        for (int k = 1; k <= chapters; k++) {
            // Headings have the form "第k章 标题k" with CRLF, followed by the given number of body
            // lines.
            s.append("第").append(k).append("章 标题").append(k).append("\r\n");
            for (int l = 1; l <= lines; l++) s.append("这是第").append(k).append("章的第").append(l).append("行文字。\r\n");
        }
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), s.toString().getBytes(charset));
        return f;
    }

    private ActivityController<ActivityReading> fromFileList(File f) {
        // Type 2 is the file-list launch; the shelf's launch is checked later to carry type 1.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ActivityReading.class)
                .putExtra("launch_reading_type", 2).putExtra("book_path", f.getPath());
        ActivityController<ActivityReading> c = Robolectric.buildActivity(ActivityReading.class, i);
        opened.add(c);
        return c;
    }

    private static ProgressDialog loading() {
        ProgressDialog last = null;
        // Returns the most recently shown ProgressDialog, or null if none was shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) last = (ProgressDialog) d;
        return last;
    }

    /** Waits for the background import's ready event to reach the screen (the loading dialog goes). */
    private static void ready() throws InterruptedException {
        // Polls for up to 1500 × 20 ms = 30 s while the dialog shows.
        for (int i = 0; i < 1500 && loading() != null && loading().isShowing(); i++) {
            Thread.sleep(20);
            AppHost.idle();
        }
        assertFalse("book loaded", loading().isShowing());
    }

    private static Book saved(File f) {
        // unique() expects a single Book row per path.
        return ApplicationQReader.getInstance().getDaoSession().getBookDao().queryBuilder()
                .where(BookDao.Properties.BookPath.eq(f.getPath())).unique();
    }

    private static List<Chapter> chapters(File f) {
        return ApplicationQReader.getInstance().getDaoSession().getChapterDao().queryBuilder()
                .where(ChapterDao.Properties.BookId.eq(saved(f).getId())).orderAsc(ChapterDao.Properties.Id).list();
    }

    private static PageWidget widget(ActivityReading a) {
        return (PageWidget) a.findViewById(R.id.read_page_widget);
    }

    private static ShadowLegacyCanvas canvas(ActivityReading a) {
        // The canvas is read by reflection from the widget's private pageCanvas field.
        return Shadow.extract(ReflectionHelpers.<Canvas>getField(widget(a), "pageCanvas"));
    }

    /** What the page shows: the strings the widget draws on its bitmap (title, body lines, percent). */
    private static List<String> screen(ActivityReading a) {
        ShadowLegacyCanvas canvas = canvas(a);
        canvas.resetCanvasHistory();
        // The history is cleared before refresh, so only this redraw's text is returned.
        widget(a).refresh();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) out.add(canvas.getDrawnTextEvent(i).text.trim());
        return out;
    }

    /** The page bitmap; legacy graphics record what is painted on it as its description. */
    private static ShadowBitmap bitmap(ActivityReading a) {
        return Shadow.extract(ReflectionHelpers.<Bitmap>getField(widget(a), "pageBitmap"));
    }

    private static void click(ActivityReading a, int id) {
        a.findViewById(id).performClick();
        AppHost.idle();
    }

    /** A tap on the page: the down event its controller layer gets (not consumed, so no up follows). */
    private static void tap(View v, float fx, float fy) {
        long t = SystemClock.uptimeMillis();
        // The coordinates are fractions of the view's size, and the down time equals the event
        // time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * fx, v.getHeight() * fy, 0));
        AppHost.idle();
    }

    private static void key(ActivityReading a, int code) {
        // A full press: onKeyDown then onKeyUp, as a device would send them.
        a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        AppHost.idle();
    }

    @Test
    public void importsAndOpensSmallAndMappedBooks() throws Exception {
        // Small (text mode), no headings: one chapter named after the file.
        File small = new File(tmp.getRoot(), "plain.story.txt");
        Files.write(small.toPath(), "Once upon a time.\r\nThe end.\r\n".getBytes("UTF-8"));
        ActivityController<ActivityReading> c = fromFileList(small).create().start();
        assertTrue(loading().isShowing());
        // Waits up to 500 × 20 ms for the import to reach status 2 while the activity is only
        // created and started.
        for (int i = 0; i < 500 && (saved(small) == null || saved(small).getProcessStatus() != 2); i++) Thread.sleep(20);
        assertTrue("the dialog stays until the ready event is delivered", loading().isShowing());
        c.postCreate(null).resume().visible();
        ready();
        assertEquals("UTF-8", saved(small).getCharSet());
        assertEquals(1, chapters(small).size());
        assertEquals("plain.story", chapters(small).get(0).getTitle());
        // Drawn order is the chapter title, the body lines, then the percent.
        assertEquals(List.of("plain.story", "Once upon a time.", "The end.", "0.00%"), screen(c.get()));

        // Over 1 MB, GBK (mapped mode), a preface before 第1章: the preface is chapter 0 named after the file.
        File big = book("big.txt", "GBK", "序言\r\n", 40, 1000);
        // 1048576 bytes is 1 MB. Forty chapters of 1000 GBK lines each pass it easily.
        assertTrue(big.length() > 1048576);
        ActivityController<ActivityReading> m = fromFileList(big).setup();
        ready();
        assertEquals("GBK", saved(big).getCharSet());
        List<Chapter> list = chapters(big);
        // 40 headings plus the preface chapter gives 41.
        assertEquals(41, list.size());
        assertEquals("big", list.get(0).getTitle());
        assertEquals("第1章 标题1\r\n", list.get(1).getTitle());
        // Positions in mapped mode are byte offsets: "序言\r\n" in GBK is 2 × 2 + 2 = 6 bytes.
        assertEquals("序言\r\n".getBytes("GBK").length, (int) list.get(1).getPosition());
        List<String> first = screen(m.get());
        assertEquals(List.of("big", "序言", "0.00%"), first);
        widget(m.get()).nextPage();   // across the chapter start, in bytes
        List<String> page = screen(m.get());
        assertEquals(List.of("第1章 标题1", "第1章 标题1", "这是第1章的第1行文字。"), page.subList(0, 3));
        // Two pages into a book of over a megabyte, the percent still reads below 0.1 %.
        assertTrue(page.get(page.size() - 1).matches("0\\.0\\d%"));
        widget(m.get()).prevPage();
        assertEquals(first, screen(m.get()));

        // A row an import left unprocessed (status -1) is processed again under its own id.
        File left = book("left.txt", "UTF-8", "", 2, 3);
        // The row exists before launch with status -1. The test requires the import to reuse its
        // id rather than add a row.
        Book row = new Book();
        row.setBookName(left.getName());
        row.setBookPath(left.getPath());
        row.setProcessStatus(-1);
        row.setCurrentChapter(0);
        row.setCurrentPosition(0);
        ApplicationQReader.getInstance().getDaoSession().getBookDao().insert(row);
        fromFileList(left).setup();
        ready();
        assertEquals(row.getId(), saved(left).getId());
        // The book starts with a heading, so there is no file-named chapter and two chapters
        // remain.
        assertEquals(2, chapters(left).size());
    }

    @Test
    public void turnsPagesByTapsAndKeysAndResumesFromTheShelf() throws Exception {
        // The shelf is set up before reading, so its grid can reopen the book at the end of the
        // test.
        ActivityController<ActivityQReader> shelf = Robolectric.buildActivity(ActivityQReader.class).setup();
        opened.add(shelf);
        AppHost.idle();
        File f = book("turn.txt", "UTF-8", "", 3, 20);
        String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        ActivityController<ActivityReading> r = fromFileList(f).setup();
        ActivityReading a = r.get();
        ready();
        View page = a.findViewById(R.id.read_controller);
        List<String> first = screen(a);
        tap(page, 0.1f, 0.5f);   // left zone: previous, but there is none
        tap(page, 0.5f, 0.1f);   // top of the middle column: previous
        assertEquals(first, screen(a));
        tap(page, 0.9f, 0.5f);   // right zone: next
        List<String> second = screen(a);
        assertEquals("第1章 标题1", second.get(0));
        // The next page must begin at the line after the first page's last body line: that line's
        // next CRLF plus 2.
        int last = text.indexOf(first.get(first.size() - 2));
        assertEquals(text.indexOf(second.get(1)), text.indexOf("\r\n", last) + 2);
        tap(page, 0.2f, 0.9f);   // left zone wins over the bottom
        assertEquals(first, screen(a));
        tap(page, 0.5f, 0.9f);   // bottom of the middle column: next
        assertEquals(second, screen(a));
        // DPAD_RIGHT and 6 page back; DPAD_LEFT and 4 page forward.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(first, screen(a));
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(second, screen(a));
        key(a, KeyEvent.KEYCODE_6);
        assertEquals(first, screen(a));
        key(a, KeyEvent.KEYCODE_4);
        key(a, KeyEvent.KEYCODE_4);   // across the chapter start
        List<String> third = screen(a);
        assertEquals(List.of("第2章 标题2", "第2章 标题2", "这是第2章的第1行文字。"), third.subList(0, 3));
        key(a, KeyEvent.KEYCODE_6);   // back over it: a page of chapter 1 ending with its last line
        List<String> back = screen(a);
        assertEquals("第1章 标题1", back.get(0));
        assertEquals("这是第1章的第20行文字。", back.get(back.size() - 2));
        // Presses forward at most 20 times, stopping once the widget reports no next page.
        for (int i = 0; i < 20 && widget(a).hasNextPage(); i++) key(a, KeyEvent.KEYCODE_4);
        List<String> end = screen(a);
        assertEquals("这是第3章的第20行文字。", end.get(end.size() - 2));
        assertEquals("100.00%", end.get(end.size() - 1));
        // At the last page, a forward key leaves the page unchanged.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(end, screen(a));
        key(a, KeyEvent.KEYCODE_6);
        List<String> kept = screen(a);
        Book b = saved(f);
        // The saved chapter is zero-based (2 is the third). The position is the character offset
        // of the page's first body line in the text.
        assertEquals(2, (int) b.getCurrentChapter());
        assertEquals(text.indexOf(kept.get(1)), (int) b.getCurrentPosition());
        a.finish();
        r.pause().stop().destroy();
        AppHost.idle();
        GridView grid = (GridView) shelf.get().findViewById(R.id.book_grid);
        // Clicking the first shelf item records an Intent. The test builds the activity from it by
        // hand, because Robolectric does not start activities itself.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent open = shadowOf(shelf.get()).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("launch_reading_type", 0));
        ActivityController<ActivityReading> again = Robolectric.buildActivity(ActivityReading.class, open);
        opened.add(again);
        // Reopened from the shelf, the page matches the one shown when reading stopped.
        assertEquals(kept, screen(again.setup().get()));
    }

    @Test
    public void contentsStylePanelChaptersAndPercent() throws Exception {
        File f = book("toc.txt", "UTF-8", "", 4, 20);
        ActivityReading a = fromFileList(f).setup().windowFocusChanged(true).get();
        ready();
        // A middle tap opens the controller, whose contents button shows the chapter list.
        tap(a.findViewById(R.id.read_controller), 0.5f, 0.5f);
        click(a, R.id.book_contents);
        ListView list = (ListView) a.findViewById(R.id.chapter_list);
        assertEquals(4, list.getCount());
        // List titles keep the CRLF stored with each heading.
        assertEquals("第2章 标题2\r\n", ((TextView) list.getChildAt(1).findViewById(R.id.chapter_title)).getText().toString());
        // Only the current chapter's row shows the indicator; here that is row 0.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.current_indicator).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.current_indicator).getVisibility());
        list.requestFocus();    // as the D-pad moves to the third chapter
        list.setSelection(2);   // the contents screen's "Select" soft key picks it
        ((View) list.getParent()).findViewById(R.id.feature_bar_center).performClick();
        AppHost.idle();
        // The pick is saved at once as chapter index 2.
        assertEquals(2, (int) saved(f).getCurrentChapter());
        assertEquals("第3章 标题3", screen(a).get(0));

        key(a, KeyEvent.KEYCODE_DPAD_CENTER);   // the style panel
        click(a, R.id.prev_chapter);
        assertEquals("第2章 标题2", screen(a).get(0));
        click(a, R.id.next_chapter);
        click(a, R.id.next_chapter);
        click(a, R.id.next_chapter);            // past the last: stays
        assertEquals("第4章 标题4", screen(a).get(0));
        // Next_chapter stops at the last chapter, index 3.
        assertEquals(3, (int) saved(f).getCurrentChapter());
        click(a, R.id.select_chapter);
        // This chapter_list is searched under read_controller, so it is the panel's list, not the
        // contents screen's.
        ListView panel = (ListView) a.findViewById(R.id.read_controller).findViewById(R.id.chapter_list);
        panel.performItemClick(panel.getChildAt(0), 0, 0);
        AppHost.idle();
        assertEquals("第1章 标题1", screen(a).get(0));
        // Picking a chapter from the panel also hides the controller.
        assertFalse(((ReadController) a.findViewById(R.id.read_controller)).isShowing());
        // the contents mark the chapter now read; their "Back" soft key closes them
        tap(a.findViewById(R.id.read_controller), 0.5f, 0.5f);
        click(a, R.id.book_contents);
        list = (ListView) a.findViewById(R.id.chapter_list);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.current_indicator).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.current_indicator).getVisibility());
        ((View) list.getParent()).findViewById(R.id.feature_bar_right).performClick();
        AppHost.idle();
        // The Back soft key removes the contents list from the window.
        assertFalse(list.isAttachedToWindow());

        // A large book without chapters: the same row steps 5 % and sets a percentage.
        StringBuilder s = new StringBuilder();
        // Each line is 9 + 89 + 2 = 100 characters, 20000 in all, with no headings, so the chapter
        // buttons step by percent.
        for (int i = 0; i < 200; i++) s.append(String.format("line %03d ", i)).append("x".repeat(89)).append("\r\n");
        File big = new File(tmp.getRoot(), "long.txt");
        Files.write(big.toPath(), s.toString().getBytes("UTF-8"));
        ActivityReading l = fromFileList(big).setup().get();
        ready();
        key(l, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("+5%", ((TextView) l.findViewById(R.id.next_chapter)).getText().toString());
        click(l, R.id.next_chapter);
        List<String> page = screen(l);
        assertTrue(page.get(1).startsWith("line 010 "));
        assertEquals("5.00%", page.get(page.size() - 1));
        assertEquals(1000, (int) saved(big).getCurrentPosition());
        click(l, R.id.prev_chapter);
        // Two steps back from 5 % stop at 0.
        click(l, R.id.prev_chapter);             // not below 0
        assertTrue(screen(l).get(1).startsWith("line 000 "));
        for (String input : new String[]{"abc", "150"}) {
            click(l, R.id.select_chapter);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.percent)).setText(input);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
            page = screen(l);
            if (input.equals("abc")) assertTrue(page.get(1).startsWith("line 000 "));
        }
        assertTrue(page.get(page.size() - 2).startsWith("line 199 "));
        assertEquals("100.00%", page.get(page.size() - 1));
        assertFalse(((ReadController) l.findViewById(R.id.read_controller)).isShowing());
    }

    @Test
    public void stylePanelFontNightBackgroundBrightnessAndBack() throws Exception {
        // System brightness starts at 200; the last assertion checks it is back to 200 after
        // pause.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        File f = book("style.txt", "UTF-8", "", 2, 30);
        ActivityController<ActivityReading> c = fromFileList(f).setup();
        ActivityReading a = c.get();
        ready();
        ReadController rc = (ReadController) a.findViewById(R.id.read_controller);
        tap(rc, 0.5f, 0.5f);
        assertEquals(View.VISIBLE, a.findViewById(R.id.controller_bottom).getVisibility());
        click(a, R.id.book_fonts);
        assertEquals(View.VISIBLE, a.findViewById(R.id.controller_style).getVisibility());
        List<String> before = screen(a);
        // Index 1 is the first body line; its size starts at 20.
        assertEquals(20f, canvas(a).getDrawnTextEvent(1).paint.getTextSize(), 0f);
        click(a, R.id.font_size_larger);
        List<String> larger = screen(a);
        assertEquals(25f, canvas(a).getDrawnTextEvent(1).paint.getTextSize(), 0f);
        // With the larger font, the same first line shows but fewer strings fit on the page.
        assertEquals(before.get(1), larger.get(1));
        assertTrue(larger.size() < before.size());
        // 25 plus four steps of 5 reaches 40, and the larger button is then disabled.
        for (int i = 0; i < 4; i++) click(a, R.id.font_size_larger);
        assertEquals(40, ReaderSettings.getInstance().getFontSize());
        assertFalse(a.findViewById(R.id.font_size_larger).isEnabled());
        // From 40, six steps of 5 reach 10; the seventh click changes nothing, and the smaller
        // button ends disabled.
        for (int i = 0; i < 7; i++) click(a, R.id.font_size_smaller);
        assertEquals(10, ReaderSettings.getInstance().getFontSize());
        assertFalse(a.findViewById(R.id.font_size_smaller).isEnabled());

        // The description is cleared, so only what is painted from here on is recorded.
        bitmap(a).setDescription("");
        click(a, R.id.book_mode);
        assertTrue(ReaderSettings.getInstance().isNightMode());
        assertEquals("draw color " + a.getColor(R.color.reading_bg_color_night), bitmap(a).getDescription());
        screen(a);
        assertEquals(a.getColor(R.color.reading_text_color_night), canvas(a).getDrawnTextEvent(1).paint.getColor());
        click(a, R.id.book_mode);
        assertFalse(ReaderSettings.getInstance().isNightMode());
        // Leaving night mode paints the default_reading_bg drawable again.
        assertTrue(bitmap(a).getDescription().endsWith("default_reading_bg"));
        bitmap(a).setDescription("");
        GridView grid = (GridView) a.findViewById(R.id.reading_background_color_choice);
        // Index 0 is skipped; swatches from 1 on must show the colour at their index in bg_colors.
        for (int i = 1; i < grid.getChildCount(); i++) {   // each swatch keeps its own colour
            assertEquals(Color.parseColor(a.getResources().getStringArray(R.array.bg_colors)[i]),
                    ((GradientDrawable) grid.getChildAt(i).findViewById(R.id.read_background_color).getBackground()).getColor().getDefaultColor());
        }
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        AppHost.idle();
        assertEquals(2, ReaderSettings.getInstance().getReadBackgroundIndex());
        assertEquals("draw color " + Color.parseColor("#FFE3EDCD"), bitmap(a).getDescription());

        // without the write-settings grant the grant is asked for and the system setting stays
        AppOpsManager ops = a.getSystemService(AppOpsManager.class);
        // With the op denied, moving the bar opens the manage-write-settings screen and brightness
        // stays at 200.
        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        ((SeekBar) a.findViewById(R.id.brightness_bar)).setProgress(90);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(200, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ((SeekBar) a.findViewById(R.id.brightness_bar)).setProgress(100);
        // With the grant, progress 100 writes 125 to the system setting.
        assertEquals(125, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        click(a, R.id.select_chapter);          // the chapter list over the panel
        // Back closes the chapter list first and leaves the style panel open. The next Back hides
        // the controller, and only the third finishes the activity.
        a.onBackPressed();
        assertTrue(rc.isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.controller_style).getVisibility());
        a.onBackPressed();
        assertFalse(rc.isShowing());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        c.pause();
        assertEquals(200, Settings.System.getInt(a.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void fullscreenExceptWhileAPanelShows() throws Exception {
        ActivityReading a = fromFileList(book("full.txt", "UTF-8", "", 1, 5)).setup().get();
        ready();
        assertNull(a.getActionBar());   // none to push the page down when it leaves fullscreen
        View decor = a.getWindow().getDecorView();
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Both flags are checked through a mask, so other visibility bits do not matter.
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        View page = a.findViewById(R.id.read_controller);
        // A middle tap shows the controller and clears both flags; a second tap hides it and sets
        // them again.
        tap(page, 0.5f, 0.5f);
        assertEquals(0, decor.getSystemUiVisibility() & hidden);
        tap(page, 0.5f, 0.5f);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // The style panel opened by DPAD_CENTER also clears the flags, and Back restores them.
        assertEquals(0, decor.getSystemUiVisibility() & hidden);
        a.onBackPressed();
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        AppConfig.stickyImmersive = false;   // fullscreen still, only not sticky
        try {
            tap(page, 0.5f, 0.5f);
            tap(page, 0.5f, 0.5f);
            // Masking in the sticky flag as well requires the flags to equal hidden alone, so
            // sticky must be off.
            assertEquals(hidden, decor.getSystemUiVisibility() & (hidden | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        } finally {
            AppConfig.stickyImmersive = true;
        }
    }
}
