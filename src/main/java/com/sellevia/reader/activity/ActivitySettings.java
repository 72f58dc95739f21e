/*
 * Shows the speech settings panel and forwards speed and voice choices to the TTS service. Opened
 * from the reader, it reuses the application-wide service and keeps the panel's exit; otherwise it
 * shows a feature bar, waits 200 ms, asks for the statement, then checks offline resources and
 * binds its own service. After binding, a version check runs through uiHandler and either sets
 * RESULT_OK at once or waits for the offline callbacks, which set RESULT_OK or close the screen
 * with a network error. offlineVersion and ttsService are the state these steps share.
 */
package com.sellevia.reader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sellevia.reader.R;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.readview.TtsController;
import com.sellevia.widget.FeatureBarHelper;

import unnamed.NetworkUtils;
import unnamed.PreferenceStore;
import unnamed.ReadControllerListener;
import unnamed.TtsCallback;
import unnamed.TtsService;

public class ActivitySettings extends Activity implements ReadControllerListener {
	private TtsController ttsController;
	private TtsService ttsService = null;
	/**
	 * True when started from the reader; then nothing is bound here, and service calls are skipped
	 * while the shared service is null.
	 */
	private boolean fromReader;
	/**
	 * Result of bindService, so onDestroy can still unbind when binding succeeded but no
	 * connection arrived.
	 */
	private boolean ttsBound;
	/**
	 * -1 means no local offline resources; set by checkOfflineReady.
	 */
	private int offlineVersion;
	private ProgressDialog offlineProgressDialog;
	
	private static final int MSG_SET_OFFLINE_VOICE = 0;
	private static final int MSG_CHECK_VERSION_DELAYED = 1;
	
	/**
	 * Runs 200 ms after onCreate in standalone mode; if the statement dialog shows, its agree
	 * button calls initTts instead.
	 */
	private Runnable checkStatementTask = new Runnable() {
		@Override
		public void run() {
			if(!showStatementDialog()){
				initTts();
			}
		}
	};

	
	private ServiceConnection ttsConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ttsService = TtsService.Stub.asInterface(service);
			try {
				ttsService.registerCallback(ttsCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Sent as a message so the check runs after this callback returns.
			requestVersionCheck();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			ApplicationQReader.setTtsService(null);
		}
	};
	
	/**
	 * Only the two offline version events are acted on; speaking events are ignored here.
	 */
	private TtsCallback ttsCallback = new TtsCallback.Stub() {

		@Override
		public void onSpeakBegin() throws RemoteException {
			
		}
		
		@Override
		public void onSettingsChanged() throws RemoteException {
		
		}

		@Override
		public void onDone() throws RemoteException {
		
		}

		@Override
		public void onStop() throws RemoteException {

		}
		
		@Override
		public void onError() throws RemoteException {
			
		}
		
		@Override
		public void onCompleted(boolean finished) throws RemoteException {
		
		}
		
		@Override
		public void onSpeakProgress(int result, int beginId, final int pos, String text) throws RemoteException {
			
		}

		@Override
		public void onProgress(int speakRate) throws RemoteException {
			
		}

		@Override
		public void onOfflineVersionChecked(int versionInServer) throws RemoteException {
			Log.i("Reader.ActivitySettings", "onOfflineVersionChecked, localVersion is " + offlineVersion + 
					" , version in server is " + versionInServer);
			// Same decision as in the reader, but success sets RESULT_OK instead of speaking, and
			// failure also closes the screen.
			if(offlineVersion == -1){
				if(versionInServer == -1){
					dismissOfflineProgress();
					showNetworkErrorToast();
					finish();
				}
			}else if(versionInServer == -1 || offlineVersion == versionInServer){
				dismissOfflineProgress();
				setResult(Activity.RESULT_OK);
			}
		}

		@Override
		public void onOfflineResourcesUpdated(boolean updated, int versionInServer) throws RemoteException {
			Log.i("Reader.ActivitySettings", "onOfflineResourcesUpdated, updated is " + updated + ", offline version is " 
					+ offlineVersion + ", version in server is " + versionInServer);
			dismissOfflineProgress();
			if(updated || offlineVersion != -1){
				setResult(Activity.RESULT_OK);
			}else{
				showNetworkErrorToast();
				finish();
			}
		}
	};

	/**
	 * Runs the offline voice change and the version check on the main thread, where this handler
	 * was created.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SET_OFFLINE_VOICE:
					int offlineVoice = msg.arg1;
					if(ttsService != null){
						try {
							ttsService.setOfflineVoice(offlineVoice);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					break;
				case MSG_CHECK_VERSION_DELAYED:
					checkVersionOrFinish();
					break;
			}
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fromReader = getIntent().getBooleanExtra("extra_from_reader", false);
		setContentView(R.layout.activity_settings);
		
		
		ttsController = (TtsController) findViewById(R.id.tts_controller);
		ttsController.setOnTtsSettingsChangedListener(this);
		// From the reader the divider and exit stay and the feature bar hides; standalone it is
		// the other way round.
		if(!fromReader){
			ttsController.hideDividerAndExit();
		}
		ttsController.showController();
		setFeatureBarVisible(!fromReader);
		if(!fromReader){
			uiHandler.postDelayed(checkStatementTask, 200);
		}else{
			this.ttsService = ApplicationQReader.getTtsService();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
		}
		
		// The standalone path owns its callback and binding and releases both; the reader's shared
		// service is left alone.
		if (!fromReader && ttsService != null) {
			try {
				ttsService.unregisterCallback(ttsCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			unbindService(ttsConnection);
			ttsService = null;
		} else if (ttsBound) {
			unbindService(ttsConnection);
		}
	}
	
	private void bindTtsService(){
		Intent intent = new Intent();
		intent.setAction("com.sellevia.voice.ISelleviaTtsService");
		intent.setPackage("com.sellevia.reader");
		// bindService returning false leaves ttsBound false, and no connection callback follows.
		ttsBound = bindService(intent, ttsConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void requestVersionCheck(){
		Message msg = new Message();
		msg.what = MSG_CHECK_VERSION_DELAYED;
		uiHandler.sendMessage(msg);
	}
	
	private boolean showStatementDialog(){
		boolean isConf = PreferenceStore.getInstance().getBoolean("shared_pref_statement_confirmed", false);
		if(!isConf){
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
			builder.setMessage(R.string.statement)
			.setNegativeButton(R.string.statement_disagree,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining closes the screen, unlike the reader's dialog.
							finish();
						}
					})
			.setPositiveButton(R.string.statement_agree,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PreferenceStore.getInstance().putBoolean("shared_pref_statement_confirmed", true);
							initTts();
						}
					});
			builder.setCancelable(false);
			builder.show();
			return true;
		}else{
			return false;
		}
	}
	
	private void showNetworkErrorToast(){
		Toast.makeText(ActivitySettings.this, R.string.tts_toast_network_error, Toast.LENGTH_SHORT).show();
	}
	
	private void showNoNetworkDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tts_dialog_no_network_title)
			.setMessage(R.string.tts_dialog_no_network_msg)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					// Any dismissal closes the screen, and the dialog cannot be cancelled, so OK
					// is the only way out.
					finish();
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			});
		builder.setCancelable(false);
		builder.show();
	}
	
	private boolean checkOfflineReady(){
		boolean result = true;
		offlineVersion = PreferenceStore.getInstance().getInt("shared_pref_offline_version", -1);
		boolean isConnected = NetworkUtils.getNetworkType(this) != 0;
		// Fails only without local resources and with network type 0; the dialog shown then closes
		// the screen.
		if(offlineVersion == -1 && !isConnected){
			showNoNetworkDialog();
			result = false;
		}
		return result;
	}
	
	private void initTts() {
		if(checkOfflineReady()){
			// Progress shows only when resources must first be fetched; with a service already
			// present binding is skipped and the version check runs at once.
			if(offlineVersion == -1){
				showOfflineProgress();
			}
			if (ttsService == null) {
				bindTtsService();
			}else{
				requestVersionCheck();
			}
		}
		
	}
	
	private void showOfflineProgress(){
		offlineProgressDialog = new ProgressDialog(ActivitySettings.this);
		offlineProgressDialog.setIndeterminate(true);
		offlineProgressDialog.setMessage(getString(R.string.tts_loading_offline_resource));
		offlineProgressDialog.show();
	}
	
	private void dismissOfflineProgress(){
		if(offlineProgressDialog != null && offlineProgressDialog.isShowing()){
			offlineProgressDialog.cancel();
		}
	}
	
	/**
	 * A local version means the result is OK at once. Without one, the callback is handed over and
	 * the result waits for onOfflineVersionChecked or onOfflineResourcesUpdated.
	 */
	private boolean checkVersionOrFinish(){
		if(offlineVersion == -1){
			try {
				// ttsService is set here, since this runs only after onServiceConnected or from
				// initTts with a service present.
				ttsService.checkOfflineUpdate(ttsCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}else{
			setResult(Activity.RESULT_OK);
		}
		return offlineVersion != -1;
	}

	private void setFeatureBarVisible(boolean visible) {
		FeatureBarHelper header = (FeatureBarHelper) findViewById(R.id.featurebar);
		// Visible only in standalone mode, where it offers the OK action.
		if (visible) {
			header.setActivity(this);
			header.clearLeft();
			header.setRightIcon(R.drawable.featurebar_ok);
			header.setRightText(android.R.string.ok);
		} else {
			header.setVisibility(View.GONE);
		}
	}

	@Override
	public void onSpeedChanged(int speed) {
		if(ttsService != null){
			try {
				ttsService.setSpeed(speed);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onOfflineVoiceChanged(int offlineVoice) {
		// Sent through uiHandler so setOfflineVoice runs later on the main thread; it is dropped
		// there if no service is set.
		Message msg = new Message();
		msg.what = MSG_SET_OFFLINE_VOICE;
		msg.arg1 = offlineVoice;
		uiHandler.sendMessage(msg);
	}

	@Override
	public void onOnlineVoiceChanged(int onlineVoice) {
		if(ttsService != null){
			try {
				ttsService.setSpeaker(onlineVoice);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onExit() {
		// Leaving through the panel's exit always reports RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}
}
