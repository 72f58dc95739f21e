/*
 * Draws the reading screen's overlay of controls and turns taps and button presses into page
 * turns, panel changes and settings writes. Touches on the view are split into page-turn zones and
 * a central zone that cycles the panels. One integer state records which panel is open, so taps,
 * back presses and the chapter list agree on what to hide next. Font size, night mode, background
 * and brightness are written through the ReaderSettings singleton, and the renderer learns of
 * changes from events posted on the default EventBus. The host wires in the PageWidget and
 * listeners and calls loadChapters, which decides whether the chapter row works by chapter index
 * or by position within one large file.
 */
package com.sellevia.reader.readview;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellevia.reader.R;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.Chapter;
import com.sellevia.reader.ui.GridViewS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import unnamed.BackgroundChangedEvent;
import unnamed.FontSizeChangedEvent;
import unnamed.IndexHolder;
import unnamed.NightModeChangedEvent;
import unnamed.RatioHolder;
import unnamed.ReadProgressListener;
import unnamed.ReaderSettings;
import unnamed.ReaderVisibilityListener;
import unnamed.SelectionListener;
import unnamed.SlideAnimation;
import unnamed.SlideValueAnimation;
import unnamed.ViewHolder;

/**
 * Frame layout that inflates the controller layout into itself and acts as its own touch, click,
 * seek bar and background-selection listener, so every control reports back to the handlers in
 * this class.
 */
public class ReadController extends FrameLayout
        implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, SelectionListener {

    private LinearLayout bottomLayout;
    private LinearLayout styleLayout;
    private TextView bookModeView;
    private SeekBar readProgressBar;
    private SeekBar brightnessBar;
    private TextView fontSizeSmallerView;
    private TextView fontSizeLargerView;
    private TextView prevChapterView;
    private TextView nextChapterView;
    private TextView selectChapterView;
    private View contentsView;
    private View fontsView;
    private View chapterActionView;
    private Context context;
    private int fontSize;
    private ListView chapterListView;
    private LinearLayout chapterListLayout;
    /**
     * Which overlay is open: 0 none, 1 the bottom bar, -1 the style panel, 2 the chapter list;
     * isShowing treats any value other than 0 as visible.
     */
    private int controllerState;
    private SlideAnimation bottomShower;
    private SlideValueAnimation bottomHider;
    private SlideAnimation styleShower;
    private SlideValueAnimation styleHider;
    private SlideAnimation chapterListShower;
    private SlideValueAnimation chapterListHider;
    private BackgroundAdapter backgroundAdapter;
    private ChapterAdapter chapterAdapter;
    private List<String> backgroundColors;
    private Book book;
    /**
     * Set by loadChapters only when the book has at most one chapter; true when the file is over
     * 10240 bytes, which switches the chapter row to step and percent actions.
     */
    private boolean largeBook = false;
    /**
     * System brightness minus 25 as read by captureSystemBrightness, so it shares the seek bar's 0
     * to 230 scale; stays 0 until the first capture.
     */
    private int savedBrightness = 0;
    private ReaderVisibilityListener controllerStatusListener;
    private ReadProgressListener chapterProgressListener;
    /**
     * Runs the delayed close after the percent dialog; its queue is cleared when the view is
     * detached.
     */
    private Handler handler = new Handler();
    private ReaderSettings settingsManager;
    private PageWidget pageWidget;
    private GridViewS backgroundGrid;

    public ReadController(Context context) {
        this(context, null);
    }

    public ReadController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflation has to come before bindViews, because every findViewById there looks up a child of
     * the inflated layout.
     */
    public ReadController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        settingsManager = ReaderSettings.getInstance();
        fontSize = ReaderSettings.getInstance().getFontSize();
        inflateLayout();
        bindViews();
        this.setOnTouchListener(this);
        controllerState = 0;
    }

    public void setReadPageWidget(PageWidget pageWidget) {
        this.pageWidget = pageWidget;
    }

    public void setOnReadChapterProgressListener(ReadProgressListener listener) {
        chapterProgressListener = listener;
    }

    /**
     * Sets D-pad focus order. In two-row mode the prev, next and select buttons sit between the
     * font row and the background grid, so focus passes through them; otherwise the chapter row is
     * gone and the font and mode buttons lead straight down into the grid.
     */
    private void setNextFocusId(boolean isTwoMode) {
        if (isTwoMode) {
            fontSizeSmallerView.setNextFocusDownId(R.id.prev_chapter);
            fontSizeLargerView.setNextFocusDownId(R.id.next_chapter);
            bookModeView.setNextFocusDownId(R.id.select_chapter);
            bookModeView.setNextFocusRightId(R.id.prev_chapter);
            prevChapterView.setNextFocusUpId(R.id.font_size_smaller);
            prevChapterView.setNextFocusDownId(R.id.reading_background_color_choice);
            prevChapterView.setNextFocusLeftId(R.id.book_mode);
            nextChapterView.setNextFocusUpId(R.id.font_size_larger);
            nextChapterView.setNextFocusDownId(R.id.reading_background_color_choice);
            selectChapterView.setNextFocusUpId(R.id.book_mode);
            selectChapterView.setNextFocusDownId(R.id.reading_background_color_choice);
            selectChapterView.setNextFocusRightId(R.id.reading_background_color_choice);
            backgroundGrid.setNextFocusLeftId(R.id.select_chapter);
            backgroundGrid.setNextFocusUpId(R.id.next_chapter);
        } else {
            fontSizeSmallerView.setNextFocusDownId(R.id.reading_background_color_choice);
            fontSizeLargerView.setNextFocusDownId(R.id.reading_background_color_choice);
            bookModeView.setNextFocusDownId(R.id.reading_background_color_choice);
            bookModeView.setNextFocusRightId(R.id.reading_background_color_choice);
            backgroundGrid.setNextFocusLeftId(R.id.book_mode);
            backgroundGrid.setNextFocusUpId(R.id.font_size_larger);
        }
    }

    /**
     * Chapter lists with more than one entry fill the list and enable chapter stepping. For null,
     * empty or one-entry lists the file size decides: a file over 10240 bytes keeps the row
     * visible but relabels it to move by 5 and to set a percent position, while a smaller file
     * hides the row. For example a 50000-byte single-chapter text gets the step and percent
     * actions, and a 4000-byte one gets none.
     */
    public void loadChapters(List<Chapter> chapters, Book book) {
        this.book = book;
        if (chapters == null || chapters.size() <= 1) {
            File bookFile = new File(this.book.getBookPath());
            // File.length returns 0 for a file that does not exist, so such a book counts as
            // small.
            largeBook = bookFile.length() > 10240L;
            // The chapter buttons and list no longer offer an earlier book's chapters.
            chapterAdapter.setChapters(chapters);
            chapterAdapter.notifyDataSetChanged();
            if (largeBook) {
                chapterActionView.setVisibility(VISIBLE);
                prevChapterView.setText(R.string.prev_5);
                nextChapterView.setText(R.string.next_5);
                selectChapterView.setText(R.string.set_position);
                setNextFocusId(true);
            } else {
                chapterActionView.setVisibility(GONE);
                setNextFocusId(false);
            }
        } else {
            chapterActionView.setVisibility(VISIBLE);
            setNextFocusId(true);
            if (chapterAdapter != null) {
                chapterAdapter.setChapters(chapters);
                // Setting the adapter again rebinds the list to the new chapters before the
                // buttons are enabled or disabled against the current chapter.
                chapterListView.setAdapter(chapterAdapter);
                chapterListView.clearFocus();
                updateChapterButtons();
            }
        }
    }

    /**
     * Call this before restoreBrightness, since restore writes back whatever was captured, and
     * with no earlier capture it writes 0 plus 25.
     */
    public void captureBrightness() {
        captureSystemBrightness();
    }

    public void restoreBrightness() {
        restoreSystemBrightness();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Splits the view into zones by fraction of its size. With a 1000 by 2000 view, x below 300
     * turns back and x above 600 turns forward; in the middle column y below 600 turns back and y
     * above 1400 turns forward; only a tap in the centre box toggles the overlays. A page-turn tap
     * also closes the bottom bar if it is open, but leaves the style panel and chapter list as
     * they are. Returning false leaves the event unconsumed.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int width = v.getWidth();
        int height = v.getHeight();
        double next = width * 0.6;
        double top = height * 0.3;
        double bottom = height * 0.7;

        if (x < width * 0.3) {
            if (controllerState == 1) {
                hideControllers();
                controllerState = 0;
            }
            pageWidget.prevPage();
            return false;
        } else if (x > next) {
            if (controllerState == 1) {
                hideControllers();
                controllerState = 0;
            }
            pageWidget.nextPage();
            return false;
        } else if (y < top) {
            if (controllerState == 1) {
                hideControllers();
                controllerState = 0;
            }
            pageWidget.prevPage();
            return false;
        } else if (y > bottom) {
            if (controllerState == 1) {
                hideControllers();
                controllerState = 0;
            }
            pageWidget.nextPage();
            return false;
        }

        // Centre taps cycle: an open bottom bar closes, nothing open opens the bar, an open style
        // panel closes; with the chapter list open (state 2) the tap changes nothing.
        if (controllerState == 1) {
            hideControllers();
            controllerState = 0;
        } else if (controllerState == 0) {
            showControllers();
            controllerState = 1;
        } else if (controllerState == -1) {
            hideStylePanel();
            controllerState = 0;
        }

        // showControllers has already notified the listener, so after the bar opens it hears true
        // a second time.
        if (controllerState == 1 && controllerStatusListener != null) {
            controllerStatusListener.onVisibilityChanged(true);
        }
        return false;
    }

    /**
     * Seek bar values sit 25 below the system scale; adding 25 and capping at 255 maps progress 0
     * to 25 and progress 230, the bar maximum, to 255.
     */
    private void setBrightnessToSettings(int value) {
        // Without the write-settings grant on API 23 and up the system setting is left alone.
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(context)) {
            return;
        }
        value = Math.min(value + 25, 255);
        ContentResolver resolver = context.getContentResolver();
        android.provider.Settings.System
                .putInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, value);
    }

    /**
     * A stored read brightness of -1 means none has been chosen, so the bar shows the captured
     * system value and no system write happens here. Because the brightness case of
     * onProgressChanged ignores fromUser, a setProgress here that changes the value also runs
     * setBrightness.
     */
    private void applySavedBrightness() {
        int readBrightness = ReaderSettings.getInstance().getReadBrightness();
        if (readBrightness != -1) {
            setBrightnessToSettings(readBrightness);
            if (brightnessBar != null) {
                brightnessBar.setProgress(readBrightness);
            }
        } else if (brightnessBar != null) {
            brightnessBar.setProgress(savedBrightness);
        }
    }

    /**
     * Reads the system brightness and shifts it onto the bar's scale, so 180 becomes 155. If the
     * setting cannot be read the earlier saved value stays.
     */
    private void captureSystemBrightness() {
        try {
            savedBrightness = Settings.System
                    .getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) - 25;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        applySavedBrightness();
    }

    /**
     * On API 23 and up with the write-settings grant, the brightness mode is written as automatic,
     * read back, and switched to manual when the read shows automatic; without the grant the
     * system screen for granting it is opened. The value then goes through
     * setBrightnessToSettings, which skips the write while the grant is missing, and is stored as
     * the read brightness either way.
     */
    private void setBrightness(int value) throws Settings.SettingNotFoundException {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean checkSystemWritePermission = Settings.System.canWrite(context);
            if (checkSystemWritePermission) {
                Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                int brightMode =
                        Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                if (brightMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                // Starting an activity from a context that is not an activity needs the new-task
                // flag.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

        setBrightnessToSettings(value);
        ReaderSettings.getInstance().setReadBrightness(value);
    }

    private void restoreSystemBrightness() {
        setBrightnessToSettings(savedBrightness);
    }

    private void inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.read_controller, this);
    }

    /**
     * Looks up every child, builds a show and a hide animation for each of the three sliding
     * panels, fills the background grid from the bg_colors array, labels the mode button from the
     * stored setting, and ends by attaching the click and seek listeners.
     */
    private void bindViews() {
        bottomLayout = (LinearLayout) findViewById(R.id.controller_bottom);
        styleLayout = (LinearLayout) findViewById(R.id.controller_style);
        bottomShower = new SlideAnimation(bottomLayout);
        bottomHider = new SlideValueAnimation(bottomLayout);
        styleShower = new SlideAnimation(styleLayout);
        styleHider = new SlideValueAnimation(styleLayout);
        fontsView = findViewById(R.id.book_fonts);
        contentsView = findViewById(R.id.book_contents);
        bookModeView = (TextView) findViewById(R.id.book_mode);
        readProgressBar = (SeekBar) findViewById(R.id.read_progress);
        brightnessBar = (SeekBar) findViewById(R.id.brightness_bar);
        fontSizeSmallerView = (TextView) findViewById(R.id.font_size_smaller);
        fontSizeLargerView = (TextView) findViewById(R.id.font_size_larger);
        updateFontSizeButtons();

        chapterActionView = findViewById(R.id.chapter_action);
        prevChapterView = (TextView) findViewById(R.id.prev_chapter);
        nextChapterView = (TextView) findViewById(R.id.next_chapter);
        selectChapterView = (TextView) findViewById(R.id.select_chapter);

        backgroundGrid = (GridViewS) findViewById(R.id.reading_background_color_choice);
        backgroundGrid.setListener(this);
        backgroundColors = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.bg_colors)));
        backgroundAdapter = new BackgroundAdapter(backgroundColors);
        backgroundGrid.setAdapter(backgroundAdapter);
        // A tap and a focus move in the grid both apply the background, so D-pad browsing applies
        // each colour as focus lands on it.
        backgroundGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View arg1, int index, long id) {
                setReadingBackground(index);
            }
        });

        backgroundGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
                setReadingBackground(index);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        readProgressBar.setEnabled(false);
        brightnessBar.setEnabled(true);
        // The bar runs 0 to 230 so that adding 25 in setBrightnessToSettings never exceeds 255.
        brightnessBar.setMax(255 - 25);

        // The button shows the mode it switches to, so night mode labels it day with a sun.
        if (settingsManager.isNightMode()) {
            bookModeView.setText(R.string.day);
            bookModeView.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.sun), null, null);
        } else {
            bookModeView.setText(R.string.night);
            bookModeView.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.moon), null, null);
        }
        chapterListLayout = (LinearLayout) findViewById(R.id.chapter_list_layout);
        chapterListView = (ListView) findViewById(R.id.chapter_list);
        chapterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Taps count only while the list is in state 2. The list then closes fully to
                // state 0 and the tapped position, always 0 or more, is posted as the chapter
                // index.
                if (controllerState == 2) {
                    hideChapterList(false);
                    EventBus.getDefault().post(new IndexHolder(index));
                    updateChapterButtons();
                }
            }
        });

        chapterAdapter = new ChapterAdapter();
        chapterListShower = new SlideAnimation(chapterListLayout);
        chapterListHider = new SlideValueAnimation(chapterListLayout);
        bindListeners();
    }

    /**
     * Picking a background leaves night mode, so the mode button is reset to offer night again,
     * and the saved brightness is reapplied before the index is stored and BackgroundChangedEvent
     * is posted.
     */
    private void setReadingBackground(int index) {
        if (backgroundAdapter != null) {
            settingsManager.setNightMode(false);
            bookModeView.setText(R.string.night);
            bookModeView.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(R.drawable.moon), null, null);
            applySavedBrightness();
            ReaderSettings.getInstance().setReadBackgroundIndex(index);
            EventBus.getDefault().post(new BackgroundChangedEvent());
        }
    }

    private void bindListeners() {
        readProgressBar.setOnSeekBarChangeListener(this);
        fontSizeSmallerView.setOnClickListener(this);
        fontSizeLargerView.setOnClickListener(this);
        brightnessBar.setOnSeekBarChangeListener(this);
        fontsView.setOnClickListener(this);
        bookModeView.setOnClickListener(this);
        readProgressBar.setVisibility(View.VISIBLE);
        prevChapterView.setOnClickListener(this);
        nextChapterView.setOnClickListener(this);
        selectChapterView.setOnClickListener(this);
    }

    /**
     * Reports visible for any state other than 0, so the bar, style panel and list all count as
     * shown.
     */
    private void notifyStatusChanged() {
        if (controllerStatusListener != null) {
            controllerStatusListener.onVisibilityChanged(controllerState != 0);
        }
    }

    /**
     * Only the bottom bar is animated out; an open style panel or list is not hidden here.
     */
    private void hideControllers() {
        bottomHider.start();
        controllerState = 0;
        notifyStatusChanged();
    }

    /**
     * Focus goes to the bar so D-pad keys reach its buttons.
     */
    private void showControllers() {
        bottomShower.start();
        controllerState = 1;
        bottomLayout.requestFocus();
        notifyStatusChanged();
    }

    private void hideStylePanel() {
        styleHider.start();
        controllerState = 0;
        if (controllerStatusListener != null) {
            controllerStatusListener.onVisibilityChanged(false);
        }
    }

    /**
     * Opens only from the closed state; the fonts button calls hideControllers first so the state
     * is 0 when this runs. The chapter buttons are refreshed first so their enabled state matches
     * the current position.
     */
    public void showStylePanel() {
        if (controllerState == 0) {
            updateChapterButtons();
            styleShower.start();
            controllerState = -1;
            styleLayout.requestFocus();
            if (controllerStatusListener != null) {
                controllerStatusListener.onVisibilityChanged(true);
            }
        }
    }

    /**
     * The list slides in as the style panel slides out, so the list takes the panel's place, and
     * it scrolls to the book's current chapter.
     */
    private void showChapterList() {
        if (controllerState != 2) {
            int currentChapter = book.getCurrentChapter();
            chapterListShower.start();
            styleHider.start();
            controllerState = 2;
            chapterListView.requestFocus();
            chapterListView.setSelection(currentChapter);
        }
    }

    /**
     * With showOpts the style panel returns and focus goes back to the select button, as a back
     * press does; without it everything closes, as after a chapter is chosen.
     */
    private void hideChapterList(boolean showOpts) {
        if (controllerState == 2) {
            chapterListHider.start();
            if (showOpts) {
                styleShower.start();
                controllerState = -1;
                chapterListView.clearFocus();
                selectChapterView.requestFocus();
            } else {
                controllerState = 0;
                chapterListView.clearFocus();
                if (controllerStatusListener != null) {
                    controllerStatusListener.onVisibilityChanged(false);
                }
            }
        }
    }

    public boolean isShowing() {
        return controllerState != 0;
    }

    /**
     * Undoes one level per press: style panel to closed, chapter list back to style panel, bottom
     * bar to closed. Returns false when nothing is open so the caller handles back itself.
     */
    public boolean handleBackPress() {
        if (controllerState == -1) {
            hideStylePanel();
            return true;
        } else if (controllerState == 2) {
            hideChapterList(true);
            return true;
        } else if (controllerState == 1) {
            hideControllers();
            return true;
        }
        return false;
    }

    public void setOnControllerStatusChangeListener(ReaderVisibilityListener l) {
        controllerStatusListener = l;
    }

    public void setOnViewClickListener(View.OnClickListener l) {
        contentsView.setOnClickListener(l);
    }

    /**
     * Update font size buttons.
     */
    private void updateFontSizeButtons() {
        // Adjust the font size buttons.
        if (fontSize > 10) {
            fontSizeSmallerView.setEnabled(true);
        } else {
            fontSizeSmallerView.setEnabled(false);
        }

        // These bounds match the checks in onClick, so a disabled button is one whose press would
        // change nothing.
        if (fontSize < 40) {
            fontSizeLargerView.setEnabled(true);
        } else {
            fontSizeLargerView.setEnabled(false);
        }
    }

    /**
     * With a chapter list the buttons are bounded by index: with 12 chapters, chapter 0 disables
     * previous and chapter 11 disables next. Without a list only a large book asks the page widget
     * whether a page exists in each direction; a small book's buttons are left as they are, since
     * their row is hidden.
     */
    private void updateChapterButtons() {
        if (chapterAdapter != null && chapterAdapter.getCount() > 1) {
            if (book != null) {
                int currentChapter = book.getCurrentChapter();
                if (currentChapter == 0) {
                    prevChapterView.setEnabled(false);
                } else {
                    prevChapterView.setEnabled(true);
                }
                if (currentChapter == chapterAdapter.getCount() - 1) {
                    nextChapterView.setEnabled(false);
                } else {
                    nextChapterView.setEnabled(true);
                }
            }
        } else {
            // Book without a chapter list.
            if (largeBook && pageWidget != null) {
                if (pageWidget.hasPrevPage()) {
                    prevChapterView.setEnabled(true);
                } else {
                    prevChapterView.setEnabled(false);
                }
                if (pageWidget.hasNextPage()) {
                    nextChapterView.setEnabled(true);
                } else {
                    nextChapterView.setEnabled(false);
                }
            }
        }
    }

    /**
     * Reads a percentage from the dialog, clamps it to 0 to 100 and posts it as a RatioHolder, so
     * 150 becomes 100 and -3 becomes 0. Text that Float.parseFloat cannot read throws inside the
     * try and nothing is posted. After 100 ms handleBackPress closes whichever panel is open at
     * that moment.
     */
    private void showPercentDialog() {
        View percentLayout = LayoutInflater.from(context).inflate(R.layout.percent_set, null);
        final EditText percent = (EditText) percentLayout.findViewById(R.id.percent);
        new AlertDialog.Builder(context).setTitle(R.string.set_position).setView(percentLayout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try {
                            float ratio = Float.parseFloat(percent.getText().toString());
                            ratio = Math.max(0, Math.min(100, ratio));
                            EventBus.getDefault().post(new RatioHolder(ratio));
                            handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    handleBackPress();
                                }
                            }, 100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();

    }

    /**
     * The fonts button swaps the bottom bar for the style panel; hideControllers runs first
     * because showStylePanel only opens from state 0.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_fonts:
                hideControllers();
                showStylePanel();
                break;
            case R.id.book_mode:
                // The new mode is stored before the label changes, so ReaderSettings already holds
                // it when NightModeChangedEvent is posted.
                boolean isNightMode = !settingsManager.isNightMode();
                settingsManager.setNightMode(isNightMode);
                if (isNightMode) {
                    bookModeView.setText(R.string.day);
                    bookModeView.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.sun), null, null);
                } else {
                    bookModeView.setText(R.string.night);
                    bookModeView.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.moon), null, null);
                }
                applySavedBrightness();
                EventBus.getDefault().post(new NightModeChangedEvent());
                break;
            case R.id.font_size_smaller:
                // Sizes move in steps of 5 within the bounds: from 20, two presses of smaller
                // reach 10 and four presses of larger reach 40, where the matching button is
                // disabled. A stored size of 12 would step to 7, below 10.
                if (fontSize > 10) {
                    fontSize -= 5;
                    ReaderSettings.getInstance().setFontSize(fontSize);
                    EventBus.getDefault().post(new FontSizeChangedEvent());
                    updateFontSizeButtons();
                }
                break;
            case R.id.font_size_larger:
                if (fontSize < 40) {
                    fontSize += 5;
                    ReaderSettings.getInstance().setFontSize(fontSize);
                    EventBus.getDefault().post(new FontSizeChangedEvent());
                    updateFontSizeButtons();
                }
                break;
            // With a chapter list, -1 is posted for next and -2 for previous; these cannot clash
            // with the positions of 0 and up that the chapter list posts. For a large
            // single-chapter book the same -1 and -2 go out as RatioHolder values, outside the 0
            // to 100 range the percent dialog posts.
            case R.id.next_chapter:
                if (chapterAdapter != null && chapterAdapter.getCount() > 1) {
                    EventBus.getDefault().post(new IndexHolder(-1));
                    updateChapterButtons();
                } else if (largeBook) {
                    EventBus.getDefault().post(new RatioHolder(-1.0F));
                    updateChapterButtons();
                }
                break;
            case R.id.prev_chapter:
                if (chapterAdapter != null && chapterAdapter.getCount() > 1) {
                    EventBus.getDefault().post(new IndexHolder(-2));
                    updateChapterButtons();
                } else if (largeBook) {
                    EventBus.getDefault().post(new RatioHolder(-2.0F));
                    updateChapterButtons();
                }
                break;
            // Chapter books open the chapter list, a large book without chapters asks for a
            // percent instead, and a small one does nothing.
            case R.id.select_chapter:
                if (chapterAdapter != null && chapterAdapter.getCount() > 1) {
                    showChapterList();
                } else if (largeBook) {
                    showPercentDialog();
                }
                break;
        }
    }

    /**
     * The brightness case runs for every change, including setProgress calls made in code, and
     * each one writes the system setting and the stored read brightness. Reading progress is
     * forwarded only when the user moves the bar.
     */
    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.brightness_bar:
                try {
                    setBrightness(progress);
                } catch (Settings.SettingNotFoundException e) {
                    Log.e("Reader.ReadController", "Exception: ", e);
                }
                break;
            case R.id.read_progress:
                if (chapterProgressListener != null && fromUser) {
                    chapterProgressListener.onReadProgressChanged(seekBar, progress, fromUser);
                }
                break;
        }
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Called from the background grid's own listener, set in bindViews; it applies the background
     * the same way a tap does.
     */
    @Override public void onSelected(int index) {
        setReadingBackground(index);
    }

    /**
     * Supplies one round swatch per colour string from bg_colors.
     */
    public class BackgroundAdapter extends BaseAdapter {
        private List<String> colors;

        public BackgroundAdapter(List<String> colors) {
            this.colors = colors;
        }

        @Override public int getCount() {
            return colors == null ? 0 : colors.size();
        }

        @Override public Object getItem(int position) {
            return colors == null ? null : colors.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder
                    .obtain(ApplicationQReader.instance, R.layout.read_bg_circle_item, convertView, parent);

            // Position 0 uses a selector drawable, so its string is never parsed as a colour.
            // Other positions get their own copy of the dot drawable: mutate keeps setColor from
            // tinting other views that share its state, and Color.parseColor throws
            // IllegalArgumentException on a string it cannot read.
            if (position == 0) {
                holder.findView(R.id.read_background_color)
                        .setBackgroundResource(R.drawable.default_reading_bg_selector);
            } else {
                GradientDrawable gradientDrawable =
                        (GradientDrawable) ApplicationQReader.instance.getResources().getDrawable(R.drawable.dot).mutate();
                gradientDrawable.setColor(Color.parseColor(colors.get(position)));
                holder.findView(R.id.read_background_color).setBackground(gradientDrawable);
            }

            return holder.getRootView();
        }
    }

    /**
     * Backs the chapter list; its count also decides, in onClick and updateChapterButtons, between
     * chapter and large-book behaviour.
     */
    public class ChapterAdapter extends BaseAdapter {
        private List<Chapter> chapters;

        public void setChapters(List<Chapter> chapters) {
            this.chapters = chapters;
        }

        @Override public int getCount() {
            return chapters == null ? 0 : chapters.size();
        }

        @Override public Object getItem(int position) {
            return chapters == null ? null : chapters.get(position);
        }

        @Override public long getItemId(int position) {
            return position;
        }

        /**
         * Shows each chapter's title; getCount is 0 for a null list, so no rows are requested
         * without chapters.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder =
                    ViewHolder.obtain(ApplicationQReader.instance, R.layout.chapter_item, convertView, parent);
            ((TextView) holder.findView(R.id.chapter_name)).setText(chapters.get(position).getTitle());
            return holder.getRootView();
        }
    }
}
