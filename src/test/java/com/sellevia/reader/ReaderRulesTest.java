/*
 * Robolectric tests that check the text rules the reader rests on: line scanning in ReaderUtils,
 * chapter detection, PageFactory paging and FileUtils encoding detection. Each case writes bytes
 * to a file in a temporary folder and, where a buffer is needed, maps that file read-only. The
 * line helpers decode the bytes that readNextLineBytes or readPrevLineBytes return, in the given
 * charset. Chapter cases run the scanners against the app's DAO session and read the Chapter rows
 * back by book id. Paging cases import a book through PageFactory, wait until its row reaches
 * processStatus 2, then draw pages on a shadow canvas and compare the strings it recorded.
 */
package com.sellevia.reader;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.BookDao;
import com.sellevia.reader.dao.Chapter;
import com.sellevia.reader.dao.ChapterDao;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import unnamed.FileUtils;
import unnamed.PageFactory;
import unnamed.PageLoadResult;
import unnamed.ReaderUtils;

/** The rules the reading jobs rest on: line reading, chapter detection, paging bounds, the encoding. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    /**
     * Each test gets a fresh directory, so file names only have to be unique within one test; map
     * adds System.nanoTime for that.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, byte[] bytes) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    private MappedByteBuffer map(byte[] bytes) throws Exception {
        // The mapping is made before try-with-resources closes the file; a mapped buffer stays
        // valid after its channel is closed.
        try (RandomAccessFile r = new RandomAccessFile(file("m" + System.nanoTime(), bytes), "r")) {
            return r.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, bytes.length);
        }
    }

    private static String next(String cs, MappedByteBuffer b, int pos, boolean split) throws Exception {
        // The mapping covers the whole byte array, so capacity is the file length passed to the
        // reader.
        return new String(ReaderUtils.readNextLineBytes(cs, b.capacity(), b, pos, split), cs);
    }

    private static String prev(String cs, MappedByteBuffer b, int pos) throws Exception {
        return new String(ReaderUtils.readPrevLineBytes(cs, b.capacity(), b, pos), cs);
    }

    /** "Unicode" as the detector names it: FF FE, then UTF-16LE. */
    private static byte[] unicode(String s) throws Exception {
        // The BOM is part of the buffer, so the first line read from offset 0 carries its two
        // bytes.
        return ("\uFEFF" + s).getBytes("UTF-16LE");
    }

    /** Reads the joined lines forwards, stepping as the pager does, then backwards from each end. */
    private void lines(String cs, String... lines) throws Exception {
        boolean u = cs.equals("Unicode");
        byte[] bytes = u ? unicode(String.join("", lines)) : String.join("", lines).getBytes(cs);
        MappedByteBuffer b = map(bytes);
        assertEquals(u, ReaderUtils.isUnicode(cs, bytes.length, b));
        // at[i] is the start offset of line i, and at[lines.length] must land exactly on the end
        // of the file.
        int[] at = new int[lines.length + 1];
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i], next(cs, b, at[i], false));
            // For "Unicode", each line after the first comes back two bytes longer than it
            // occupies, so the step subtracts 2. For example, BOM plus "ab\r\n" is 10 bytes, so
            // at[1] is 10; "第1章\r\n" is 10 bytes but returns 12, so at[2] is 20.
            at[i + 1] = at[i] + ReaderUtils.readNextLineBytes(cs, bytes.length, b, at[i], false).length - (u && at[i] > 0 ? 2 : 0);
        }
        assertEquals(bytes.length, at[lines.length]);
        // Reading backwards from each line's end offset must return the same line, terminator
        // included.
        for (int i = lines.length; i > 0; i--) assertEquals(lines[i - 1], prev(cs, b, at[i]));
    }

    @Test
    public void readsLinesForwardAndBackwardWithinTheScanBudgets() throws Exception {
        // Covers LF-only lines, an empty line, and a last line with no terminator.
        lines("UTF-8", "ab\n", "cd\n", "\n", "ef");
        lines("GBK", "第1章\r\n", "正文\r\n");
        lines("Unicode", "ab\r\n", "第1章\r\n", "\r\n", "c");   // FF FE: 0A 00 ends a line
        // The same FF FE bytes are not Unicode when the charset argument is "UTF-8", so the check
        // depends on the charset name as well as the bytes.
        assertFalse(ReaderUtils.isUnicode("UTF-8", 4, map(unicode("ab"))));

        // A line longer than the budget is cut short on a whole character: 2000 bytes, or 200 when
        // splitting, where the cut goes back to the first sentence mark.
        MappedByteBuffer gbk = map(("中".repeat(1500) + "\r\n").getBytes("GBK"));
        // In GBK "中" is 2 bytes, so the 3002-byte line is cut after 999 characters (1998 bytes)
        // and the CRLF is never reached.
        assertEquals("中".repeat(999), next("GBK", gbk, 0, false));
        // The static scanBudget is left at zero once a read has used it up.
        assertEquals(0, ReaderUtils.scanBudget);
        // Offset 3002 is the end of the file; the backward read keeps the CRLF plus the 999
        // characters before it, 2000 bytes in all.
        assertEquals("中".repeat(999) + "\r\n", prev("GBK", gbk, 3002));
        assertEquals(0, ReaderUtils.backScanBudget);
        // "。" is 3 bytes in UTF-8, so the first sentence ends at byte 153, inside the 200-byte
        // split budget. Unsplit, the whole 453-byte line fits within 2000 bytes and budget
        // remains.
        MappedByteBuffer sentence = map(("x".repeat(150) + "。" + "y".repeat(300)).getBytes("UTF-8"));
        assertEquals("x".repeat(150) + "。", next("UTF-8", sentence, 0, true));
        assertEquals("x".repeat(150) + "。" + "y".repeat(300), next("UTF-8", sentence, 0, false));
        assertTrue(ReaderUtils.scanBudget > 0);
    }

    private List<Chapter> chapters(long bookId) {
        // Ordering by Id returns chapters in the order the scanner stored them.
        return ApplicationQReader.getInstance().getDaoSession().getChapterDao().queryBuilder()
                .where(ChapterDao.Properties.BookId.eq(bookId)).orderAsc(ChapterDao.Properties.Id).list();
    }

    private static Book book(long id, String name, String charset) {
        Book b = new Book();
        b.setId(id);
        b.setBookName(name);
        b.setCharSet(charset);
        return b;
    }

    @Test
    public void findsChapterHeadingsInBytesAndInText() throws Exception {
        ChapterDao dao = ApplicationQReader.getInstance().getDaoSession().getChapterDao();
        // Only two of these lines count as headings; the count of three asserted below includes
        // the chapter made from the file name. The LF-only "第3章" and the last two heading-like
        // lines are not stored.
        String pre = "序言\r\n", one = "第1章 开始\r\n", body = "正文\r\n", two = "第二十回\r\n";
        String text = pre + one + body + two + body + "第3章\n第四章没有空格\r\n第一二三四五六七八章\r\n";
        // byte mode: positions are byte offsets of the heading lines, in each encoding
        String[][] cases = {{"UTF-8", "0"}, {"GBK", "0"}, {"Unicode", "2"}};
        for (int i = 0; i < cases.length; i++) {
            String cs = cases[i][0];
            byte[] bytes = cs.equals("Unicode") ? unicode(text) : text.getBytes(cs);
            // Ids 100 to 102 keep each encoding's rows apart in the shared database.
            ReaderUtils.processChapters(cs, bytes.length, map(bytes), dao, book(100 + i, "书名.txt", cs), 0);
            List<Chapter> found = chapters(100 + i);
            int mark = Integer.parseInt(cases[i][1]);
            String enc = cs.equals("Unicode") ? "UTF-16LE" : cs;
            assertEquals(cs, 3, found.size());
            // Text before the first heading becomes chapter 0 at position 0, titled with the file
            // name minus ".txt".
            assertEquals("书名", found.get(0).getTitle());
            assertEquals(0, found.get(0).getPosition());
            // Stored titles keep the heading's line terminator.
            assertEquals(one, found.get(1).getTitle());
            assertEquals(cs, mark + pre.getBytes(enc).length, found.get(1).getPosition());
            assertEquals(two, found.get(2).getTitle());
            assertEquals(cs, mark + (pre + one + body).getBytes(enc).length, found.get(2).getPosition());
        }
        // text mode: character offsets; a heading on the first line needs no file-named chapter
        String t = one + body + two + body;
        // With a heading at offset 0, no file-named chapter is added.
        ReaderUtils.processChaptersText(t.length(), t, dao, book(200, "a.b.txt", "UTF-8"), 0);
        List<Chapter> found = chapters(200);
        assertEquals(2, found.size());
        assertEquals(one, found.get(0).getTitle());
        assertEquals(0, found.get(0).getPosition());
        assertEquals((one + body).length(), found.get(1).getPosition());
        // a scan resumed after the first heading stores only the chapters after it, in both modes
        byte[] tb = t.getBytes("UTF-8");
        // The last argument is where the scan resumes: one.length() characters in text mode and
        // one's UTF-8 byte length in byte mode, just past the first heading.
        ReaderUtils.processChaptersText(t.length(), t, dao, book(204, "a.txt", "UTF-8"), one.length());
        ReaderUtils.processChapters("UTF-8", tb.length, map(tb), dao, book(205, "a.txt", "UTF-8"), one.getBytes("UTF-8").length);
        assertEquals(two, chapters(204).get(0).getTitle());
        assertEquals(two, chapters(205).get(0).getTitle());
        // A sum of 2 means each book stored exactly one chapter.
        assertEquals(2, chapters(204).size() + chapters(205).size());
        // no heading at all: one chapter named after the file, in both modes
        String plain = "没有标题的书。\r\n第五\r\n";
        ReaderUtils.processChaptersText(plain.length(), plain, dao, book(201, "a.b.txt", "UTF-8"), 0);
        byte[] pb = plain.getBytes("UTF-8");
        ReaderUtils.processChapters("UTF-8", pb.length, map(pb), dao, book(202, "plain.txt", "UTF-8"), 0);
        assertEquals("a.b", chapters(201).get(0).getTitle());
        assertEquals("plain", chapters(202).get(0).getTitle());
        assertEquals(2, chapters(201).size() + chapters(202).size());
        // a charset the runtime lacks ends the scan with the file-named chapter instead of spinning
        MappedByteBuffer odd = map(pb);
        // The scan runs on a daemon thread with a 5-second join, so a scan that never ends fails
        // the test instead of hanging the run.
        Thread scan = new Thread(() -> ReaderUtils.processChapters("UTF-8", pb.length, odd, dao, book(203, "odd.txt", "x-none"), 0));
        scan.setDaemon(true);
        scan.start();
        scan.join(5000);
        assertFalse(scan.isAlive());
        assertEquals("odd", chapters(203).get(0).getTitle());
    }

    /** Imports the book the app's way (openFile, the background task) and opens it in a PageFactory. */
    private PageFactory open(File f) throws Exception {
        // openFile starts the import in the background. The loop polls for up to 500 × 20 ms = 10
        // s until processStatus is 2, and refresh reloads the row from the database.
        PageFactory pf = new PageFactory(RuntimeEnvironment.getApplication());
        pf.openFile(f.getPath());
        BookDao books = ApplicationQReader.getInstance().getDaoSession().getBookDao();
        Book b = null;
        for (int i = 0; i < 500 && (b == null || b.getProcessStatus() != 2); i++) {
            Thread.sleep(20);
            b = books.queryBuilder().where(BookDao.Properties.BookPath.eq(f.getPath())).unique();
            if (b != null) books.refresh(b);
        }
        pf.loadBook(b.getId(), null);
        return pf;
    }

    /**
     * A 320 × 470 bitmap fixes the page size, and with it how many lines each page holds.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

    /** The page as drawn: title, body lines, percent. */
    private List<String> draw(PageFactory pf) {
        ShadowLegacyCanvas c = Shadow.extract(canvas);
        // The history is cleared first, so only this page's drawText calls are returned.
        c.resetCanvasHistory();
        pf.drawPage(canvas);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < c.getTextHistoryCount(); i++) out.add(c.getDrawnTextEvent(i).text.trim());
        return out;
    }

    private static String line(String head, int n) {
        return head + "x".repeat(n - head.length() - 2) + "\r\n";
    }

    @Test
    public void pagingJumpsStayInBoundsAndShowTheProgress() throws Exception {
        // Three chapters of 20 fifty-character lines, so each chapter spans 1000 characters of the
        // 3000.
        StringBuilder s = new StringBuilder();
        for (int k = 1; k <= 3; k++) {
            s.append(line("第" + k + "章 ", 50));
            for (int l = 1; l <= 19; l++) s.append(line(k + "-" + l + " ", 50));
        }
        PageFactory pf = open(file("three.txt", s.toString().getBytes("UTF-8")));
        assertEquals("第1章", draw(pf).get(0).substring(0, 3));
        assertEquals(PageLoadResult.NO_PRE_PAGE, pf.prevPage());
        // At the start, -2 and 3 are both refused. After the jump to the third chapter, -2 lands
        // on the second.
        assertEquals(PageLoadResult.NO_CHAPTER, pf.gotoChapter(-2));
        assertEquals(PageLoadResult.NO_CHAPTER, pf.gotoChapter(3));
        assertEquals(PageLoadResult.LOAD_SUCCESS, pf.gotoChapter(2));
        assertTrue(draw(pf).get(1).startsWith("第3章 "));
        assertEquals(PageLoadResult.LOAD_SUCCESS, pf.gotoChapter(-2));
        List<String> page = draw(pf);
        assertTrue(page.get(0).startsWith("第2章 ") && page.get(1).startsWith("第2章 "));
        // The second chapter begins at character 1000 of 3000: 33.33 %.
        assertEquals("33.33%", last(page));
        pf.gotoProgress(90);                          // into the third chapter: its title, and saved
        assertEquals("第3章", draw(pf).get(0).substring(0, 3));
        // Chapter indexes are zero-based, so 2 is the third chapter.
        assertEquals(2, (int) ApplicationQReader.getInstance().getDaoSession().getBookDao().loadAll().get(0).getCurrentChapter());

        StringBuilder p = new StringBuilder();
        // 60 lines × 50 characters = 3000 characters.
        for (int l = 0; l < 60; l++) p.append(line("line " + l + " ", 50));
        pf = open(file("plain.txt", p.toString().getBytes("UTF-8")));
        assertEquals("0.00%", last(draw(pf)));
        pf.gotoProgress(50);
        page = draw(pf);
        assertTrue(page.get(1).startsWith("line 30 "));
        assertEquals("50.00%", last(page));
        pf.gotoProgress(-1);
        assertTrue(draw(pf).get(1).startsWith("line 33 "));
        pf.gotoProgress(-2);
        assertEquals("50.00%", last(draw(pf)));
        pf.gotoProgress(100);
        page = draw(pf);
        // The second-to-last string is the page's last body line, since the percent is drawn last.
        assertTrue(page.get(page.size() - 2).startsWith("line 59 "));
        assertEquals("100.00%", last(page));
        assertEquals(PageLoadResult.NO_NEXT_PAGE, pf.nextPage());
        pf.gotoProgress(0.04f);                       // the page starts at character 1
        assertEquals(PageLoadResult.LOAD_SUCCESS, pf.prevPage());
        pf.gotoProgress(97);
        pf.gotoProgress(-1);                          // 102 %: held at the end
        assertEquals(page, draw(pf));
    }

    private static String last(List<String> page) {
        return page.get(page.size() - 1);
    }

    private String encoding(byte[] bytes) throws Exception {
        // Each call writes a new file, so encodings never share a path.
        return FileUtils.getFileEncoding(file("e" + System.nanoTime(), bytes).getPath());
    }

    @Test
    public void detectsTheEncoding() throws Exception {
        String text = "第1章 中文的书\r\n";
        assertEquals("UTF-8", encoding(text.getBytes("UTF-8")));
        // A UTF-8 BOM still reads as UTF-8, and pure ASCII defaults to UTF-8.
        assertEquals("UTF-8", encoding(("\uFEFF" + text).getBytes("UTF-8")));
        assertEquals("GBK", encoding(text.getBytes("GBK")));
        assertEquals("Unicode", encoding(unicode(text)));
        assertEquals("UTF-8", encoding("plain".getBytes("UTF-8")));
        // only the first 64 KB count, and a character cut at that edge is not held against the file
        assertEquals("UTF-8", encoding(("a".repeat(65535) + "中\u00ff").getBytes("UTF-8")));
        // The only GBK bytes lie past the first 65536, so the file is judged from ASCII alone:
        // UTF-8.
        assertEquals("UTF-8", encoding(("a".repeat(65536) + "中").getBytes("GBK")));
    }
}
