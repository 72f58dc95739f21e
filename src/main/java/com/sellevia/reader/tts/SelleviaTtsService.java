/*
 * Runs a bound service that speaks text for other components through the AIDL TtsService
 * interface, using a speech synthesizer set up in mixed offline and online mode. onBind creates
 * the synthesizer once, taking the speaker, speed and offline model files from ReaderSettings.
 * speakText, stopPlayback, pausePlayback and resumePlayback share playState and activeCallback, so
 * stop, pause and resume only act for the client whose binder matches activeCallback. The
 * synthesizer listener reports start, progress, completion and errors back to that client. Speech
 * in mode 2 first scales the music volume to the ring volume and restores it when speech ends.
 * Offline model updates run on a worker thread and send their results to the handler, which
 * rebuilds the synthesizer.
 */
package com.sellevia.reader.tts;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.RemoteViews;

import com.baidu.tts.auth.AuthInfo;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;
import com.baidu.tts.client.SpeechError;
import com.baidu.tts.client.SpeechSynthesizer;
import com.baidu.tts.client.SpeechSynthesizerListener;
import com.baidu.tts.client.TtsMode;
import com.sellevia.reader.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.OfflineResource;
import unnamed.PreferenceStore;
import unnamed.ReaderSettings;
import unnamed.TtsCallback;
import unnamed.TtsService;

public class SelleviaTtsService extends Service {
    /**
     * MIX mode is used both for the auth check and for initTts.
     */
    private static final TtsMode TTS_MODE = TtsMode.MIX;

    /**
     * Clients registered for onSettingsChanged broadcasts. The list is created in onCreate;
     * onDestroy kills it and sets it to null, so later register and broadcast calls do nothing.
     */
    private RemoteCallbackList<TtsCallback> callbacks;
    private AudioManager audioManager;
    private SpeechSynthesizer synthesizer;
    /**
     * True only after initTts returned 0 or -204. While it is false, speak, stop, pause and resume
     * all return false.
     */
    private boolean initialized = false;
    /**
     * -1 means idle, 0 speaking and 1 paused. pause needs 0, resume needs 1, and stop accepts
     * either 0 or 1.
     */
    private int playState = -1;
    private String bookName;
    private OfflineResource offlineResource;

    /**
     * pendingCallback holds a mode 2 caller until playRunnable starts its speech and makes it
     * activeCallback. activeCallback receives the synthesizer events, and resourceCallback
     * receives the results of checkOfflineUpdate.
     */
    private TtsCallback pendingCallback, activeCallback, resourceCallback;
    /**
     * The music volume to put back after mode 2 speech, or -1 when there is nothing to restore.
     */
    private int savedVolume = -1;
    private String currentText;

    /**
     * Used only after another caller's speech was stopped: it delays the volume change, which in
     * turn schedules playRunnable.
     */
    private Runnable adjustVolumeRunnable = new Runnable() {
        public void run() {
            Log.d("Reader.SelleviaTtsService", "mHandleVolumeRunnable");
            adjustStreamVolume();
        }
    };

    private Runnable playRunnable = new Runnable() {
        public void run() {
            Log.d("Reader.SelleviaTtsService", "mPlayAsRingRunnable");
            // Runs 100 ms after the volume change. On success the pending caller becomes the
            // active one; on failure the music volume is restored here, because the speech never
            // started.
            int result = synthesizer.speak(currentText);
            if (result == 0) {
                playState = 0;
                activeCallback = pendingCallback;
            } else {
                Log.e("Reader.SelleviaTtsService", "SpeechSynthesizer.speak error code: " + result);
                showMessage("语音合成失败,错误码: " + result);
                restoreVolume();
            }
        }
    };


    /**
     * The handler is created while the service object is built on the main thread, so messages
     * sent from the update thread are handled there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 holds the version found online, or -1 when no resource info could be
                // fetched.
                case 0:
                    // report latest offline resource version
                    if (resourceCallback != null) {
                        try {
                            resourceCallback.onOfflineVersionChecked(msg.arg1);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // arg1 is 1 when the download succeeded, and arg2 is the version fetched. The
                // synthesizer is rebuilt in both cases, so it loads whatever model files are now
                // present.
                case 1:
                    // reload after downloading latest resources
                    initSynthesizer(true);
                    if (resourceCallback != null) {
                        try {
                            resourceCallback.onOfflineResourcesUpdated(msg.arg1 == 1, msg.arg2);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Maps the offline voice index from ReaderSettings to the voice type string passed to
     * OfflineResource. An index outside 0 to 3 gives null.
     */
    private HashMap<Integer, String> offlineVoiceCodes = new HashMap<Integer, String>() {{
        put(0, "F");
        put(1, "M");
        put(2, "X");
        put(3, "Y");
    }};

    /**
     * Maps the online voice index to the synthesizer's speaker id string. The mapping is not the
     * identity: index 2 sends "3" and index 4 sends "2", and an unknown index gives null.
     */
    private HashMap<Integer, String> speakerIds = new HashMap<Integer, String>() {{
        put(0, "0");
        put(1, "1");
        put(2, "3");
        put(3, "4");
        put(4, "2");
    }};

    /**
     * Each method hands the work to the service. Calls from other processes arrive on binder
     * threads, not on the main thread.
     */
    private final TtsService.Stub binder = new TtsService.Stub() {
        public boolean speak(String text, int queuemode, TtsCallback callback) throws RemoteException {
            return speakText(text, queuemode, callback);
        }

        // stop, pause and resume act on the caller's playback. Each returns whether the state
        // changed.
        public boolean stop(TtsCallback callback) throws RemoteException {
            return stopPlayback(callback);
        }

        public boolean pause(TtsCallback callback) throws RemoteException {
            return pausePlayback(callback);
        }

        public boolean resume(TtsCallback callback) throws RemoteException {
            return resumePlayback(callback);
        }

        public void registerCallback(TtsCallback callback) throws RemoteException {
            if (callbacks != null) {
                callbacks.register(callback);
            }
        }

        public void unregisterCallback(TtsCallback callback) throws RemoteException {
            if (callbacks != null) {
                callbacks.unregister(callback);
            }
        }

        public void setSpeed(int speed) throws RemoteException {
            if(synthesizer != null){
                synthesizer.setParam(SpeechSynthesizer.PARAM_SPEED,  "" + speed);
                // Every registered client gets onSettingsChanged after a speed or speaker change.
                notifySettingsChanged();
            }
        }

        // Rebuilds the synthesizer with force, so buildSynthParams reads the offline voice from
        // ReaderSettings again and loads its model files.
        public void setOfflineVoice(int offlineVoice) throws RemoteException {
            initSynthesizer(true);
            notifySettingsChanged();
        }

        // The voice index is turned into a speaker id through speakerIds before it is given to the
        // synthesizer.
        public void setSpeaker(int voiceCode) throws RemoteException {
            if (synthesizer != null) {
                synthesizer.setParam(SpeechSynthesizer.PARAM_SPEAKER, speakerIds.get(voiceCode));
                notifySettingsChanged();
            }
        }

        // Stored only for the text of the foreground notification.
        public void setBookName(String bookName) throws RemoteException {
            SelleviaTtsService.this.bookName = bookName;
        }

        public void setForeground(boolean foreground) throws RemoteException {
            updateForeground(foreground);
        }

        public void checkOfflineUpdate(TtsCallback callback) throws RemoteException {
            SelleviaTtsService.this.checkOfflineUpdate(callback);
        }

        public int getOfflineVersion() throws RemoteException {
            return SelleviaTtsService.this.getOfflineVersion();
        }

        @Override
        public boolean isCallbackActive(TtsCallback callback) throws RemoteException {
            // True only when the caller owns the current speech and it is playing; paused or
            // finished speech gives false.
            return activeCallback != null && activeCallback.asBinder() == callback.asBinder() && playState == 0;
        }
    };

    private final SpeechSynthesizerListener speechListener = new SpeechSynthesizerListener() {

        @Override
        public void onSynthesizeStart(String s) {
        }

        @Override
        public void onSynthesizeDataArrived(String s, byte[] bytes, int progress) {
        }

        @Override
        public void onSynthesizeFinish(String s) {
        }

        @Override
        public void onSpeechStart(String s) {
            if (activeCallback != null) {
                try {
                    activeCallback.onSpeakBegin();
                } catch (RemoteException e) {
                    // A RemoteException from the client during start, progress or finish is only
                    // logged, as in onError.
                    e.printStackTrace();
                }
            }
            showMessage("开始播放");
        }

        @Override
        public void onSpeechProgressChanged(String s, int progress) {
            if (activeCallback != null) {
                try {
                    activeCallback.onSpeakProgress(0, 0, progress, currentText);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onSpeechFinish(String s) {
            // Finished speech returns the service to idle and restores the volume before telling
            // the owner onCompleted(true). activeCallback stays set, but playState -1 makes
            // isCallbackActive false.
            Log.e("Reader.SelleviaTtsService", "onSpeechFinish");
            showMessage("播放完成");
            playState = -1;
            restoreVolume();
            if (activeCallback != null) {
                try {
                    activeCallback.onCompleted(true);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(String utteranceId, SpeechError speechError) {
            Log.e("Reader.SelleviaTtsService", "speechError: " + speechError);
            // Unlike a normal finish, an error reaches the owner as onDone rather than
            // onCompleted.
            playState = -1;
            restoreVolume();
            if (activeCallback != null) {
                try {
                    activeCallback.onDone();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void onCreate() {
        super.onCreate();
        callbacks = new RemoteCallbackList<>();
        // audioManager is needed for the volume changes made by mode 2 speech.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending volume or play runnable and any update message, so none of them runs
        // after the synthesizer is released.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (callbacks != null) {
            callbacks.kill();
            callbacks = null;
        }
        if (synthesizer != null) {
            synthesizer.release();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The synthesizer is only built on the first bind; later binds reuse it because force is
        // false.
        initSynthesizer(false);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * beginBroadcast has to be paired with finishBroadcast and cannot be nested. synchronized
     * keeps speed and voice changes from different binder threads from starting overlapping
     * broadcasts.
     */
    private synchronized void notifySettingsChanged() {
        if (callbacks != null) {
            for (int i = 0, n = callbacks.beginBroadcast(); i < n; i++) {
                TtsCallback callback = callbacks.getBroadcastItem(i);
                if (callback != null) {
                    try {
                        callback.onSettingsChanged();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            callbacks.finishBroadcast();
        }
    }

    /**
     * 将媒体音量按比例调到铃声音量后再开始播放
     */
    private void adjustStreamVolume() {
        // The music volume before the change, kept so restoreVolume can put it back. -1 means
        // nothing to restore; a level not restored yet is kept, as the music is already adjusted.
        if (savedVolume == -1) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // The ring level is scaled to the music range. For example, ring 5 of max 7 with music max
        // 15 gives 5 * 15 / 7 = 10.7, which the cast truncates to 10.
        int c = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int m = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int mm = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        c = (int) (1.0f*c*mm/m);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, c, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // Speech starts 100 ms after the volume change, through playRunnable.
        handler.postDelayed(playRunnable, 100);
    }

    /**
     * Called when speech finishes, fails or is stopped. Resetting savedVolume to -1 makes any
     * second call do nothing.
     */
    private void restoreVolume(){
        if(savedVolume != -1){
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            savedVolume = -1;
        }
    }

    /**
     * Returns false when the synthesizer is not initialized or when direct speech fails. Mode 2
     * returns true before speech starts, so its failure only shows in playRunnable.
     */
    private boolean speakText(String text, int queuemode, TtsCallback callback) {
        if (initialized) {
            boolean adjustVolume = true;
            // Callers are compared by asBinder, since each AIDL call can hand in a different proxy
            // for the same client. A different caller stops the current speech and gets
            // onCompleted(false).
            if (activeCallback != null && activeCallback.asBinder() != callback.asBinder()) {
                synthesizer.stop();
                try {
                    activeCallback.onCompleted(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                adjustVolume = false;
            }
            // currentText is shared with playRunnable and with the progress callback, which passes
            // it back to the client.
            currentText = text;
            Log.d("Reader.SelleviaTtsService", "play");
            // 模式 2 按铃声音量播放
            if (queuemode == 2) {
                pendingCallback = callback;
                if (adjustVolume) {
                    adjustStreamVolume();
                } else {
                    // After another caller's speech was stopped, the volume step waits 300 ms, so
                    // speech starts about 400 ms after this call.
                    handler.postDelayed(adjustVolumeRunnable, 300);
                }
            } else {
                // Other modes play at the current music volume. Clearing savedVolume means a later
                // restoreVolume will not reset a level saved earlier.
                savedVolume = -1;
                int result = synthesizer.speak(text);
                if (result == 0) {
                    playState = 0;
                    activeCallback = callback;
                } else {
                    Log.e("Reader.SelleviaTtsService", "SpeechSynthesizer.speak error code: " + result);
                    showMessage("语音合成失败,错误码: " + result);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean stopPlayback(TtsCallback callback) {
        boolean ret;
        // Stop works from playing or paused. It clears activeCallback, so later synthesizer events
        // reach no client.
        if (initialized && activeCallback != null && activeCallback.asBinder() == callback.asBinder() && playState != -1) {
            ret = true;
            restoreVolume();
            synthesizer.stop();
            activeCallback = null;
            playState = -1;
        } else {
            ret = false;
        }
        return ret;
    }

    private boolean pausePlayback(TtsCallback callback) {
        boolean ret;
        // Only playing speech owned by the caller can be paused; the synthesizer keeps its
        // position for resume.
        if (initialized && activeCallback != null && activeCallback.asBinder() == callback.asBinder() && playState == 0) {
            ret = true;
            synthesizer.pause();
            playState = 1;
        } else {
            ret = false;
        }
        return ret;
    }

    private boolean resumePlayback(TtsCallback callback) {
        boolean ret;
        if (initialized && activeCallback != null && activeCallback.asBinder() == callback.asBinder() && playState == 1) {
            ret = true;
            synthesizer.resume();
            playState = 0;
        } else {
            ret = false;
        }
        return ret;
    }

    private int getOfflineVersion() {
        return PreferenceStore.getInstance().getInt("shared_pref_offline_version", -1);
    }

    private void checkOfflineUpdate(TtsCallback callback) {
        // The stored version is the last one downloaded successfully, or -1 if none has been.
        final int currentVersion = PreferenceStore.getInstance().getInt("shared_pref_offline_version", -1);

        // When the offline resource failed to load, nothing runs and resourceCallback is not set,
        // so the caller gets no reply.
        if (offlineResource != null) {
            resourceCallback = callback;
            new Thread() {
                public void run() {
                    // The fetch and download run on this thread; results only reach clients
                    // through the handler.
                    OfflineResource.ResourceInfo info = offlineResource.fetchResourceInfo();
                    Message message = new Message();
                    message.what = 0;
                    if (info != null) {
                        message.arg1 = info.version;
                        handler.sendMessage(message);
                        // Only a newer version is downloaded. The stored version is updated only
                        // on success, so a failed download is tried again on the next check.
                        if (info.version > currentVersion) {
                            boolean result = offlineResource.downloadResources();
                            if (result) {
                                PreferenceStore.getInstance().putInt("shared_pref_offline_version", info.version);
                            }
                            Message m = new Message();
                            m.what = 1;
                            m.arg1 = result ? 1 : 0;
                            m.arg2 = info.version;
                            handler.sendMessage(m);
                        }
                    } else {
                        message.arg1 = -1;
                        handler.sendMessage(message);
                    }

                }
            }.start();
        }
    }


    private void updateForeground(boolean foreground) {
        if (foreground) {
            // Builds an ongoing notification showing the book name; tapping it starts the activity
            // for the action below as single top.
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
            // The name comes from setBookName and is null if that was never called.
            contentView.setTextViewText(R.id.book_name, bookName);

            Notification notification = new Notification();
            notification.contentView = contentView;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.icon = R.drawable.stat_notify_reader;
            Intent notificationIntent = new Intent("com.sellevia.reader.tts")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.contentIntent = contentIntent;
            // Uses notification id 1; stopForeground(true) removes the notification again.
            startForeground(1, notification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * 初始化合成引擎；已初始化且未要求强制重建时直接返回
     */
    private void initSynthesizer(boolean force) {
        // With force the old synthesizer is released and a new one is built, which picks up
        // changed settings and model files.
        if(initialized && !force){
            return;
        }
        // 设置初始化参数
        LoggerProxy.printable(true); // 日志打印在logcat中
        // buildSynthParams also replaces offlineResource, which checkOfflineUpdate uses later.
        Map<String, String> params = buildSynthParams();

        if (synthesizer != null) {
            synthesizer.release();
        }

        synthesizer = SpeechSynthesizer.getInstance();
        synthesizer.setContext(getApplicationContext());
        synthesizer.setSpeechSynthesizerListener(speechListener);
        synthesizer.setAppId("YOUR_APP_ID");
        synthesizer.setApiKey("YOUR_API_KEY", "YOUR_SECRET_KEY");

        // The auth result is stored in preferences, so auth only runs until it succeeds once. A
        // failed auth is only logged, and initTts still runs.
        boolean authVerified = PreferenceStore.getInstance().getBoolean("shared_pref_auth", false);
        if (!authVerified) {
            // 检测授权
            AuthInfo authInfo = synthesizer.auth(TTS_MODE);

            if (!authInfo.isSuccess()) {
                String errorMsg = authInfo.getTtsError().getDetailMessage();
                Log.i("Reader.SelleviaTtsService", "initialTts: 鉴权失败 =" + errorMsg);
            } else {
                // 验证通过，离线正式授权文件存在。
                PreferenceStore.getInstance().putBoolean("shared_pref_auth", true);
                Log.w("Reader.SelleviaTtsService", "initialTts: 验证通过，离线正式授权文件存在。");
            }
        }

        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                synthesizer.setParam(entry.getKey(), entry.getValue());
            }
        }

        // TTS_MODE 为离在线结合模式。
        int initResult = synthesizer.initTts(TTS_MODE);

        // Results 0 and -204 both count as success; any other code leaves the service
        // uninitialized.
        if (initResult != 0 && initResult != -204) {
            showMessage("初始化失败,错误码：" + initResult);
            initialized = false;
        } else {
            initialized = true;
        }
    }

    /**
     * 合成引擎的初始参数，同时按当前离线发音人加载离线资源。
     *
     * @return 合成参数Map
     */
    protected Map<String, String> buildSynthParams() {
        Map<String, String> params = new HashMap<>();
        int onlineVoiceCode = ReaderSettings.getInstance().getOnlineVoice();
        params.put(SpeechSynthesizer.PARAM_SPEAKER, speakerIds.get(onlineVoiceCode));
        params.put(SpeechSynthesizer.PARAM_VOLUME, "9");
        int currentSpeed = ReaderSettings.getInstance().getTtsSpeed();
        params.put(SpeechSynthesizer.PARAM_SPEED, ""+currentSpeed);
        params.put(SpeechSynthesizer.PARAM_PITCH, "5");
        params.put(SpeechSynthesizer.PARAM_MIX_MODE, SpeechSynthesizer.MIX_MODE_HIGH_SPEED_NETWORK);

        int offlineVoiceCode = ReaderSettings.getInstance().getOfflineVoice();
        // An offline voice type that cannot be loaded leaves offlineResource null, and the model
        // file parameters are then left out.
        String offlineVoiceType = offlineVoiceCodes.get(offlineVoiceCode);
        offlineResource = createOfflineResource(offlineVoiceType);
        if (offlineResource != null) {
            params.put(SpeechSynthesizer.PARAM_TTS_TEXT_MODEL_FILE, offlineResource.getTextFilePath());
            params.put(SpeechSynthesizer.PARAM_TTS_SPEECH_MODEL_FILE, offlineResource.getVoiceFilePath());
        }

        return params;
    }

    /**
     * A RuntimeException from the OfflineResource constructor is logged and turned into null.
     */
    private OfflineResource createOfflineResource(String voiceType) {
        OfflineResource offlineResource;
        try {
            offlineResource = new OfflineResource(this, voiceType);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.d("Reader.SelleviaTtsService", "createOfflineResource: 【error】:unknown voice type." + e.getMessage());
            offlineResource = null;
        }
        return offlineResource;
    }

    private void showMessage(String message) {
    }
}
