/*
 * Reads a book page by page and drives a bound text-to-speech service over it. onCreate checks the
 * launch intent, adds a ReadingFragment for the book, prepares a ChapterListFragment and may show
 * a one-time tip. The menu key toggles speech: the first start passes a statement dialog and an
 * offline-resource check, binds the service, and then speakCurrent hands the fragment's current
 * page text to the service. Service callbacks post Runnables to uiHandler, which highlight
 * progress, move on when a page finishes, or stop. ttsState, pendingText and spokenOffset are
 * shared by all these paths, and audio focus changes pause, resume or stop the same session.
 */
package com.sellevia.reader.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sellevia.reader.R;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.Book;
import com.sellevia.reader.dao.BookDao;

import java.util.List;

import unnamed.ChapterListFragment;
import unnamed.ERServiceClient;
import unnamed.FileUtils;
import unnamed.NetworkUtils;
import unnamed.PreferenceStore;
import unnamed.ReadingFragment;
import unnamed.TtsCallback;
import unnamed.TtsService;

/**
 * 书籍阅读页面 Activity 
 * 
 */
public class ActivityReading extends ActivityBase {
	private static final String TAG = "Reader.Tts";
	/**
	 * Values of ttsState: TTS_IDLE when no session runs, TTS_PLAYING after speak or resume,
	 * TTS_PAUSED after pauseTts; key handling, pause, resume and stop all branch on it.
	 */
	private static final int TTS_IDLE = 0;
	private static final int TTS_PLAYING = 1;
	private static final int TTS_PAUSED = 2;
	private static final int DEFAULT_SPEAK_MODE = 3;
	
	/**
	 * Message code read by uiHandler; arg1 carries the offline voice to set.
	 */
	private static final int MSG_SET_OFFLINE_VOICE = 0;
	/**
	 * Text of the page last handed to speak; a resumed call speaks it again, and a plain call adds
	 * its length to spokenOffset before fetching new text.
	 */
	private String pendingText;
	private ReadingFragment readingFragment;
	/**
	 * Set when a key opens settings during playback; onResume, or a back press whose fragment
	 * result is 2, then resumes speech and clears it, and every stopTtsIfActive clears it too.
	 */
	private boolean resumeOnForeground = false;
	private AudioManager audioManager;
	private int ttsState = TTS_IDLE;
	private ChapterListFragment chapterFragment;
	/**
	 * When true, resumeTts speaks pendingText again from its start instead of asking the service
	 * to resume; set by a voice or settings change, cleared after that re-speak.
	 */
	private boolean ttsDirty = false;
	/**
	 * -1 means no database row is known, and the book is then checked by bookPath alone.
	 */
	private long bookId = -1;
	private String bookPath;
	/**
	 * Local offline resource version, loaded from preferences by checkOfflineReady; -1 means none
	 * is stored and resources must come from the service first.
	 */
	private int offlineVersion;
	private ProgressDialog offlineProgressDialog;
	
	/**
	 * Characters of earlier pages spoken in this session; with a first page of 120 characters and
	 * progress 10 on the second page, progressTask asks the fragment to highlight 130.
	 */
	private int spokenOffset;
	/**
	 * Position last reported within the current page; onSpeakBegin sets it to -1 so that a first
	 * report of 0 still counts as new.
	 */
	private int speakPosition;
	
	/**
	 * Marks ttsDirty after an offline voice change, so the next resume speaks the page again instead of
	 * just continuing.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SET_OFFLINE_VOICE:
					int offlineVoice = msg.arg1;
					if(ApplicationQReader.getTtsService() != null){
						try {
							ApplicationQReader.getTtsService().setOfflineVoice(offlineVoice);
							ttsDirty = true;
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					break;
			}
		}
	};
	
	/**
	 * Runs when the service reports a page finished; the call with no flags adds the old page
	 * length to spokenOffset, asks getPageContent(false) for text and speaks it, or stops quietly
	 * when no text comes back.
	 */
	private Runnable nextChapterTask = new Runnable() {
		@Override
		public void run() {
			speakCurrent(false, false, false);
		}
	};
	
	/**
	 * Posted from the service callbacks so that the fragment is touched on the thread of
	 * uiHandler, which is the main thread it was created on.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			if(readingFragment != null){
				readingFragment.highlightSpoken(spokenOffset + speakPosition);
			}
		}
	};

	/**
	 * Stops with finished set: no exit toast and no stop call to the service, only
	 * setForeground(false) and the local reset.
	 */
	private Runnable stopTask = new Runnable() {
		@Override
		public void run() {
			stopTtsIfActive(true);
		}
	};
	
	/**
	 * 监听焦点变化
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			Log.i(TAG, "onAudioFocusChange, focusChange = " + focusChange);
			// A gain resumes without asking for focus again, a permanent loss stops the session
			// including the service playback, a transient loss pauses, and ducking is not acted on
			// here.
			switch (focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					Log.i(TAG, "onAudioFocusChange, AUDIOFOCUS_GAIN");
					resumeTts(true);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					Log.i(TAG, "onAudioFocusChange, AUDIOFOCUS_LOSS");
					stopTts(false);
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					Log.i(TAG, "onAudioFocusChange, AUDIOFOCUS_LOSS_TRANSIENT");
					pauseTts();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					Log.i(TAG, "onAudioFocusChange, AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * Speaking events only update fields or post a Runnable to uiHandler; the two offline version
	 * events close the progress dialog and start or refuse speech.
	 */
	private TtsCallback ttsCallback = new TtsCallback.Stub() {

		@Override
		public void onOfflineVersionChecked(int versionInServer) throws RemoteException {
			Log.i(TAG, "onOfflineVersionChecked, localVersion is " + offlineVersion +
					" , version in server is " + versionInServer);
			// No local version and none from the server means nothing can be loaded, so the dialog
			// closes with a network error; no local version but a server version leaves the dialog
			// up; a local version that matches or has nothing to compare with starts a fresh
			// session; a differing one does nothing here.
			if(offlineVersion == -1){
				if(versionInServer == -1){
					dismissOfflineProgress();
					showNetworkErrorToast();
				}
			}else if(versionInServer == -1 || offlineVersion == versionInServer){
				dismissOfflineProgress();
				// Forced start without the version check, so this call cannot ask for
				// checkOfflineUpdate again.
				speakCurrent(true, false, false);
			}
		}

		@Override
		public void onOfflineResourcesUpdated(boolean updated, int versionInServer) throws RemoteException {
			Log.i(TAG, "onOfflineResourcesUpdated, updated is " + updated + ", offline version is " 
						+ offlineVersion + ", version in server is " + versionInServer);
			dismissOfflineProgress();
			// Speech starts if the update succeeded or older local resources exist; only with
			// neither is the network error shown.
			if(updated){
				speakCurrent(true, false, false);
			}else{
				if(offlineVersion != -1){
					speakCurrent(true, false, false);
				}else{
					showNetworkErrorToast();
				}
			}
		}
		
		@Override
		public void onSpeakBegin() throws RemoteException {
			Log.d(TAG, "onSpeakBegin");
			speakPosition = -1;
		}
		
		@Override
		public void onSpeakProgress(int result, int beginId, final int pos, String text) throws RemoteException {
			Log.d(TAG, "onSpeakProgress, pos = " + pos + ", text: " + text);
			// Ignores repeats of the same position and positions at or past the end of the
			// reported text, so each highlight step is posted once.
			if (pos == speakPosition || pos >= text.length()) {
				return;
			}
			speakPosition = pos;
			uiHandler.post(progressTask);
		}
		
	
		@Override
		public void onCompleted(boolean finished) throws RemoteException {
			Log.d(TAG, "onCompleted");
			// finished true moves on through nextChapterTask; false ends the session quietly
			// through stopTask.
			if(finished){
				uiHandler.post(nextChapterTask);
			}else{
				uiHandler.post(stopTask);
			}
		}
		
		@Override
		public void onStop() throws RemoteException {
			Log.e(TAG, "onError");
			uiHandler.post(stopTask);
		}
		
		@Override
		public void onSettingsChanged() throws RemoteException {
			// Forces resumeTts to speak the page again rather than call resume.
			ttsDirty = true;
		}
		
		@Override
		public void onError() throws RemoteException {
		}
		
		@Override
		public void onProgress(int speakRate) throws RemoteException {
		}
		
		@Override
		public void onDone() throws RemoteException {
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// checkLaunchIntent may call finish, yet onCreate still goes on with view setup, the audio
		// manager lookup and the tip afterwards.
		checkLaunchIntent();
		setupReadingViews();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		showTtsPrompt();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fullscreen is applied again on every return while the page is showing.
		if (readingFragment != null && readingFragment.isVisible()) {
			readingFragment.setFullscreen(true);
		}
		// Resumes speech that a key paused when it opened settings.
		if (resumeOnForeground) {
			resumeOnForeground = false;
			resumeTts(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing false shows the exit toast and tells the service to stop before the callback is
		// unregistered below.
		stopTtsIfActive(false);
		if (ApplicationQReader.getTtsService() != null) {
			try {
				ApplicationQReader.getTtsService().unregisterCallback(ttsCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Unbinding also clears the application-wide service, so the next startTts binds
			// again.
			unbindService(ttsConnection);
			ApplicationQReader.setTtsService(null);
		}
		if (uiHandler != null) {
			// Drops progress, next-page and stop tasks still queued so they cannot run after
			// destroy.
			uiHandler.removeCallbacksAndMessages(null);
		}
	}

	private void checkLaunchIntent() {
		Intent intent = getIntent();
		// Without the type extra the activity closes at once.
		if (!intent.hasExtra("launch_reading_type")) {
			finish();
			return;
		}

		int type = intent.getIntExtra("launch_reading_type", 1);
		switch (type) {
			// Type 1 carries the row id (0 if absent) and the path; type 2 carries only a path,
			// and the id comes from the first book row with that path, staying -1 when none
			// matches; any other type leaves bookId -1 and bookPath null.
			case 1:
				bookId = intent.getLongExtra("book_id", 0);
				bookPath = intent.getStringExtra("book_path");
				break;

			case 2:
				bookPath = intent.getStringExtra("book_path");
				List<Book> bookList = getDaoSession().getBookDao().queryBuilder().where(BookDao.Properties.BookPath.eq(bookPath)).list();
				if(bookList.size() != 0){
					bookId = bookList.get(0).getId();
				}
				break;
		}

		// With a known id the stored row and its file must exist; otherwise the intent's path must
		// exist; either failure closes the activity.
		if (-1 != bookId) {
			Book book = getDaoSession().getBookDao().load(bookId);
			if (book == null || !FileUtils.fileExists(book.getBookPath())) {
				finish();
				return;
			}
		} else {
			if (!FileUtils.fileExists(bookPath)) {
				finish();
				return;
			}
		}
	}

	private void setupReadingViews() {
		setContentView(R.layout.activity_reading);
		readingFragment = new ReadingFragment();
		readingFragment.setBookId(bookId);
		readingFragment.setBookPath(bookPath);
		chapterFragment = new ChapterListFragment();
		chapterFragment.loadBook(bookId);
		chapterFragment.setBookPath(bookPath);
		if (readingFragment.isAdded()) {
			getFragmentManager().beginTransaction().show(readingFragment).commitAllowingStateLoss();
		} else {
			// commitAllowingStateLoss lets the transaction go through even after the activity
			// state was saved.
			getFragmentManager().beginTransaction().add(R.id.reading_container, readingFragment).commitAllowingStateLoss();
		}
	}

	private void showTtsPrompt() {
		// Show an alert tip when entered this screen for the first time
		boolean isFirstShow = PreferenceStore.getInstance().getBoolean("shared_pref_prompt_of_tts", false);
		// The tip shows while the preference is false; dismissing it by OK or by cancelling stores
		// true, so it appears once.
		if (!isFirstShow) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.prompt_tts_title).setMessage(R.string.prompt_tts)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						PreferenceStore.getInstance().putBoolean("shared_pref_prompt_of_tts", true);
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				});
			builder.setCancelable(true);
			builder.show();
		}
	}
	
	/**
	 * Returns true when the dialog was shown, so the caller must not start speech itself; speech
	 * then starts only from the agree button, after the same offline check, while disagree stores
	 * nothing and the dialog cannot be cancelled.
	 */
	private boolean showStatementDialog(){
		boolean isConf = PreferenceStore.getInstance().getBoolean("shared_pref_statement_confirmed", false);
		if(!isConf){
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReading.this);
			builder.setMessage(R.string.statement)
			.setNegativeButton(R.string.statement_disagree,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
			.setPositiveButton(R.string.statement_agree,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreferenceStore.getInstance().putBoolean("shared_pref_statement_confirmed", true);
							if(checkOfflineReady()){
								startTts();
							}
						}
					});
			builder.setCancelable(false);
			builder.show();
			return true;
		}else{
			return false;
		}
	}
	
	private void showOfflineProgress(){
		offlineProgressDialog = new ProgressDialog(ActivityReading.this);
		offlineProgressDialog.setIndeterminate(true);
		offlineProgressDialog.setMessage(getString(R.string.tts_loading_offline_resource));
		offlineProgressDialog.show();
	}
	
	private void dismissOfflineProgress(){
		// Cancels only a dialog still showing, so several callbacks may call this in a row.
		if(offlineProgressDialog != null && offlineProgressDialog.isShowing()){
			offlineProgressDialog.cancel();
		}
	}
	
	@Override
	public void onBackPressed() {
		// A visible chapter list is popped first; otherwise the fragment's back result decides: 0
		// leaves the activity, 2 resumes speech paused by a settings key.
		if (chapterFragment != null && chapterFragment.isVisible()) {
			getFragmentManager().popBackStack();
		} else if (readingFragment != null && readingFragment.isVisible()) {
			int backResult = readingFragment.handleBackPress();
			if (backResult == 0) {
				super.onBackPressed();
			} else if (backResult == 2 && resumeOnForeground){
				resumeOnForeground = false;
				resumeTts(false);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// true means the key is consumed here; false passes it to the default handling.
		boolean isProcessed = true;
		// Keys act only on a visible page with neither the read controller nor the TTS menu
		// showing.
		if(readingFragment != null && !readingFragment.isHidden() && !readingFragment.isControllerShowing() && !readingFragment.isTtsMenuShowing()){
			if(ttsState == TTS_IDLE){
				switch(keyCode){
					case KeyEvent.KEYCODE_DPAD_LEFT:
						readingFragment.nextPage();
						break;
					
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						readingFragment.previousPage();
						break;
						
					case KeyEvent.KEYCODE_DPAD_CENTER:
						readingFragment.showStylePanel();
						isProcessed = false;
						break;

					case KeyEvent.KEYCODE_6:
						readingFragment.previousPage();
						break;

					case KeyEvent.KEYCODE_4:
						readingFragment.nextPage();
						break;
					
					default:
						isProcessed = false;
				}
			}else{
				switch(keyCode){
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_2:
					// Volume keys change the music stream without a sound or vibration.
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					break;

				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_8:
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
					break;

				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_4:
				case KeyEvent.KEYCODE_6:
					readingFragment.openSettings();
					// Only playing speech is paused and marked for resume; speech already paused
					// stays paused when settings close.
					if(ttsState == TTS_PLAYING){
						resumeOnForeground = true;
						pauseTts();
					}
					break;

				default:
					break;
				}
				// While TTS is active the key is still passed on to the default handling
				isProcessed = false;
			}
		}else{
			isProcessed = false;
		}
		if(isProcessed){
			return isProcessed;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu toggles speech on release and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleTtsFromKey();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private void showExitedToast(){
		Toast.makeText(ActivityReading.this, R.string.tts_toast_exited, Toast.LENGTH_SHORT).show();
	}
	
	private void showNoNetworkToast(){
		Toast.makeText(ActivityReading.this, R.string.tts_toast_no_network, Toast.LENGTH_SHORT).show();
	}
	
	private void showNetworkErrorToast(){
		Toast.makeText(ActivityReading.this, R.string.tts_toast_network_error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Without a local version, the callback is handed over with checkOfflineUpdate and false is
	 * returned. Speech then starts from onOfflineVersionChecked or onOfflineResourcesUpdated.
	 */
	private boolean ensureOfflineBound(){
		if(offlineVersion == -1){
			try {
				ApplicationQReader.getTtsService().checkOfflineUpdate(ttsCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return offlineVersion != -1;
	}
	
	private boolean checkOfflineReady(){
		boolean result = true;
		// Refreshes offlineVersion, which startTts and ensureOfflineBound read, so this must run
		// before startTts; speech is refused only when no local resources exist and the network
		// type is 0, which counts as not connected.
		offlineVersion = PreferenceStore.getInstance().getInt("shared_pref_offline_version", -1);
		boolean isConnected = NetworkUtils.getNetworkType(this) != 0;	
		if(offlineVersion == -1 && !isConnected){
			showNoNetworkToast();
			result = false;
		}
		return result;
	}
	
	
	/**
	 * Speech then starts through speakCurrent with the version check, at once when the service is
	 * already bound, or from onServiceConnected after binding.
	 */
	private void startTts() {
		ERServiceClient.getInstance(this).addRecord("READER", "TTS");
		// The progress dialog is shown only when resources must be fetched first.
		// onOfflineVersionChecked and onOfflineResourcesUpdated close it.
		if(offlineVersion == -1){
			showOfflineProgress();
		}
		if (ApplicationQReader.getTtsService() != null) {
			speakCurrent(true, false, true);
		} else {
			Intent intent = new Intent();
			// The service is looked up by this action within this app's own package.
			intent.setAction("com.sellevia.voice.ISelleviaTtsService");
			intent.setPackage("com.sellevia.reader");
			bindService(intent, ttsConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection ttsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ApplicationQReader.setTtsService(TtsService.Stub.asInterface(service));
			try {
				// The callback is registered before the first speak call, so the session's first
				// events already reach it.
				ApplicationQReader.getTtsService().registerCallback(ttsCallback);
				speakCurrent(true, false, true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			ApplicationQReader.setTtsService(null);
		}
	};
	
	/**
	 * Gain on the music stream is requested at every forced start and at resumes not caused by a
	 * focus gain; audioFocusListener receives the later changes.
	 */
	private void requestAudioFocus(){
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	
	private void abandonAudioFocus(){
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.abandonAudioFocus(audioFocusListener);
	}
	
	/**
	 * force starts a session: audio focus, zero offset, book name and setForeground(true). resumed
	 * speaks pendingText again without fetching or advancing. Neither flag means moving to the
	 * next page.
	 */
	private void speakCurrent(boolean force, boolean resumed, boolean checkVersionOrFinish){
		// Only starts from startTts and onServiceConnected ask for the check; a false result
		// leaves speech to the offline callbacks.
		if(checkVersionOrFinish){
			if(!ensureOfflineBound()){
				return;
			}
		}
		
		if (force) {
			requestAudioFocus();
			spokenOffset = 0;
			if (ApplicationQReader.getTtsService() != null) {
				try {
					String bookName = "";
					// The service gets the file name without folder and last extension:
					// "/sdcard/books/story.v2.txt" gives "story.v2", a path without a slash keeps
					// its whole name, and a null or empty path sends "".
					if (bookPath != null && !bookPath.isEmpty()) {
						bookName = bookPath;
						int pos = bookName.lastIndexOf("/");
						if (pos != -1) {
							bookName = bookName.substring(pos + 1);
						}else{
							bookName = bookPath;
						}

						if (!bookName.isEmpty()) {
							pos = bookName.lastIndexOf(".");
							if (pos != -1) {
								bookName = bookName.substring(0, pos);
							}
						}
					}
					ApplicationQReader.getTtsService().setBookName(bookName);
					ApplicationQReader.getTtsService().setForeground(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else if(!resumed && pendingText != null && !pendingText.isEmpty()){
			// Adds the finished page's length so offsets stay counted from the session start;
			// resumed calls skip this because they repeat the same page.
			spokenOffset += pendingText.length();
		}

		if (!resumed) {
			pendingText = null;
			if (readingFragment != null) {
				// The force flag is passed to getPageContent unchanged.
				pendingText = readingFragment.getPageContent(force);
			}
		}

		if (pendingText == null || pendingText.isEmpty()) {
			// No text means nothing is left to read, so the session ends without a toast.
			stopTtsIfActive(true);
		} else {
			if (ApplicationQReader.getTtsService() != null) {
				try {
					if (resumed) {
						// Stops the playback that pauseTts paused before speaking again.
						ApplicationQReader.getTtsService().stop(ttsCallback);
					}
					ApplicationQReader.getTtsService().speak(pendingText, DEFAULT_SPEAK_MODE, ttsCallback);
					// ttsState becomes playing only if the service calls did not throw.
					ttsState = TTS_PLAYING;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void pauseTts(){
		// Pausing acts only on playing speech; a pause while idle or already paused does nothing.
		if (ApplicationQReader.getTtsService() != null && ttsState == TTS_PLAYING) {
			try {
				ApplicationQReader.getTtsService().pause(ttsCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			ttsState = TTS_PAUSED;
		}
	}
	
	private void resumeTts(boolean required){
		if (ApplicationQReader.getTtsService() != null && ttsState == TTS_PAUSED) {
			// A focus gain already holds focus, so focus is requested only for resumes from keys
			// and from returning to the screen.
			if(!required){
				requestAudioFocus();
			}
			try {
				if(ttsDirty){
					speakCurrent(false, true, false);
					ttsDirty = false;
				}else{
					ApplicationQReader.getTtsService().resume(ttsCallback);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			ttsState = TTS_PLAYING;
		}
	}
	
	/**
	 * Resets spokenOffset, ttsState and audio focus whatever the state was, and calls refreshPage,
	 * so readingFragment must already be set.
	 */
	private void stopTts(boolean autoFinish){
		if (ApplicationQReader.getTtsService() != null) {
			try {
				if (ttsState != TTS_IDLE) {
					// A user stop stops the caller's playback before setForeground(false). A natural
					// finish skips that.
					if(!autoFinish){
						ApplicationQReader.getTtsService().stop(ttsCallback);
					}
					ApplicationQReader.getTtsService().setForeground(false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		spokenOffset = 0;
		ttsState = TTS_IDLE;
		readingFragment.refreshPage();
		abandonAudioFocus();
	}
	
	private void stopTtsIfActive(boolean finished){
		// Any stop clears a pending resume, so returning from settings cannot restart a stopped
		// session.
		resumeOnForeground = false;
		if(ttsState != TTS_IDLE){
			// finished false is a user or lifecycle stop: the exit toast shows and the service is
			// told to stop.
			if(!finished){
				showExitedToast();
			}
			stopTts(finished);

		}
	}
	
	private void toggleTtsFromKey(){
		// Same visibility rule as onKeyDown; idle starts speech unless the statement dialog takes
		// over or no offline resources can be had, playing pauses, and paused resumes with a fresh
		// focus request.
		if (readingFragment != null && !readingFragment.isHidden() && !readingFragment.isControllerShowing() && !readingFragment.isTtsMenuShowing()) {
			switch(ttsState){
			case TTS_IDLE:
				boolean showed = showStatementDialog();
				if(!showed && checkOfflineReady()){
					startTts();
				}
				break;
				
			case TTS_PLAYING:
				pauseTts();
				break;
				
			case TTS_PAUSED:
				resumeTts(false);
				break;
			}
		}
	}

	public void showChapterList() {
		// Replaces the page with the chapter list on the back stack, which onBackPressed pops.
		getFragmentManager().beginTransaction().replace(R.id.reading_container, chapterFragment).addToBackStack(null).commitAllowingStateLoss();
	}

	public void stopTtsSilently() {
		// Stops an active session with the exit toast and does nothing when idle.
		stopTtsIfActive(false);
	}
	
}
