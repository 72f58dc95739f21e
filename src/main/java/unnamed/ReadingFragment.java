/*
 * Shows one book in a PageWidget with a ReadController and a TtsController laid over it. When the
 * view is created, it finds the book by bookId, or by bookPath when bookId is -1. It loads that
 * book's chapters in id order and opens them in the page widget. If there is no record, the status
 * is not 2, or there are no chapters, a loading dialog stays up until a BookStatusEvent arrives:
 * status 1 resolves the id from the path, and status 2 reopens the book and loads the chapters
 * into the controller. The fragment listens on EventBus from view creation until it is destroyed.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.sellevia.reader.R;
import com.sellevia.reader.activity.ActivityReading;
import com.sellevia.reader.activity.ActivitySettings;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.BookDao;
import com.sellevia.reader.dao.Chapter;
import com.sellevia.reader.dao.ChapterDao;
import com.sellevia.reader.readview.PageWidget;
import com.sellevia.reader.readview.ReadController;
import com.sellevia.reader.readview.TtsController;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReadingFragment extends ReaderFragment implements View.OnClickListener,
		ReadProgressListener, ReaderVisibilityListener {

	private PageWidget pageWidget;
	private ReadController readController;
	private TtsController ttsController;

	private Book book;
	private List<Chapter> chapters;
	/**
	 * The value -1 means only bookPath is known; once a record for that path is found, its id is
	 * stored here.
	 */
	private long bookId;
	private String bookPath;
	/**
	 * Created on first use and reused by later calls to showLoadingDialog.
	 */
	private ProgressDialog loadingDialog;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored here because onCreate runs before onCreateView, and initViews reads bookId and
		// bookPath.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Activity activity = getActivity();
		if (activity != null) {
			// Paired with updateRecord in onStop, using the same "READER" key and an empty value.
			ERServiceClient.getInstance(activity).removeRecord("READER", "");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Activity activity = getActivity();
		if (activity != null) {
			ERServiceClient.getInstance(activity).updateRecord("READER", "");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		// Guarded because onResume registers too, and EventBus throws if an object is registered
		// twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		View v = inflater.inflate(R.layout.fragment_reading, container, false);
		initViews(v);
		setFullscreen(true);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from openSettings; only a RESULT_OK return stops TTS, and only when
		// the host is ActivityReading.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof ActivityReading) {
					ActivityReading activityReading = (ActivityReading) activity;
					activityReading.stopTtsSilently();
				}
			}
		}
	}

	private void saveState(Bundle outState) {
		// These keys must match the ones restoreState reads.
		outState.putLong("reading_book_id", bookId);
		outState.putString("reading_book_path", bookPath);
	}

	private void restoreState(Bundle savedInstanceState) {
		bookId = savedInstanceState.getLong("reading_book_id");
		bookPath = savedInstanceState.getString("reading_book_path");
	}

	/**
	 * Must be called before the view is created, because initViews uses this value to choose how
	 * to load the book.
	 */
	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	private void initViews(View v) {
		readController = (ReadController) v.findViewById(R.id.read_controller);
		readController.setOnControllerStatusChangeListener(this);
		readController.setOnViewClickListener(this);

		ttsController = (TtsController) v.findViewById(R.id.tts_controller);
		ttsController.setOnControllerStatusChangeListener(this);

		pageWidget = (PageWidget) v.findViewById(R.id.read_page_widget);

		/* loading book */
		if (-1L != bookId) {
			book = getDaoSession().getBookDao().load(bookId);
			chapters = getDaoSession().getChapterDao().queryBuilder()
					.where(ChapterDao.Properties.BookId.eq(bookId))
					.orderAsc(ChapterDao.Properties.Id).list();
			pageWidget.openBook(bookId, chapters,  false);
		} else {
			List<Book> books = getDaoSession().getBookDao().queryBuilder()
					.where(BookDao.Properties.BookPath.eq(bookPath)).list();
			// When no record exists for the path yet, book and chapters stay null, so the loading
			// dialog below is shown and onEvent finishes opening the book. If several records
			// share the path, the first one is used.
			if (books.size() == 0) {
				pageWidget.setBookPath(bookPath);
			} else {
				book = books.get(0);
				chapters = getDaoSession().getChapterDao().queryBuilder()
						.where(ChapterDao.Properties.BookId.eq(book.getId()))
						.orderAsc(ChapterDao.Properties.Id).list();
				// The id is taken from the record so that later events are matched by id, not by
				// path.
				bookId = book.getId();
				pageWidget.openBook(bookId, chapters,  false);
			}
		}

		readController.setReadPageWidget(pageWidget);

		// Only a book with process status 2 and at least one chapter opens right away. For
		// example, a record with status 1 shows the dialog instead.
		if (book == null || book.getProcessStatus() != 2 || chapters == null  || chapters.size() == 0) {
			showLoadingDialog();
		}else {
			dismissLoadingDialog();
			initReader();
		}

	}

	/**
	 * Reloads chapters from the database on each call, because after a status 2 event they may not
	 * be loaded yet. The progress listener is set only after that, since onReadProgressChanged
	 * indexes chapters.
	 */
	private void initReader() {
		if (null == book) {
			book = getDaoSession().getBookDao().load(bookId);
		}
		chapters = getDaoSession().getChapterDao().queryBuilder()
				.where(ChapterDao.Properties.BookId.eq(bookId))
				.orderAsc(ChapterDao.Properties.Id).list();
		readController.loadChapters(chapters, book);
		readController.setOnReadChapterProgressListener(this);
	}

	public void previousPage() {
		pageWidget.prevPage();
	}

	public void nextPage() {
		pageWidget.nextPage();
	}

	/**
	 * Returns 1 when the read controller closed its open panel, 2 while the TTS menu shows, and 0
	 * otherwise.
	 */
	public int handleBackPress() {
		// A showing read controller takes precedence; the TTS state is checked only when it is
		// hidden.
		if (readController.isShowing()) {
			if (readController.handleBackPress()) {
				return 1;
			} else {
				return 0;
			}
		} else {
			if (ttsController.isActive()) {
				return 2;
			}
			return 0;
		}
	}

	public void showStylePanel() {
		if (readController != null) {
			readController.showStylePanel();
		}
	}

	public void openSettings() {
		Intent intent = new Intent(getActivity(), ActivitySettings.class);
		// Request code 1 is handled in onActivityResult when settings return.
		intent.putExtra("extra_from_reader", true);
		startActivityForResult(intent, 1);
	}

	public boolean isControllerShowing() {
		return readController.isShowing();
	}
	
	public boolean isTtsMenuShowing() {
		return ttsController.isActive();
	}

	public String getPageContent(boolean startFromHead) {
		// Returns null before the view exists.
		return pageWidget != null ? pageWidget.getPageText(startFromHead) : null;
	}

	public void highlightSpoken(int position) {
		if (pageWidget != null) {
			pageWidget.highlightSpoken(position);
		}
	}

	public void refreshPage() {
		if (pageWidget != null) {
			pageWidget.refresh();
		}
	}
	
	private void showLoadingDialog(){
		// Does nothing if the dialog is already showing or the fragment is detached. The dialog
		// can be cancelled by the back key or by a touch outside it.
		if(loadingDialog != null && loadingDialog.isShowing()) {
			return;
		}
		
		Activity activity = getActivity();
		if(activity == null) {
			return;
		}
		
		if(loadingDialog == null) {
			loadingDialog = new ProgressDialog(activity);
		}
		
		loadingDialog.setMessage(ApplicationQReader.instance.getString(R.string.loading_book));
		loadingDialog.setIndeterminate(false);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.show();
	}
	
	private void dismissLoadingDialog(){
		// Calling this when the dialog was never created or is already closed does nothing.
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Paired with captureBrightness in onResume; readController is null until initViews runs.
        if (readController != null) {
            readController.restoreBrightness();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
        if (readController != null) {
            readController.captureBrightness();
        }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes a dialog that is still open along with the fragment, then stops event delivery.
		dismissLoadingDialog();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
	}

	/**
	 * Runs on the main thread because it touches views. With a known id, events for other ids are
	 * dropped. With id -1, the event's book is loaded and kept only if its stored path equals
	 * bookPath. For example, book 5 with the same path is handled, and book 6 with another path is
	 * ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BookStatusEvent bookStatusChangeEvent) {
		if (bookId != -1 && bookId != bookStatusChangeEvent.getBookId()) {
			Log.e("Reader.FragmentReading", "different bookId, ignore it");
			return;
		}
		if (bookId == -1) {
			Book bookTmp = getDaoSession().getBookDao().load(
					bookStatusChangeEvent.getBookId());
			if (bookTmp == null || !bookTmp.getBookPath().equals(bookPath)) {
				Log.e("Reader.FragmentReading",
						"different bookPath, ignore");
				return;
			}
		}
		Log.d("Reader.FragmentReading",
				"onEvent, bookStatusChangeEvent.getStatus() = "
						+ bookStatusChangeEvent.getStatus());
		Log.d("Reader.FragmentReading",
				"onEvent, bookStatusChangeEvent.getBookId() = "
						+ bookStatusChangeEvent.getBookId());
		Log.d("Reader.FragmentReading",
				"onEvent, current bookId is " + bookId);
		Log.d("Reader.FragmentReading",
				"onEvent, current bookPath is " + (bookPath == null ? "" : bookPath));
		switch (bookStatusChangeEvent.getStatus()) {
		// The record now exists, so the id is resolved from the path; the dialog stays up.
		case 1:
			if (bookId == -1) {
				List<Book> books = getDaoSession().getBookDao().queryBuilder()
						.where(BookDao.Properties.BookPath.eq(bookPath)).list();
				if (books.size() > 0) {
					book = books.get(0);
					bookId = book.getId();
				}
			}
			break;
		case 2:
			// Processing is done: the dialog closes, the widget reopens the book by id, and
			// initReader loads the chapters into the controller.
			dismissLoadingDialog();
			bookId = bookStatusChangeEvent.getBookId();

			pageWidget.openBook(bookId, null,  true);
			pageWidget.postInvalidate();

			initReader();
			break;
		default:
			break;
		}
	}

	@Override
	public void onVisibilityChanged(boolean isShowing) {
		// Fullscreen is turned off while a panel shows and back on when it hides.
		setFullscreen(!isShowing);
	}

	@Override
	public void onReadProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Progress is used as a chapter index, so progress 3 selects the fourth chapter by id. The
		// book's chapter and position are saved, then the widget reopens from that saved position.
		// fromUser is ignored, so changes made by code also jump to the chapter.
		book.setCurrentChapter(progress);
		Chapter currentChapter = chapters.get(progress);
		if (currentChapter != null) {
			book.setCurrentPosition(currentChapter.getPosition());
			getDaoSession().getBookDao().update(book);
			pageWidget.openBook(book.getId(), null, false);
			pageWidget.postInvalidate();
		} else {
			Log.e("Reader.FragmentReading",
					"onReadProgressChanged currentChapter is null, progress: "
							+ progress);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the contents button is handled; it asks the host ActivityReading to show the
		// chapter list.
		switch (v.getId()) {
		case R.id.book_contents:
			Activity activity = getActivity();
			if (activity != null) {
				((ActivityReading) activity).showChapterList();
			}
			break;
		}
	}
}
