/*
 * Splits a plain-text book into screen pages and draws one page at a time onto an Android Canvas,
 * with a chapter title, body lines, an optional highlight and a progress percentage. openFile or
 * loadBook takes a Book row from the DAO layer. A BookLoadTask then finds the charset, stores
 * chapters through ReaderUtils and posts events once the book reaches process status 2. When
 * FileUtils.isLargerThanOneMb is true, the text is read from a memory-mapped buffer and every
 * position is a byte offset; otherwise the whole text is held in fullText and positions are
 * character offsets. The page builders move startPos, endPos and chapterIndex, loadPageText fills
 * pageText from that range, and drawPage wraps it again for drawing; each successful page turn
 * saves chapter and position back to the Book row.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.sellevia.reader.R;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.BookDao;
import com.sellevia.reader.dao.Chapter;
import com.sellevia.reader.dao.ChapterDao;
import com.sellevia.reader.dao.DaoSession;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PageFactory {

    /**
     * The Book row being read. It is reloaded by reloadBook and loadBook, and written back by
     * saveProgress and BookLoadTask; most methods assume it is non-null.
     */
    private Book currentBook;
    private Context context;
    /**
     * Encoding used to decode mapped bytes and to turn leftover strings back into byte counts.
     * loadBook sets it from the row for processed books, and BookLoadTask sets it after detection.
     */
    private String charset = "UTF-8";

    private int screenWidth;
    private int screenHeight;
    private Paint textPaint;
    private Paint titlePaint;
    private Paint percentPaint;
    private Paint selectionPaint;

    /**
     * Body font size in pixels from ReaderSettings. It is the paint size and also the height of
     * one body line in every page-capacity formula.
     */
    private int bodyTextSize;

    // 页面边距
    private int topMargin;
    private int horizontalPadding;
    /**
     * Baseline of the chapter title: top margin plus title size.
     */
    private int titleBaselineY;
    private int titleMargin;
    /**
     * Baseline of the progress percentage, one lineSpacing above the bottom edge of the screen.
     */
    private int footerY;
    /**
     * Gap added above each body line; half of it is added again after each paragraph end, both
     * when drawing and when counting capacity.
     */
    private int lineSpacing;
    private int titleSize;
    private int percentTextSize;
    private int lineWidth;
    /**
     * Height left for body lines once the title block and the footer block are taken away.
     */
    private int contentHeight;
    /**
     * Capacity of the page being built. Each builder resets it and then lowers it as paragraph
     * gaps add up.
     */
    private int linesPerPage;

    // 书籍文件
    private long fileLength;
    /**
     * Read-only mapping of the whole file, used by the byte-offset paths and passed to
     * ReaderUtils.isUnicode.
     */
    private MappedByteBuffer mappedFile;

    /**
     * Selects the byte-offset path (true) or the String path (false). Each builder, loader and end
     * check branches on it, so startPos, endPos, readCursor and Chapter positions must all be in
     * the matching unit.
     */
    private boolean useMapping = false;

    private DaoSession daoSession;
    private ChapterDao chapterDao;
    private BookDao bookDao;
    private List<Chapter> chapters;
    /**
     * Index into chapters. The forward and backward builders step it when a scan crosses a Chapter
     * position.
     */
    private int chapterIndex = 0; // 当前章节索引

    private ReaderSettings settings;

    /**
     * Start of the current page in the active unit; saveProgress stores it as the reading
     * position.
     */
    private int startPos = 0;
    /**
     * End of the current page, exclusive. buildNextPage and buildNextPageText start the next page
     * from here.
     */
    private int endPos = 0;
    /**
     * -1 means no highlight. Otherwise it is the offset of the current page start from where
     * readNextText(true) began, so selectionPos plus a line's offset inside pageText can be
     * compared with selectionEnd.
     */
    private int selectionPos = -1;
    /**
     * Last highlighted offset, inclusive, in the same coordinates as selectionPos plus line
     * offset; set by locateSelection.
     */
    private int selectionEnd;
    /**
     * Position of the next chunk handed out by readNextText, in the same unit as startPos.
     */
    private int readCursor;
    /**
     * Lines produced by the last builder call. drawPage wraps pageText again on its own and does
     * not draw this list.
     */
    private List<String> pageLines = new ArrayList<String>();

    /**
     * Colour strings from R.array.bg_colors, indexed by the background setting; index 0 draws a
     * bitmap instead of a colour.
     */
    private List<String> bgColors;
    /**
     * Whole book text on the String path; it stays empty until loadBook or BookLoadTask reads it.
     */
    private String fullText = "";
    private int textLength;
    /**
     * Text from startPos to endPos. An empty string tells drawPage to build the page before
     * drawing.
     */
    private String pageText = "";

    /**
     * Takes the DaoSession from the application object, so the context's application must be an
     * ApplicationQReader or the cast throws. layoutPage runs last because it reads settings and
     * the context.
     */
    public PageFactory(Context context) {
        this.context = context;
        this.settings = ReaderSettings.getInstance();


        daoSession = ((ApplicationQReader) context.getApplicationContext()).getDaoSession();
        bookDao = daoSession.getBookDao();
        chapterDao = daoSession.getChapterDao();

        bgColors = new ArrayList<>(Arrays.asList(this.context.getResources().getStringArray(R.array.bg_colors)));

        layoutPage();
    }

    /**
     * Recomputes every metric and paint from screen size, dimension resources and the font
     * setting. It must run before any page builder, and again after the font size changes
     * (reloadChapter does this). Example: a font of 40 px gives lineSpacing 16, so each body line
     * takes 56 px in capacity arithmetic.
     */
    public void layoutPage() {

        titleSize = DisplayUtils.spToPx(context, 17);
        percentTextSize = DisplayUtils.spToPx(context, 15);

        horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.sellevia_list_padding_horizontal);
        topMargin = horizontalPadding;
        titleMargin = context.getResources().getDimensionPixelSize(R.dimen.reading_page_title_body_extra_margin);
        titleBaselineY = topMargin + titleSize;

        screenWidth = DisplayUtils.getScreenWidth(context);
        screenHeight = DisplayUtils.getScreenHeight(context);

        bodyTextSize = ReaderSettings.getInstance().getFontSize();
        // Integer division comes first: size 42 gives 42/5 = 8, times 2 = 16.
        lineSpacing = (bodyTextSize / 5) * 2;

        footerY = screenHeight - lineSpacing;
        lineWidth = screenWidth - 2 * horizontalPadding;
        int maxContentHeight = footerY - (percentTextSize + titleMargin);
        // contentHeight is footerY minus the footer block (percent size plus titleMargin) minus
        // the title block (title baseline plus titleMargin).
        contentHeight = maxContentHeight - (titleBaselineY + titleMargin);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(bodyTextSize);

        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setColor(context.getResources().getColor(R.color.sellevia_primary_color));

        titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setTextSize(titleSize);

        percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        percentPaint.setTextSize(percentTextSize);

        // Must follow paint creation, because applyTheme only sets colours on the paints made
        // above.
        applyTheme();
    }

    /**
     * Picks day or night colours; the title and the percentage always share one colour.
     */
    private void applyTheme() {

        if (settings.isNightMode()) {
            textPaint.setColor(context.getResources().getColor(R.color.reading_text_color_night));
            titlePaint.setColor(context.getResources().getColor(R.color.reading_title_text_color_night));
            percentPaint.setColor(context.getResources().getColor(R.color.reading_title_text_color_night));

        } else {
            textPaint.setColor(context.getResources().getColor(R.color.reading_text_color_day));
            titlePaint.setColor(context.getResources().getColor(R.color.reading_title_text_color_day));
            percentPaint.setColor(context.getResources().getColor(R.color.reading_title_text_color_day));
        }
    }

    /**
     * Reloads the row and restores the saved chapter and position. Clearing pageText and setting
     * endPos to 0 makes the next drawPage rebuild the page: 0 is not greater than startPos, so
     * endPos becomes startPos and the build starts there.
     */
    public void reloadBook() {
        pageLines.clear();
        pageText = "";
        currentBook = bookDao.load(currentBook.getId());
        chapterIndex = currentBook.getCurrentChapter();
        startPos = currentBook.getCurrentPosition();
        endPos = 0;
    }

    /**
     * Stores a file as an unprocessed book (status -1, empty charset, chapter and position 0),
     * maps it when it is large, and queues a BookLoadTask from position 0 with a null charset so
     * that the charset is detected. An empty path or missing file only logs; any exception is
     * logged and swallowed.
     */
    public void openFile(String path) {

        if (TextUtils.isEmpty(path)) {
            Log.e("Reader.PageFactory", "FilePath is empty!");
            return;
        }

        File f = new File(path);
        if (!f.exists()) {
            Log.e("Reader.PageFactory", "File is not exits");
            return;
        }

        try {
            fileLength = f.length();
            // Only large files are mapped here; for small ones the task reads fullText itself.
            if (FileUtils.isLargerThanOneMb(fileLength)) {
                useMapping = true;
                FileChannel fc = new RandomAccessFile(f, "r").getChannel();
                mappedFile = fc.map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
                // Closing the channel does not end a MappedByteBuffer, which stays valid until it
                // is garbage-collected.
                fc.close();
            } else {
                useMapping = false;
            }

            if (currentBook == null) {
                currentBook = new Book();
            }
            currentBook.setBookName(f.getName());
            currentBook.setBookPath(path);
            currentBook.setCharSet("");
            currentBook.setDescription("");
            currentBook.setBookImagePath("");
            currentBook.setProcessStatus(-1);
            currentBook.setCurrentChapter(0);
            currentBook.setCurrentPosition(0);
            // A stored book that was never processed keeps its row and id.
            long bookId = bookDao.insertOrReplace(currentBook);
            currentBook.setId(bookId);
            // BookLoadTask's constructor reads currentBook's path, so the row must be filled in
            // before this call.
            TaskExecutor.getInstance().submitTask(new BookLoadTask(0, null));

        } catch (Exception e) {
            Log.e("Reader.PageFactory", e.getMessage());
        }
    }

    /**
     * Branches on the stored process status. -1 (never processed) goes through openFile. 1 (a task
     * set status 1 but never reached 2) resumes chapter splitting. 2 restores position, text and
     * chapter list. Any other status, or a missing row, does nothing more.
     */
    public void loadBook(long bookId, List<Chapter> chapters) {

        currentBook = bookDao.load(bookId);

        if (currentBook == null) {
            return;
        }

        File f;

        switch (currentBook.getProcessStatus()) {

            case -1:
                openFile(currentBook.getBookPath());
                break;

            case 1:
                // Chapters already stored for this book; the last one in the list is taken as the
                // furthest point reached.
                List<Chapter> loadedChapters = chapterDao.queryBuilder().where(ChapterDao.Properties.BookId.eq(currentBook.getId())).list();

                try {
                    f = new File(currentBook.getBookPath());
                    fileLength = f.length();

                    if (FileUtils.isLargerThanOneMb(fileLength)) {
                        useMapping = true;
                    } else {
                        useMapping = false;
                    }

                    // Mapping is needed before the resume offset is computed, because the Unicode
                    // check below reads mappedFile.
                    if (useMapping) {
                        FileChannel fc = new RandomAccessFile(f, "r").getChannel();
                        mappedFile = fc.map(FileChannel.MapMode.READ_ONLY, 0, fileLength);
                        fc.close();
                    }

                    if (loadedChapters.size() > 0) {
                        // has loaded new chapters, need continually process the rest
                        Chapter lastChapter = loadedChapters.get(loadedChapters.size() - 1);
                        // Resumes chunking just after the last stored chapter's title, measured
                        // in the positions' units: bytes in the book's charset (less the mark that
                        // "Unicode" adds away from offset 0) when mapped, characters otherwise. A
                        // title of 12 bytes at 5000 resumes at 5012.
                        int resumePos = lastChapter.getPosition() + (useMapping ? lastChapter.getTitle().getBytes(currentBook.getCharSet()).length : lastChapter.getTitle().length());
                        if (useMapping && lastChapter.getPosition() > 0 && ReaderUtils.isUnicode(currentBook.getCharSet(), fileLength, mappedFile)) {
                            resumePos -= 2;
                        }
                        TaskExecutor.getInstance().submitTask(new BookLoadTask(resumePos, null));
                    } else {
                        // no chapters has load, do processing from start
                        TaskExecutor.getInstance().submitTask(new BookLoadTask(0, null));
                    }

                } catch (IOException e) {
                    Log.e("Reader.PageFactory", e.getMessage());
                }

                break;

            // A null chapter or position falls back to 0, which is the start of the book.
            case 2:

                if (currentBook.getCurrentChapter() != null) {
                    chapterIndex = currentBook.getCurrentChapter();
                } else {
                    chapterIndex = 0;
                }

                if (currentBook.getCurrentPosition() != null) {
                    startPos = currentBook.getCurrentPosition();
                } else {
                    startPos = 0;
                }

                f = new File(currentBook.getBookPath());
                fileLength = f.length();
                // Uses the charset the task stored, so mapped bytes decode the same way they were
                // split.
                charset = currentBook.getCharSet();

                if (!f.exists()) {
                    Log.e("Reader.PageFactory", "File doesn't exits");
                    return;
                }

                // A list from the caller is used as given; otherwise the stored chapters are
                // queried in Id order.
                if (chapters == null) {
                    this.chapters = chapterDao.queryBuilder()
                            .where(ChapterDao.Properties.BookId.eq(currentBook.getId()))
                            .orderAsc(ChapterDao.Properties.Id)
                            .list();
                } else {
                    this.chapters = chapters;
                }

                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                    // The file is mapped whatever its size; below, only small files also fill
                    // fullText for the String path.
                    mappedFile = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, fileLength);

                    if (FileUtils.isLargerThanOneMb(fileLength)) {
                        useMapping = true;
                    } else {
                        useMapping = false;
                    }

                    if (!useMapping) {
                        fullText = ReaderUtils.readBookText(currentBook);
                        textLength = fullText.length();
                    }

                } catch (IOException ioex) {
                    Log.e("Reader.PageFactory", ioex.getMessage());
                }

                // With no chapters stored, splitting runs again from 0 using the stored charset,
                // which skips detection.
                if (this.chapters == null || this.chapters.size() == 0) {

                    Log.d("Reader.PageFactory", "no chapter list, do openBookTask");
                    TaskExecutor.getInstance().submitTask(new BookLoadTask(0, charset));
                }

                break;

            default:
                break;
        }

    }

    /**
     * Synchronized so that building and drawing one page does not interleave with another call. If
     * pageText is empty, the page is built first: a page that ended past its start continues from
     * endPos, otherwise the build starts at startPos. Example: startPos 5000 with endPos 0 sets
     * endPos to 5000, and the builder reads forward from 5000.
     */
    public synchronized void drawPage(Canvas c) {

        if (pageText.isEmpty()) {

            if (endPos > startPos) {
                startPos = endPos;
            } else {
                endPos = startPos;
            }

            if (useMapping)
                pageLines = buildNextPage();
            else
                pageLines = buildNextPageText();

            loadPageText();
        }

        // If the build gave nothing (for example past the end), nothing is drawn and the canvas
        // keeps what it had.
        if (!pageText.isEmpty()) {


            int y = titleBaselineY;

            // 绘制背景
            if (settings.isNightMode()) {
                c.drawColor(context.getResources().getColor(R.color.reading_bg_color_night));
            } else {
                int selectedBgIndex = ReaderSettings.getInstance().getReadBackgroundIndex();
                if (selectedBgIndex == 0) {
                    // The default background bitmap is decoded again on each draw.
                    Bitmap bgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_reading_bg);
                    c.drawBitmap(bgBitmap, 0, 0, null);
                } else {
                    c.drawColor(Color.parseColor(bgColors.get(selectedBgIndex)));
                }
            }

            // draw title
            c.drawText(chapters.get(chapterIndex).getTitle(), horizontalPadding, y, titlePaint);
            // The first body line is placed one body size plus titleMargin below the title
            // baseline.
            y += bodyTextSize + titleMargin;

            // draw body
            int pos = 0;
            int len = 0;
            String subLine = null;

            // Wraps pageText again: breakText fits as many chars as lineWidth allows, and a line
            // stops at the first "\r\n". Only CRLF ends a line here; a lone "\n" stays inside the
            // line.
            while (pos < pageText.length()) {

                len = textPaint.breakText(pageText.substring(pos), true, lineWidth, null);
                subLine = pageText.substring(pos, len + pos);

                int end = subLine.indexOf("\r\n");

                // 在换行处截断
                if (end >= 0) {
                    // The CRLF is kept in subLine so that pos moves past it.
                    subLine = subLine.substring(0, end + "\r\n".length());

                }

                // Blank pieces use up chars but add no height, matching the builders, which do not
                // count blank lines.
                if (isBlank(subLine)) {
                    pos += subLine.length();
                    continue;
                }

                // The gap goes above the line and bodyTextSize below it, so y is the baseline when
                // drawText is called.
                y += lineSpacing;

                // 绘制选择效果
                if (selectionPos != -1) {

                    // 真实的选择起始位置
                    int textStart = 0;

                    char[] ts = subLine.toCharArray();
                    for (int l = 0; l < ts.length; ++l) {
                        if (ts[l] == '\u3000') {
                            textStart += 1;
                        } else {
                            break;
                        }
                    }

                    // 选择起始位置的真实距离
                    float left = 0f;
                    if (textStart > 0) {
                        left = textPaint.measureText(subLine.substring(0, textStart));
                    }

                    float right = -1f;
                    // selectionEnd shares coordinates with selectionPos + pos. If it reaches
                    // this line's last char, the whole line is highlighted; otherwise the line is
                    // highlighted up to selectionEnd, inclusive.
                    if (this.selectionEnd >= (selectionPos + pos + subLine.length() - 1)) {
                        right = textPaint.measureText(subLine);
                    } else if (this.selectionEnd >= selectionPos + pos) {
                        // Example: selectionPos 0, line at pos 30, selectionEnd 35 measures the
                        // first 6 chars.
                        right = textPaint.measureText(subLine.substring(0, this.selectionEnd - (selectionPos + pos) + 1));
                    }

                    if (right != -1f) {

                        // If the highlight would end inside the indent, it is widened to the first
                        // char after the indent.
                        if (right < left) {
                            right = textPaint.measureText(subLine.substring(0, textStart + 1 > subLine.length() ? subLine.length() : textStart + 1));
                        }

                        // The box runs from the top of the glyphs (baseline minus body size) to
                        // half a gap below the baseline.
                        c.drawRect(new RectF(left + horizontalPadding, y - bodyTextSize, right + horizontalPadding, y + lineSpacing / 2), selectionPaint);
                    }
                }

                // draw paragraph
                c.drawText(subLine, horizontalPadding, y, textPaint);
                pos += subLine.length();
                y += bodyTextSize;

                // A line cut at CRLF ends a paragraph, so half a gap follows it, as in the
                // builders' pageHeight.
                if (end >= 0) {
                    y += lineSpacing / 2;
                }
            }

            // draw progress
            String percent_string = String.format("%.2f", getProgress() * 100) + "%";
            c.drawText(percent_string, (int) (screenWidth / 2 - percentPaint.measureText(percent_string) / 2f), footerY, percentPaint);
        }
    }

    /**
     * Returns 0 when there is no previous page and 1 when there is no next page; otherwise
     * startPos divided by the total in the active unit. Example: startPos 250000 in a mapped file
     * of 1000000 bytes gives 0.25. A zero total gives 0.
     */
    private float getProgress() {

        if (!hasPrevPage()) {
            return 0f;
        }

        if (!hasNextPage()) {
            return 1f;
        }

        if (useMapping) {
            if (fileLength != 0) {
                return (float) startPos / fileLength;
            }
        } else {
            if (textLength != 0) {
                return (float) startPos / textLength;
            }
        }

        return 0f;
    }

    /**
     * True when only CR, LF and ASCII spaces remain; tabs and U+3000 count as content.
     */
    private boolean isBlank(String line) {
        // remove 换行符
        line = line.replaceAll("\r", " ");
        line = line.replaceAll("\n", " ");
        line = line.replaceAll(" ", "");

        return line.length() == 0;
    }

    /**
     * Decodes the mapped bytes between startPos and endPos. An empty or out-of-range span gives an
     * empty page. If the charset is not supported, pageText keeps its previous value.
     */
    private void loadMappedText() {

        if (endPos <= startPos || startPos >= fileLength || endPos > fileLength) {
            pageText = "";
            return;
        }

        byte[] buffer = ReaderUtils.readBytes(charset, fileLength, mappedFile, startPos, endPos);

        try {
            pageText = new String(buffer, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * String-path counterpart: an empty or out-of-range span gives "", otherwise the exact
     * substring.
     */
    private void loadStringText() {
        if (endPos <= startPos || startPos >= textLength || endPos > textLength) {
            pageText = "";
        } else {
            pageText = fullText.substring(startPos, endPos);
        }
    }

    /**
     * Call only after a builder has set startPos and endPos for the new page.
     */
    private void loadPageText() {

        if (useMapping) {
            loadMappedText();
        } else {
            loadStringText();
        }
    }

    /**
     * Builds the page that ends at the current startPos by reading backward one chunk from
     * ReaderUtils.readPrevLineBytes at a time. Each chunk is wrapped and put in front, until the
     * capacity fills or offset 0 is reached. endPos takes the old startPos and startPos moves
     * back. When the page overfills, startPos moves forward again past the lines dropped from the
     * front.
     */
    private List<String> buildPrevPage() {

        List<String> prevPage = new ArrayList<>();
        int pageHeight = 0;

        Chapter currentChapter = null;

        // In chapter 0 there is no boundary to stop at, so the scan may run back to offset 0.
        if (chapterIndex > 0) {
            currentChapter = chapters.get(chapterIndex);
        }

        // Example: contentHeight 1000 with gap 16 and size 40 gives 1000/56 = 17 lines.
        linesPerPage = contentHeight / (lineSpacing + bodyTextSize);
        int nLines = 0;

        endPos = startPos;
        String buffer = "";

        while (nLines < linesPerPage && startPos > 0) {

            // This triggers when the backward scan reaches the current chapter's start. With lines
            // already taken, the page stops there. Otherwise the scan steps into the previous
            // chapter and anchors endPos at the boundary.
            if (currentChapter != null && startPos == currentChapter.getPosition()) {
                if (nLines > 0) {
                    // 还有正文，忽略前一章节
                    for (int i = 0; i < prevPage.size(); ) {
                        if (isBlank(prevPage.get(i))) {
                            prevPage.remove(i);
                        } else {
                            i++;
                        }
                    }
                    break;
                } else {
                    // verify previous chapter and set end position
                    chapterIndex -= 1;
                    endPos = startPos;
                }
            }

            List<String> lines = new ArrayList<>();
            // The loop stops at offset 0, so a chunk is read only when startPos is positive.
            byte[] bytes = ReaderUtils.readPrevLineBytes(charset, fileLength, mappedFile, startPos);

            try {
                buffer = new String(bytes, charset);
            } catch (UnsupportedEncodingException e) {
                Log.e("Reader.PageFactory", e.getMessage());
            }

            // For Unicode text that does not reach back to offset 0, the array is two bytes longer
            // than the span it covers. Example: 100 bytes read at 5000 moves startPos to 4902; if
            // the 100 bytes reach offset 0, startPos becomes 0.
            if (ReaderUtils.isUnicode(charset, fileLength, mappedFile) && startPos != bytes.length) {
                startPos -= (bytes.length - 2);
            } else {
                startPos -= bytes.length;
            }

            // remove 换行符
            buffer = buffer.replaceAll("\r", " ");
            buffer = buffer.replaceAll("\n", " ");

            if (buffer.replaceAll(" ", "").length() == 0) {
                // startPos has already moved back, so a blank chunk is skipped without adding a
                // line.
                continue;
            }

            int nCharTaken = 0;

            // Every wrapped piece is kept so that byte counts add up, but only non-blank pieces
            // count toward nLines.
            while (buffer.length() > 0) {

                nCharTaken = textPaint.breakText(buffer, true, lineWidth, null);

                if (!isBlank(buffer.substring(0, nCharTaken))) {
                    nLines++;
                }

                lines.add(buffer.substring(0, nCharTaken));
                buffer = buffer.substring(nCharTaken);
            }

            if (lines.size() > 0) {

                // "@" marks the last screen line of each file line read. The blank check in the
                // tail-drop loop below strips it first.
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + "@");
                prevPage.addAll(0, lines);
            }

            // Once full, blank lines near the bottom are dropped. Surplus lines are then removed
            // from the front, and startPos moves forward by each one's encoded length (two less
            // for Unicode), so it points at the first kept line.
            if (nLines >= linesPerPage) {
                for (int i = prevPage.size() - 1; i >= prevPage.size() - linesPerPage; i--) {
                    if (isBlank(prevPage.get(i).replace("@", ""))) {
                        prevPage.remove(i);
                    }
                }

                while (prevPage.size() > linesPerPage) {
                    try {

                        startPos += prevPage.get(0).getBytes(charset).length;
                        if (ReaderUtils.isUnicode(charset, fileLength, mappedFile)) {
                            startPos -= 2;
                        }
                        prevPage.remove(0);

                    } catch (UnsupportedEncodingException e) {
                        Log.e("Reader.PageFactory", e.getLocalizedMessage());
                    }
                }
            }

            // Each chunk read adds half a gap. Example: after 4 chunks with gap 16, (1000-32)/56 =
            // 17 lines; after 8, (1000-64)/56 = 16.
            pageHeight = pageHeight + lineSpacing / 2;
            linesPerPage = (contentHeight - pageHeight) / (lineSpacing + bodyTextSize);
        }

        return prevPage;
    }

    /**
     * String-path counterpart of buildPrevPage: takes whole paragraphs ending at startPos, wraps
     * them, and puts the lines in front until the page is full. Positions are char indexes into
     * fullText.
     */
    private List<String> buildPrevPageText() {

        endPos = startPos;
        List<String> prevPage = new ArrayList<>();

        int pageHeight = 0;

        Chapter currentChapter = null;

        if (chapterIndex > 0) {
            currentChapter = chapters.get(chapterIndex);
        }

        linesPerPage = contentHeight / (lineSpacing + bodyTextSize);
        int nLines = 0;

        while (nLines < linesPerPage && startPos > 0) {


            if (currentChapter != null && startPos == currentChapter.getPosition()) {
                if (nLines > 0) {
                    // 还有正文，忽略前一章节
                    for (int i = 0; i < prevPage.size(); ) {
                        if (isBlank(prevPage.get(i))) {
                            prevPage.remove(i);
                        } else {
                            i++;
                        }
                    }
                    break;
                } else {
                    // verify previous chapter and set end position
                    chapterIndex -= 1;
                    endPos = startPos;
                }
            }

            List<String> lines = new ArrayList<>();

            // The paragraph starts after the last "\n" before startPos - 2. This skips the line
            // break that ends the paragraph just above, so that break stays with it. A startPos of
            // 1 or 2 searches nothing, so the paragraph starts at 0.
            int lastIndexLinefeed = fullText.substring(0, Math.max(startPos - 2, 0)).lastIndexOf("\n");
            // A paragraph is capped at 1000 chars. Example: startPos 5000 with the last "\n" at
            // 2000 gives a start of 4000, so a long run with no breaks is taken 1000 chars at a
            // time.
            if (startPos - (lastIndexLinefeed + 1) > 1000) {
                lastIndexLinefeed = startPos - 1000 - 1;
            }

            String paragraph = fullText.substring(lastIndexLinefeed + 1, startPos);

            if (isBlank(paragraph)) {
                // A blank paragraph has at least one char here, so the loop still moves back.
                startPos -= paragraph.length();
                continue;
            }

            int paragraphLen = paragraph.length();

            int nCharTaken = 0;

            while (paragraph.length() > 0) {

                nCharTaken = textPaint.breakText(paragraph, true, lineWidth, null);

                if (!isBlank(paragraph.substring(0, nCharTaken))) {
                    nLines++;
                }

                lines.add(paragraph.substring(0, nCharTaken));
                paragraph = paragraph.substring(nCharTaken);
            }

            if (lines.size() > 0) {

                prevPage.addAll(0, lines);
            }

            // startPos moves back by the whole paragraph; the trimming below gives back whatever
            // does not fit.
            startPos -= paragraphLen;

            if (nLines >= linesPerPage) {
                for (int i = prevPage.size() - 1; i >= prevPage.size() - linesPerPage; i--) {
                    if (isBlank(prevPage.get(i))) {
                        prevPage.remove(i);
                    }
                }

                // Each line dropped from the front adds its length back, so startPos ends at the
                // first kept line.
                while (prevPage.size() > linesPerPage) {
                    String first = prevPage.remove(0);
                    startPos += first.length();
                }
            }

            pageHeight = pageHeight + lineSpacing / 2;
            linesPerPage = (contentHeight - pageHeight) / (lineSpacing + bodyTextSize);
        }

        return prevPage;
    }


    /**
     * Builds the page that starts at endPos by reading forward one chunk from
     * ReaderUtils.readNextLineBytes at a time. Each chunk is wrapped into non-blank screen lines
     * until the capacity fills or the file ends. A page never crosses into the next chapter: it
     * stops at that chapter's position, or starts there if it is still empty. Text left over from
     * the last chunk goes back by moving endPos back.
     */
    private List<String> buildNextPage() {

        int pageHeight = 0;
        String buffer = "";

        List<String> nextPage = new ArrayList<>();

        Chapter nextChapter = null;

        if (chapters != null && chapterIndex < chapters.size() - 1) {
            nextChapter = chapters.get(chapterIndex + 1);
        }

        linesPerPage = contentHeight / (lineSpacing + bodyTextSize);
        startPos = endPos;

        while (nextPage.size() < linesPerPage) {

            if (endPos >= fileLength) {
                break;
            }

            if (nextChapter != null && endPos == nextChapter.getPosition()) {
                if (nextPage.size() > 0) {
                    break;
                } else if (nextPage.size() == 0) {
                    // The empty page begins exactly at the next chapter, so that chapter becomes
                    // current.
                    startPos = endPos;
                    chapterIndex++;
                }
            }

            byte[] bytes = ReaderUtils.readNextLineBytes(charset, fileLength, mappedFile, endPos, false);

            try {
                buffer = new String(bytes, charset);
            } catch (Exception ex) {
                Log.e("Reader.PageFactory", ex.getLocalizedMessage());
            }

            // The same two-byte Unicode adjustment as when reading backward, skipped at offset 0.
            // Example: 100 bytes read at 5000 moves endPos to 5098.
            if (ReaderUtils.isUnicode(charset, fileLength, mappedFile) && endPos != 0) {
                endPos += bytes.length - 2;
            } else {
                endPos += bytes.length;
            }

            // remove 换行符
            buffer = buffer.replaceAll("\r", " ");
            buffer = buffer.replaceAll("\n", " ");

            if (buffer.replaceAll(" ", "").length() == 0) {
                continue;
            }

            while (buffer.length() > 0) {
                int nCharTaken = textPaint.breakText(buffer, true, lineWidth, null);

                if (buffer.substring(0, nCharTaken).replaceAll(" ", "").length() > 0) {
                    nextPage.add(buffer.substring(0, nCharTaken));
                }
                buffer = buffer.substring(nCharTaken);

                if (nextPage.size() >= linesPerPage) {
                    break;
                }
            }

            // Marks the last line added from this chunk with "@".
            nextPage.set(nextPage.size() - 1, nextPage.get(nextPage.size() - 1) + "@");

            // Example: a 300-byte chunk with 120 bytes that did not fit moves endPos back by 120
            // (then forward 2 for Unicode), so the next page starts mid-line.
            if (buffer.length() != 0) {
                try {
                    endPos -= buffer.getBytes(charset).length;
                    if (ReaderUtils.isUnicode(charset, fileLength, mappedFile)) {
                        endPos += 2;
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e("Reader.PageFactory", e.getLocalizedMessage());
                }
            }

            pageHeight = pageHeight + lineSpacing / 2;
            linesPerPage = (contentHeight - pageHeight) / (lineSpacing + bodyTextSize);
        }

        return nextPage;
    }

    /**
     * String-path forward builder that takes one screen line per pass. It looks at up to 160 chars
     * from endPos, keeps what breakText fits, and cuts just after the first "\n". Example: at
     * endPos 1000, with 22 chars fitting and "\n" at index 15, the line is 1000–1016 and endPos
     * becomes 1016. A line ending a paragraph lowers the capacity by half a gap.
     */
    private List<String> buildNextPageText() {

        int pageHeight = 0;
        List<String> nextPage = new ArrayList<>();

        Chapter nextChapter = null;

        if (chapters != null && chapterIndex < chapters.size() - 1) {
            nextChapter = chapters.get(chapterIndex + 1);
        }

        linesPerPage = contentHeight / (lineSpacing + bodyTextSize);
        startPos = endPos;

        while (nextPage.size() < linesPerPage) {

            if (endPos >= textLength) {
                break;
            }

            if (nextChapter != null && endPos == nextChapter.getPosition()) {
                if (nextPage.size() > 0) {
                    break;
                } else {
                    // Only chapterIndex changes here; startPos stays at the page start set above.
                    chapterIndex++;
                }
            }

            // The 160-char window limits how much text breakText has to measure at each step.
            int endIndex = smaller(endPos + 160, textLength);
            String paragraph = fullText.substring(endPos, endIndex);

            int nCharTaken = textPaint.breakText(paragraph, true, lineWidth, null);
            paragraph = fullText.substring(endPos, endPos + nCharTaken);

            int nLfPos = paragraph.indexOf("\n");
            if (nLfPos != -1) {
                paragraph = paragraph.substring(0, nLfPos + 1);
            }

            endPos += paragraph.length();

            if (!isBlank(paragraph)) {
                nextPage.add(paragraph);

                if (nLfPos != -1) {
                    pageHeight = pageHeight + lineSpacing / 2;
                    linesPerPage = (contentHeight - pageHeight) / (lineSpacing + bodyTextSize);
                }
            }

            if (nextPage.size() >= linesPerPage) {
                break;
            }
        }

        // If only blank text remained up to the end, the page that ends where this one began is
        // returned instead.
        if (nextPage.size() == 0 && endPos == textLength) {
            return buildPrevPageText();
        }

        return nextPage;
    }

    /**
     * Same as buildNextPage, except the build starts at startPos and keeps it, so the current page
     * is laid out again in place. reloadChapter uses it after the metrics change. Blank screen
     * lines are kept here too. chapters must be non-null.
     */
    private List<String> buildNextPageFromCursor() {

        int pageHeight = 0;
        String buffer = "";

        List<String> nextPage = new ArrayList<>();

        Chapter nextChapter = null;

        if (chapterIndex < chapters.size() - 1) {
            nextChapter = chapters.get(chapterIndex + 1);
        }

        linesPerPage = contentHeight / (lineSpacing + bodyTextSize);
        endPos = startPos;

        while (nextPage.size() < linesPerPage) {

            if (endPos >= fileLength) {
                break;
            }

            if (nextChapter != null && endPos == nextChapter.getPosition()) {
                if (nextPage.size() > 0) {
                    break;
                } else if (nextPage.size() == 0) {
                    chapterIndex++;
                }
            }

            byte[] bytes = ReaderUtils.readNextLineBytes(charset, fileLength, mappedFile, endPos, false);

            if (ReaderUtils.isUnicode(charset, fileLength, mappedFile) && endPos != 0) {
                endPos += bytes.length - 2;
            } else {
                endPos += bytes.length;
            }

            try {
                buffer = new String(bytes, charset);
            } catch (Exception ex) {
                Log.e("Reader.PageFactory", ex.getLocalizedMessage());
            }

            // remove 换行符
            buffer = buffer.replaceAll("\r", " ");
            buffer = buffer.replaceAll("\n", " ");

            if (buffer.replaceAll(" ", "").length() == 0) {
                continue;
            }

            while (buffer.length() > 0) {
                int nCharTaken = textPaint.breakText(buffer, true, lineWidth, null);
                // Unlike buildNextPage, blank pieces are added and count toward the capacity.
                nextPage.add(buffer.substring(0, nCharTaken));
                buffer = buffer.substring(nCharTaken);

                if (nextPage.size() >= linesPerPage) {
                    break;
                }
            }

            nextPage.set(nextPage.size() - 1, nextPage.get(nextPage.size() - 1) + "@");

            if (buffer.length() != 0) {
                try {
                    endPos -= buffer.getBytes(charset).length;
                    if (ReaderUtils.isUnicode(charset, fileLength, mappedFile)) {
                        endPos += 2;
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e("Reader.PageFactory", e.getLocalizedMessage());
                }
            }

            pageHeight = pageHeight + lineSpacing / 2;
            linesPerPage = (contentHeight - pageHeight) / (lineSpacing + bodyTextSize);
        }

        return nextPage;
    }

    /**
     * String-path counterpart of buildNextPageFromCursor. It starts at startPos and, unlike
     * buildNextPageText, does not fall back to the previous page when empty.
     */
    private List<String> buildNextPageTextFromCursor() {

        int pageHeight = 0;
        List<String> nextPage = new ArrayList<>();

        Chapter nextChapter = null;

        if (chapterIndex < chapters.size() - 1) {
            nextChapter = chapters.get(chapterIndex + 1);
        }

        linesPerPage = contentHeight / (lineSpacing + bodyTextSize);
        endPos = startPos;

        while (nextPage.size() < linesPerPage) {

            if (endPos >= textLength) {
                break;
            }

            if (nextChapter != null && endPos == nextChapter.getPosition()) {
                if (nextPage.size() > 0) {
                    break;
                } else {
                    chapterIndex++;
                }
            }

            int endIndex = smaller(endPos + 160, textLength);
            String paragraph = fullText.substring(endPos, endIndex);

            int nCharTaken = textPaint.breakText(paragraph, true, lineWidth, null);
            paragraph = fullText.substring(endPos, endPos + nCharTaken);

            int nLfPos = paragraph.indexOf("\n");
            if (nLfPos != -1) {
                paragraph = paragraph.substring(0, nLfPos + 1);
            }

            endPos += paragraph.length();

            if (!isBlank(paragraph)) {
                nextPage.add(paragraph);

                if (nLfPos != -1) {
                    pageHeight = pageHeight + lineSpacing / 2;
                    linesPerPage = (contentHeight - pageHeight) / (lineSpacing + bodyTextSize);
                }
            }

            if (nextPage.size() >= linesPerPage) {
                break;
            }
        }

        return nextPage;
    }

    /**
     * Returns the next chunk from readCursor, read with the flag set to true, and moves readCursor
     * past it with the same two-byte Unicode adjustment as the page builders.
     */
    private String readNextMappedChunk() {

        String content = "";
        byte[] bytes = null;

        bytes = ReaderUtils.readNextLineBytes(charset, fileLength, mappedFile, readCursor, true);

        try {
            content = new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            Log.e("Reader.PageFactory", e.getMessage());
        }

        if (ReaderUtils.isUnicode(charset, fileLength, mappedFile) && readCursor != 0) {
            readCursor += bytes.length - 2;
        } else {
            readCursor += bytes.length;
        }

        return content;
    }

    /**
     * Takes lines from fullText at readCursor through ReaderUtils.substringLine. Blank lines are
     * gathered and returned in front of the first non-blank line, so each call gives at least one
     * non-blank line unless the text ends.
     */
    private String readNextLineText() {

        String line = "";
        String content = "";

        while ("".equals(line) && readCursor < fullText.length()) {

            line = ReaderUtils.substringLine(fullText, readCursor, true);
            readCursor += line.length();

            if (isBlank(line)) {
                content += line;
                line = "";
            }
        }

        content += line;
        return content;
    }

    /**
     * startPos above 20 is treated as text before without reading. Otherwise the mapped path
     * checks only the previous chunk and the String path checks the whole prefix for any non-blank
     * char.
     */
    private boolean hasTextBefore() {

        if (startPos > 20) {
            // 粗略判断
            return true;
        }

        String line = "";
        byte[] bytes = null;

        if (useMapping) {
            bytes = ReaderUtils.readPrevLineBytes(charset, fileLength, mappedFile, startPos);

            try {
                line = new String(bytes, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            line = fullText.substring(0, startPos);
        }

        // remove 换行符
        line = line.replaceAll("\r", " ");
        line = line.replaceAll("\n", " ");
        line = line.replaceAll(" ", "");

        return line.length() > 0;
    }

    /**
     * Mirror of hasTextBefore: more than 20 units after endPos means yes; otherwise the next
     * chunk, or the rest of fullText, must hold a non-blank char.
     */
    private boolean hasTextAfter() {

        if (useMapping) {
            if (fileLength - endPos > 20) {
                // 粗略判断
                return true;
            }

        } else {
            if (textLength - endPos > 20) {
                return true;
            }
        }

        String line = "";
        byte[] bytes = null;

        if (useMapping) {
            bytes = ReaderUtils.readNextLineBytes(charset, fileLength, mappedFile, endPos, false);
            try {
                line = new String(bytes, charset);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            line = fullText.substring(endPos, textLength);
        }

        // remove 换行符
        line = line.replaceAll("\r", " ");
        line = line.replaceAll("\n", " ");
        line = line.replaceAll(" ", "");

        return line.length() > 0;
    }

    /**
     * Any chapter after the first has a previous page; in chapter 0, startPos must be past 0 with
     * non-blank text before it.
     */
    public boolean hasPrevPage() {

        if (chapterIndex > 0) {
            return true;
        } else {
            if (chapterIndex == 0 && startPos > 0) {
                return hasTextBefore();
            }
        }

        return false;
    }

    /**
     * Needs chapters loaded. A later chapter means yes; in the last chapter, non-blank text must
     * remain after endPos.
     */
    public boolean hasNextPage() {

        if (useMapping) {
            if (chapterIndex + 1 < chapters.size()) {
                return true;
            } else {
                if (endPos < fileLength) {
                    return hasTextAfter();
                }
            }
        } else {
            if (chapterIndex + 1 < chapters.size()) {
                return true;
            } else {
                if (endPos < textLength) {
                    return hasTextAfter();
                }
            }
        }

        return false;
    }

    /**
     * Reapplies only the colours; metrics stay, and the current pageText is drawn without a
     * rebuild.
     */
    public void redrawWithTheme(Canvas c) {
        applyTheme();
        drawPage(c);
    }

    /**
     * Same steps as redrawWithTheme: new colours, no layout change.
     */
    public void redrawWithStyle(Canvas c) {
        applyTheme();
        drawPage(c);
    }

    /**
     * Runs layoutPage and builds the current page again with the new metrics. A page inside a
     * chapter is laid out again from its own startPos. A page at offset 0 or at its chapter's
     * start goes through the normal forward builder from that same position.
     */
    public void reloadChapter(Canvas c) {
        this.endPos = this.startPos;
        layoutPage();
        Chapter curChapter = chapters.get(chapterIndex);

        if (startPos != 0 && curChapter.getPosition() != endPos) {
            pageLines.clear();

            if (useMapping)
                pageLines.addAll(buildNextPageFromCursor());
            else
                pageLines.addAll(buildNextPageTextFromCursor());

        } else {
            pageLines.clear();

            if (useMapping)
                pageLines.addAll(buildNextPage());
            else
                pageLines.addAll(buildNextPageText());
        }

        // Loading pageText first means drawPage finds it non-empty and draws this page without
        // building again.
        loadPageText();
        drawPage(c);
    }

    /**
     * -1 means the next chapter and -2 the previous one; any other value is an absolute index. Out
     * of range, or with no chapters, returns NO_CHAPTER and changes nothing. Example: in chapter
     * 3, -2 goes to chapter 2, whose position becomes endPos for the forward build.
     */
    public PageLoadResult gotoChapter(int chapterIndex) {

        if (chapterIndex == -1) {
            chapterIndex = this.chapterIndex + 1;
        } else if (chapterIndex == -2) {
            chapterIndex = this.chapterIndex - 1;
        }

        if (chapterIndex < 0 || chapters == null || chapterIndex >= chapters.size()) {
            return PageLoadResult.NO_CHAPTER;
        }

        this.chapterIndex = chapterIndex;

        endPos = chapters.get(this.chapterIndex).getPosition();
        pageLines.clear();

        if (useMapping)
            pageLines.addAll(buildNextPage());
        else
            pageLines.addAll(buildNextPageText());

        loadPageText();
        saveProgress();
        return PageLoadResult.LOAD_SUCCESS;
    }

    /**
     * progress is a percentage from 0 to 100; -1 and -2 step 5 points from the current place.
     * Example: startPos 200000 of 1000000 is 20%; -1 gives 25 and newPos 250000. The chapter is
     * found by a linear scan of positions.
     */
    public PageLoadResult gotoProgress(float progress) {

        int totalLength;

        if (useMapping)
            totalLength = (int) fileLength;
        else
            totalLength = textLength;

        if (progress == -1) {
            progress = Math.min(100, (startPos * 100f / totalLength) + 5);
        } else if (progress == -2) {
            progress = Math.max(0f, (startPos * 100f / totalLength) - 5);
        }

        int newPos = (int) (totalLength * progress / 100);
        // The chapter that holds the new position becomes the current one.
        chapterIndex = 0;
        while (chapterIndex < chapters.size() - 1 && chapters.get(chapterIndex + 1).getPosition() <= newPos) {
            chapterIndex++;
        }
        // Building forward from the very end would give an empty page, so the page that ends there
        // is built instead.
        if (newPos == totalLength) {
            // skip to eof
            startPos = newPos;
            pageLines.clear();

            if (useMapping)
                pageLines.addAll(buildPrevPage());
            else
                pageLines.addAll(buildPrevPageText());

        } else {
            endPos = newPos;
            pageLines.clear();

            if (useMapping)
                pageLines.addAll(buildNextPage());
            else
                pageLines.addAll(buildNextPageText());
        }

        loadPageText();
        saveProgress();
        return PageLoadResult.LOAD_SUCCESS;
    }

    /**
     * Returns NO_NEXT_PAGE and changes nothing when there is no next page. selectionPos moves by
     * the old page's char length so that the highlight keeps its coordinates. Example: after a
     * 900-char page, 0 becomes 900.
     */
    public PageLoadResult nextPage() {

        if (!hasNextPage()) {
            return PageLoadResult.NO_NEXT_PAGE;
        }

        if (selectionPos != -1) {
            selectionPos += pageText.length();
        }

        pageLines.clear();

        if (useMapping)
            pageLines.addAll(buildNextPage());
        else
            pageLines.addAll(buildNextPageText());

        loadPageText();
        saveProgress();
        return PageLoadResult.LOAD_SUCCESS;
    }

    /**
     * Returns NO_PRE_PAGE and changes nothing at the start; selectionPos is not adjusted going
     * backward.
     */
    public PageLoadResult prevPage() {
        if (!hasPrevPage())
            return PageLoadResult.NO_PRE_PAGE;

        pageLines.clear();
        if (useMapping)
            pageLines.addAll(buildPrevPage());
        else
            pageLines.addAll(buildPrevPageText());

        loadPageText();
        saveProgress();
        return PageLoadResult.LOAD_SUCCESS;
    }

    /**
     * Records the new highlight end. Returns 0 once it reaches the end of the current page
     * (selectionPos plus page length), otherwise -1. Example: selectionPos 0, page 900 chars,
     * spokenPos 900 returns 0.
     */
    public int locateSelection(int spokenPos) {

        selectionEnd = spokenPos;

        if (this.selectionEnd >= selectionPos + pageText.length()) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * With startFromHead, the highlight origin and the read cursor both reset to the top of the
     * current page.
     */
    public String readNextText(boolean startFromHead) {

        if (startFromHead) {
            selectionPos = 0;
            readCursor = startPos;
        }

        return useMapping ? readNextMappedChunk() : readNextLineText();
    }

    public void clearSelection() {
        selectionPos = -1;
    }

    /**
     * Stores the chapter and startPos in the row; each successful navigation calls it.
     */
    private void saveProgress() {
        currentBook.setCurrentChapter(chapterIndex);
        currentBook.setCurrentPosition(startPos);
        bookDao.update(currentBook);
    }

    private int smaller(int a, int b) {
        return a <= b ? a : b;
    }

    /**
     * Runnable that sets process status 1, applies or detects the charset, and has ReaderUtils
     * split chapters from resumePos. It then reloads the chapter list, finds the chapter holding
     * the saved position, and sets status 2 before posting ReadyEvent and BookStatusEvent. run()
     * writes the outer charset, fullText, textLength and chapters fields.
     */
    public class BookLoadTask implements Runnable {

        private int resumePos;
        private String charsetOverride;
        private String bookPath;
        /**
         * Set true on both the early error return and normal completion.
         */
        private boolean finished;

        public BookLoadTask(int resumePos, String charset) {
            this.resumePos = resumePos;
            this.charsetOverride = charset;
            // The path is captured at construction; run() checks currentBook again.
            this.bookPath = currentBook.getBookPath();
            this.finished = false;
        }

        public boolean isFinished() {
            return finished;
        }

        public String getBookPath() {
            return bookPath;
        }

        @Override
        public void run() {
            if (currentBook == null || TextUtils.isEmpty(currentBook.getBookPath())) {
                Log.e("Reader.PageFactory", "Error filePath");
                finished = true;
                return;
            }

            // Status 1 is stored before splitting, so a run that stops midway leaves status 1 for
            // loadBook to resume.
            currentBook.setProcessStatus(1);
            // A null override means detection; loadBook's status-2 path passes the stored charset
            // instead.
            if (charsetOverride == null) {
                charsetOverride = FileUtils.getFileEncoding(currentBook.getBookPath());
            }

            currentBook.setCharSet(charsetOverride);
            charset = currentBook.getCharSet();

            bookDao.update(currentBook);
            if (useMapping)
                ReaderUtils.processChapters(charset, fileLength, mappedFile, chapterDao, currentBook, resumePos);
            else {
                fullText = ReaderUtils.readBookText(currentBook);
                textLength = fullText.length();
                ReaderUtils.processChaptersText(textLength, fullText, chapterDao, currentBook, resumePos);
            }
            chapters = chapterDao.queryBuilder().where(ChapterDao.Properties.BookId.eq(currentBook.getId())).list();

            if (chapters != null) {
                if (chapters.size() > 1) {
                    // Local index that hides the outer field; the outer chapterIndex is not
                    // changed here. Example: positions 0, 4000, 9000 with saved 5000 select 1; a
                    // saved 9500 fails the range test and takes the last-chapter branch.
                    int chapterIndex = -1;

                    for (int i = 0; i < chapters.size() - 1; i++) {

                        int start = currentBook.getCurrentPosition();

                        if (start >= chapters.get(i).getPosition() && start < chapters.get(i + 1).getPosition()) {
                            chapterIndex = i;
                            break;
                        }
                    }

                    // 最后一章
                    if (chapterIndex == -1
                            && currentBook.getCurrentPosition() >= chapters.get(chapters.size() - 1).getPosition()) {
                        chapterIndex = chapters.size() - 1;
                    }

                    // If the saved position is before every chapter start, -1 is stored.
                    currentBook.setCurrentChapter(chapterIndex);
                    bookDao.update(currentBook);
                } else {
                    // With one chapter or none, 0 is kept on the row and persisted by the update
                    // below.
                    currentBook.setCurrentChapter(0);
                }
            }

            currentBook.setProcessStatus(2);
            bookDao.update(currentBook);

            // Both events are posted only after status 2 is stored.
            EventBus.getDefault().post(new ReadyEvent());
            EventBus.getDefault().post(new BookStatusEvent(2, 100, currentBook.getId().longValue()));
            finished = true;
        }
    }
}
