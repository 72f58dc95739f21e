/*
 * Shows a book's chapters in a list, marks the current one, and saves the reader's choice. A book
 * is found by id, or by its path when bookId is -1. onCreateView builds the adapter over the
 * fragment's chapter list, and onResume then reloads the book, so the adapter already exists by
 * then. Choosing a row writes that chapter and its position to the book record, posts a
 * BookStatusEvent on the default EventBus and pops the back stack.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sellevia.reader.R;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.BookDao;
import com.sellevia.reader.dao.Chapter;
import com.sellevia.reader.dao.ChapterDao;
import com.sellevia.widget.FeatureBarHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChapterListFragment extends ReaderFragment {
    private ListView listView;
    private ChapterAdapter adapter;
    private List<Chapter> chapters;
    /**
     * Database id of the book. A value of -1 tells onResume to find the id by bookPath.
     */
    private long bookId;
    /**
     * Index into chapters of the chapter being read, not a database id.
     */
    private int currentChapter;
    private String bookPath;

    public void loadBook(long bookId) {
        this.bookId = bookId;
        if (this.chapters == null)
            this.chapters = new ArrayList<>();
        // Chapters are queried only while the list is empty, so a list already filled by setupView
        // or an earlier call is kept as is.
        if (this.chapters.size() == 0)
            this.chapters.addAll(getDaoSession().getChapterDao()
                    .queryBuilder()
                    .where(ChapterDao.Properties.BookId.eq(bookId))
                    .list());

        // If no book has this id, the mark falls back to the first row, index 0.
        if (getDaoSession().getBookDao().load(bookId) != null)
            this.currentChapter = getDaoSession().getBookDao().load(bookId).getCurrentChapter();
        else
            this.currentChapter = 0;
        // Before onCreateView there is no adapter yet. Once built, its mark and the list
        // selection follow the new value.
        if (adapter != null) {
            adapter.currentChapter = currentChapter;
            adapter.notifyDataSetChanged();
            listView.setSelection(currentChapter);
        }
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_chapter_list, null);
        setupView(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If no book matches the path, bookId stays -1 and loadBook still runs with it.
        if (bookId == -1) {
            List<Book> books = getDaoSession().getBookDao()
                    .queryBuilder()
                    .where(BookDao.Properties.BookPath.eq(bookPath))
                    .list();
            if (books.size() > 0)
                bookId = books.get(0).getId();
        }
        loadBook(bookId);
    }

    /**
     * Runs from onCreateView, before onResume has called loadBook, so at first creation
     * currentChapter still holds the value from any earlier loadBook call, or 0.
     */
    private void setupView(View root) {
        //添加padding覆盖状态栏
        root.findViewById(R.id.fragment_chapter_list).setPadding(0, DisplayUtils.getStatusBarHeight(ApplicationQReader.instance), 0, 0);
        FeatureBarHelper featureBar = (FeatureBarHelper) root.findViewById(R.id.featurebar);
        featureBar.setActivity(getActivity());
        featureBar.clearLeft();
        listView = (ListView) root.findViewById(R.id.chapter_list);
        // The adapter is given this same list object, so rows that loadBook adds later show up
        // after notifyDataSetChanged.
        chapters = getDaoSession().getChapterDao().queryBuilder().where(ChapterDao.Properties.BookId.eq(bookId)).list();
        if (this.chapters == null)
            this.chapters = new ArrayList<>();
        adapter = new ChapterAdapter(this.chapters, currentChapter);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as the chapter index, which matches getItemId
                // returning the position.
                selectChapter(position);
            }
        });

        listView.requestFocus();        //设置焦点
        listView.setSelection(currentChapter);

    }

    /**
     * chapterId is a row index into chapters. The book's current chapter and reading position are
     * both saved from it before the event is posted and the list is closed.
     */
    public void selectChapter(int chapterId) {
        this.currentChapter = chapterId;
        Book book = getDaoSession().getBookDao().load(bookId);
        book.setCurrentChapter(chapterId);
        book.setCurrentPosition(chapters.get(chapterId).getPosition());
        getDaoSession().getBookDao().update(book);
        EventBus.getDefault().post(new BookStatusEvent(2, 100, bookId));
        getFragmentManager().popBackStack();
    }

    /**
     * Keeps its own copy of the current index, which loadBook updates before it refreshes the
     * list.
     */
    public class ChapterAdapter extends BaseAdapter {

        private List<Chapter> chapters;
        private int currentChapter;

        public ChapterAdapter(List<Chapter> chapters, int currentChapter) {
            this.chapters = chapters;
            this.currentChapter = currentChapter;
        }

        @Override
        public int getCount() {
            return chapters == null ? 0 : chapters.size();
        }

        @Override
        public Object getItem(int position) {
            return chapters == null ? 0 : chapters.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row the first time and reuses the holder stored on a recycled row after
            // that.
            ViewHolder holder = ViewHolder.obtain(ApplicationQReader.instance, R.layout.chapter_list_item, convertView, parent);

            final Chapter chapter = chapters.get(position);
            ((TextView) holder.findView(R.id.chapter_title)).setText(chapter.getTitle());
            // INVISIBLE rather than GONE keeps the indicator's space, so every row is laid out the
            // same way.
            if (position == currentChapter)
                holder.findView(R.id.current_indicator).setVisibility(View.VISIBLE);
            else
                holder.findView(R.id.current_indicator).setVisibility(View.INVISIBLE);
            return holder.getRootView();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
