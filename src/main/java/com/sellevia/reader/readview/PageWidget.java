/*
 * Custom view that shows a book page. PageFactory renders into an off-screen bitmap the size of
 * the screen, and onDraw only copies that bitmap onto the view. Every change to the page, whether
 * opening a book, paging, speech highlighting or a chapter or progress jump sent through EventBus,
 * asks PageFactory for the new state, redraws the bitmap and calls invalidate. Events arrive on
 * the main thread and only while the view is attached, because registration happens in
 * onAttachedToWindow and is undone on detach.
 */
package com.sellevia.reader.readview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.Chapter;
import com.sellevia.reader.dao.ChapterDao;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import unnamed.BackgroundChangedEvent;
import unnamed.DisplayUtils;
import unnamed.FontSizeChangedEvent;
import unnamed.IndexHolder;
import unnamed.NightModeChangedEvent;
import unnamed.PageFactory;
import unnamed.RatioHolder;

/**
 * Shows the page that PageFactory draws on a screen-sized bitmap.
 */
public class PageWidget extends View {

    private PageFactory pageFactory;
    private Bitmap pageBitmap;
    private Canvas pageCanvas;

    public PageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        pageFactory = new PageFactory(context);
        // The bitmap uses the full display size rather than the view's measured size, and it is
        // created once. ARGB_8888 takes 4 bytes a pixel, so a 1080 x 1920 screen costs about 8.3
        // MB.
        pageBitmap = Bitmap.createBitmap(DisplayUtils.getScreenWidth(context), DisplayUtils.getScreenHeight(context), Bitmap.Config.ARGB_8888);
        pageCanvas = new Canvas(pageBitmap);
    }

    /**
     * reload rebuilds the page from the saved chapter and position.
     */
    public void openBook(long bookId, List<Chapter> chapters, boolean reload) {
        // loadBook always runs, even when the checks below skip drawing.
        pageFactory.loadBook(bookId, chapters);
        // load returns null for an unknown id; the check below then skips the draw.
        Book book = ApplicationQReader.getInstance().getDaoSession().getBookDao().load(bookId);
        // Until the book is processed (status 2) and its chapters are stored, PageFactory has no
        // chapters to draw with.
        if (book != null && book.getProcessStatus() == 2 && ApplicationQReader.getInstance().getDaoSession()
                .getChapterDao().queryBuilder().where(ChapterDao.Properties.BookId.eq(bookId)).count() > 0) {
            if (reload) {
                pageFactory.reloadBook();
            }
            drawPage();
        }
    }

    public void setBookPath(String bookPath) {
        pageFactory.openFile(bookPath);
    }

    public void nextPage() {
        pageFactory.nextPage();
        drawPage();
    }

    public void prevPage() {
        pageFactory.prevPage();
        drawPage();
    }

    public boolean hasNextPage() {
        return pageFactory.hasNextPage();
    }

    public boolean hasPrevPage() {
        return pageFactory.hasPrevPage();
    }

    public String getPageText(boolean startFromHead) {
        return pageFactory.readNextText(startFromHead);
    }

    /**
     * Highlights up to the spoken position, turning the page once speech has passed it.
     */
    public void highlightSpoken(int position) {
        if (pageFactory.locateSelection(position) == 0) {
            pageFactory.nextPage();
        }
        drawPage();
    }

    public void refresh() {
        // Clears any speech highlight before the page is redrawn.
        pageFactory.clearSelection();
        drawPage();
    }

    private void drawPage() {
        // Draws into the shared bitmap only; invalidate then schedules onDraw to copy the bitmap
        // to the screen.
        pageFactory.drawPage(pageCanvas);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null Paint draws the bitmap unscaled at the top-left corner.
        canvas.drawBitmap(pageBitmap, 0, 0, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so events stop reaching the view
        // once it has left the window.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IndexHolder event) {
        pageFactory.gotoChapter(event.getIndex());
        drawPage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RatioHolder event) {
        pageFactory.gotoProgress(event.getRatio());
        drawPage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FontSizeChangedEvent event) {
        // These last three handlers pass pageCanvas to PageFactory, which draws during the call,
        // so only invalidate follows rather than drawPage.
        pageFactory.reloadChapter(pageCanvas);
        invalidate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NightModeChangedEvent event) {
        pageFactory.redrawWithTheme(pageCanvas);
        invalidate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackgroundChangedEvent event) {
        pageFactory.redrawWithStyle(pageCanvas);
        invalidate();
    }
}
