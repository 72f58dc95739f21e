/*
 * Shows the saved books from the database as a grid, opens a chosen book in ActivityReading, and
 * offers a popup menu to add books through ActivityFileList or remove the selected one. The books
 * list is loaded in reverse order and shared with BookAdapter, which shows a single add slot when
 * the library is empty. Deletions go to the database and post a ReadyEvent, received here on the
 * main thread to reload the list and refresh the grid. When the installed version is 2.0 and the
 * stored flag is unset, a migration rewrites stored reading positions and clears all chapters.
 */
package com.sellevia.reader.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellevia.reader.R;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.BookDao;
import com.sellevia.reader.dao.Chapter;
import com.sellevia.reader.dao.ChapterDao;
import com.sellevia.reader.dao.DaoSession;
import com.sellevia.widget.FeatureBarHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.FileUtils;
import unnamed.PreferenceStore;
import unnamed.ReadyEvent;
import unnamed.ReaderUtils;
import unnamed.ViewHolder;

public class ActivityQReader extends ActivityBase {

    private static final String TAG = "Reader.ActivityQReader";

    /**
     * menuState records whether the popup is open so updateFeatureBar can show or clear the
     * options hint.
     */
    private static final int MENU_CLOSED = 0;
    private static final int MENU_OPENED = 1;

    private FeatureBarHelper featureBar;

    private GridView bookGrid;
    private BookAdapter bookAdapter;

    private int menuState;
    private View maskView;

    private BookDao bookDao;
    /**
     * Shared by reference with BookAdapter, so reloadBooks refills it in place instead of
     * replacing it.
     */
    private ArrayList<Book> books = new ArrayList<>();

    // For DB upgrading
    private static final String DB_UPDATED = "reader_db_updated_2.0";
    private static final String DATABASE_VERSION = "2.0";
    private static final int DATABASE_VERSION_INT = 2;
    /**
     * Created with the activity on the main thread, so the posted migration runs on that thread
     * after onCreate returns.
     */
    private Handler handler = new Handler();
    public Runnable dbUpdateTask = new Runnable() {
        @Override
        public void run() {
            boolean dbUpdated = false;
            // An empty library has nothing to migrate, so it is marked done straight away.
            if (books.size() > 0) {
                dbUpdated = migrateBooks();
            } else {
                dbUpdated = true;
            }
            if (dbUpdated) {
                PreferenceStore.getInstance().putBoolean(DB_UPDATED, true);
            }
        }
    };

    private void checkVersionUpdate() {
        PackageInfo packageInfo = null;

        try {
            packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String versionName = packageInfo.versionName;
        int versionCode = packageInfo.versionCode;

        boolean dbUpdated = PreferenceStore.getInstance().getBoolean(DB_UPDATED, false);

        // The task is posted only when the version name is "2.0", the version code is 2, and the
        // flag is still unset.
        if (DATABASE_VERSION.equals(versionName)) {
            if (versionCode == DATABASE_VERSION_INT && !dbUpdated) {
                handler.post(dbUpdateTask);
            }
        }
    }

    private boolean migrateBooks() {
        // Update all small books
        for (int i = 0; i < books.size(); i++) {
            Book book = books.get(i);
            // Only books whose file FileUtils does not report as larger than one MB are changed;
            // each gets the length of the text returned by ReaderUtils.readBookTextFromPosition as
            // its new position.
            if (!FileUtils.isLargerThanOneMb(new File(book.getBookPath()).length())) {
                String content = ReaderUtils.readBookTextFromPosition(book);
                int newPosition = content.length();
                Log.d(TAG, "file = " + book.getBookPath() + ", new current position = " + newPosition);
                book.setCurrentPosition(newPosition);
                bookDao.update(book);
            }
        }

        // All chapters of every book are then deleted, not only those of the updated books.
        DaoSession daoSession = getDaoSession();
        daoSession.getChapterDao().deleteAll();

        // Always reports success, so the flag is stored after one run.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Books load before the views so the adapter starts with data, and before
        // checkVersionUpdate because the migration reads books and uses the bookDao set here.
        reloadBooks();
        initViews();
        menuState = MENU_CLOSED;

        checkVersionUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The isRegistered check keeps a restart, which calls onStart again, from registering
        // twice, since unregistering happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        if (handler != null) {
            // Drops a pending migration task if the activity is destroyed before it runs.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                toggleMenu();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_qreader);
        featureBar = (FeatureBarHelper) findViewById(R.id.featurebar);
        featureBar.setActivity(this);
        maskView = findViewById(R.id.mask);

        bookGrid = (GridView) findViewById(R.id.book_grid);
        bookAdapter = new BookAdapter(books);
        bookGrid.setAdapter(bookAdapter);
        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (bookAdapter != null) {
                    Book book = (Book) bookAdapter.getItem(position);
                    // A null item is the add slot shown for an empty library; openBook sends it to
                    // the file list.
                    if (book == null) {
                        openBook(book);
                    } else {
                        if (!FileUtils.fileExists(book.getBookPath())) {
                            Toast.makeText(ActivityQReader.this, R.string.file_not_exists, Toast.LENGTH_SHORT).show();
                            // The record is dropped when its file is gone; the grid refreshes once
                            // the ReadyEvent posted by deleteBook arrives.
                            deleteBook(position);
                        } else {
                            openBook(book);
                        }
                    }
                }
            }
        });
    }

    private void updateFeatureBar() {
        switch (menuState) {
            case MENU_CLOSED:
                featureBar.setLeftText(R.string.default_feature_bar_options);
                featureBar.setLeftIcon(R.drawable.featurebar_option);
                break;

            case MENU_OPENED:
                featureBar.clearLeft();
                break;

            default:
                break;
        }
    }

    /**
     * onDismiss sets the state back to closed and restores the feature bar.
     */
    private void toggleMenu() {
        showPopupMenu();
        menuState = MENU_OPENED;
        updateFeatureBar();
    }

    private void reloadBooks() {
        if (bookDao == null) {
            bookDao = getDaoSession().getBookDao();
        }

        List<Book> tempBooks = bookDao.loadAll();
        if (books != null) {
            books.clear();
        } else {
            books = new ArrayList<Book>();
        }

        // Copies in reverse of loadAll's order, so the last row returned appears first.
        for (int i = tempBooks.size() - 1; i >= 0; i--) {
            books.add(tempBooks.get(i));
        }
    }

    private void openFileList() {
        Intent i = new Intent(ActivityQReader.this, ActivityFileList.class);
        startActivity(i);
    }

    private void openBook(Book book) {
        if (book == null) {
            //  Start a new activity to list the files
            openFileList();
            return;
        }

        Intent i = new Intent(ActivityQReader.this, ActivityReading.class);
        // Launch type 1 passes both the id and the path; the file list uses type 2 with a path
        // only.
        i.putExtra("launch_reading_type", 1);
        i.putExtra("book_id", book.getId());
        i.putExtra("book_path", book.getBookPath());
        startActivity(i);
    }

    private void deleteBook(int pos) {
        if (bookGrid == null || bookAdapter == null) return;

        if (pos == -1) {
            // -1 comes from the menu's remove item and means the grid's selected position; with
            // nothing selected that is also -1, which the range check below rejects.
            pos = bookGrid.getSelectedItemPosition();
        }

        if (pos >= 0 && pos < bookAdapter.getCount()) {
            // The book's chapters are removed in one transaction before the book itself.
            if (books != null && books.size() > 0) {
                Book book = books.get(pos);
                DaoSession daoSession = ApplicationQReader.getInstance().getDaoSession();
                List<Chapter> chapters = daoSession.getChapterDao()
                        .queryBuilder().where(ChapterDao.Properties.BookId.eq(book.getId()))
                        .list();

                daoSession.getChapterDao().deleteInTx(chapters);
                daoSession.getBookDao().delete(book);

                // The in-memory list is not changed here; onEvent reloads it from the database
                // when this event arrives.
                EventBus.getDefault().post(new ReadyEvent());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ReadyEvent event) {
        reloadBooks();
        bookAdapter.notifyDataSetChanged();
    }

    @Override
    protected View getMenuAnchor() {
        if (featureBar != null) {
            return featureBar.getAnchor();
        } else {
            return null;
        }

    }

    @Override
    protected ArrayList<String> getMenuItems() {
        ArrayList<String> items = new ArrayList<String>();
        // Indices matter: onItemSelected maps 0 to adding and 1 to removing, and the remove item
        // exists only when there are books.
        items.add(0, ApplicationQReader.instance.getString(R.string.menu_add));
        if (bookAdapter != null && bookAdapter.hasBooks()) {
            items.add(1, ApplicationQReader.instance.getString(R.string.menu_remove));
        }
        return items;
    }

    @Override
    public View getMenuHeaderView() {
        return maskView;
    }

    @Override
    public void onItemSelected(int position) {
        popupMenu.dismiss();
        switch (position) {
            case 0:
                openFileList();
                break;
            case 1:
                deleteBook(-1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDismiss() {
        menuState = MENU_CLOSED;
        updateFeatureBar();
    }

    public class BookAdapter extends BaseAdapter {
        private List<Book> books;

        public BookAdapter(List<Book> books) {
            this.books = books;
        }

        @Override
        public int getCount() {
            // A null or empty list still reports one item, the add slot, which getItem returns as
            // null.
            return books == null ? 1 : books.size() == 0 ? 1 : books.size();
        }

        public boolean hasBooks() {
            return books != null && books.size() > 0;
        }

        @Override
        public Object getItem(int position) {
            return books == null ? null : books.size() == 0 ? null : books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = ViewHolder.obtain(ApplicationQReader.instance, R.layout.book_item, convertView, parent);
            ImageView image = (ImageView) holder.findView(R.id.novel_image);
            // With no books only position 0 exists; title and tag are hidden because a recycled
            // row may still show them from a book.
            if (books == null || books.size() == 0) {
                if (position == 0) {
                    image.setImageResource(R.drawable.add_book);

                    holder.findView(R.id.novel_tag).setVisibility(View.INVISIBLE);
                    holder.findView(R.id.novel_title).setVisibility(View.INVISIBLE);
                }
            } else {
                if (position >= 0 && position < books.size()) {
                    Book book = books.get(position);
                    String bookName = book.getBookName();
                    String tag = "";
                    // Splits on dots: "novel.txt" shows title "novel" with tag "TXT", "a.b.txt"
                    // shows "a" with "TXT"; a name of just "." splits to nothing and keeps its
                    // name with an empty tag.
                    if (bookName.contains(".")) {
                        String[] result = bookName.split("\\.");
                        if (result.length == 0) {
                            tag = "";
                        } else {
                            bookName = result[0];
                            if (result.length - 1 >= 0) {
                                tag = result[result.length - 1];
                            }
                        }

                    }
                    ((TextView) holder.findView(R.id.novel_title)).setText(bookName);
                    ((TextView) holder.findView(R.id.novel_tag)).setText(tag.toUpperCase());
                    holder.findView(R.id.novel_title).setVisibility(View.VISIBLE);
                    holder.findView(R.id.novel_tag).setVisibility(View.VISIBLE);

                    // Books without an image path use the default cover; the others load the image
                    // from that file.
                    if (TextUtils.isEmpty(book.getBookImagePath())) {
                        image.setImageResource(R.drawable.book_default_cover);
                    } else {
                        image.setImageURI(Uri.fromFile(new File(book.getBookImagePath())));
                    }
                }
            }

            return holder.getRootView();
        }

    }
}
