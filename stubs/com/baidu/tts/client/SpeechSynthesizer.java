// Stand-in for the Baidu speech SDK's synthesizer (the SDK can't be had). It drives no audio device:
// speak(text) reports start, progress through the text paced by PARAM_SPEED, then finish, on the
// main looper. auth is a licence check and always refuses.
package com.baidu.tts.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.tts.auth.AuthInfo;
import com.baidu.tts.auth.TtsError;
import com.baidu.tts.chainofresponsibility.logger.LoggerProxy;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "spk", PARAM_VOLUME = "vol", PARAM_SPEED = "spd",
            PARAM_PITCH = "pit", PARAM_MIX_MODE = "mix_mode", MIX_MODE_HIGH_SPEED_NETWORK = "HIGH_SPEED_NETWORK",
            PARAM_TTS_TEXT_MODEL_FILE = "text_model", PARAM_TTS_SPEECH_MODEL_FILE = "speech_model";
    private static final int STEP = 5;
    private static SpeechSynthesizer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private final Runnable step = this::advance;
    private Context context;
    private SpeechSynthesizerListener listener;
    private String appId, apiKey, text;
    private int pos, utterance;
    private boolean ready, paused;

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) instance = new SpeechSynthesizer();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        this.listener = listener;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * secretKey is ignored here, whereas the Baidu SDK uses the key pair for its online
     * authorization.
     */
    public void setApiKey(String apiKey, String secretKey) {
        this.apiKey = apiKey;
    }

    public AuthInfo auth(TtsMode mode) {
        String msg = "licence check refused for appId " + appId + ", apiKey " + apiKey + ": no licence in this stand-in";
        LoggerProxy.d("SpeechSynthesizer", msg);
        return new AuthInfo(new TtsError(msg));
    }

    public int setParam(String key, String value) {
        if (value == null) return -1;
        params.put(key, value);
        return 0;
    }

    public int initTts(TtsMode mode) {
        ready = context != null && listener != null;
        return ready ? 0 : -1;
    }

    public int speak(String text) {
        if (!ready || text == null) return -1;
        stop();
        LoggerProxy.d("SpeechSynthesizer", "speak " + text.length() + " chars");
        this.text = text;
        pos = 0;
        utterance++;
        handler.post(step);
        return 0;
    }

    private void advance() {
        String id = "" + utterance;
        if (pos == 0) listener.onSpeechStart(id);
        if (pos < text.length()) {
            listener.onSpeechProgressChanged(id, pos);
            int n = Math.min(STEP, text.length() - pos);
            pos += n;
            int speed = Math.max(0, Integer.parseInt(params.getOrDefault(PARAM_SPEED, "5")));
            handler.postDelayed(step, n * 1500L / (speed + 1));
        } else {
            text = null;
            listener.onSpeechFinish(id);
        }
    }

    public void pause() {
        if (text != null && !paused) {
            handler.removeCallbacks(step);
            paused = true;
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            handler.post(step);
        }
    }

    public void stop() {
        handler.removeCallbacks(step);
        text = null;
        paused = false;
    }

    public void release() {
        stop();
        synchronized (SpeechSynthesizer.class) {
            if (instance == this) instance = null;
        }
    }
}
