/*
 * Tests the text-to-speech service by binding to it and calling it the way a client would, with
 * speech timing moved forward by idling the main looper. Recording callbacks capture what the
 * service reports. proxy() wraps a client the way a binder call delivers it, or fakes a client
 * whose process has died. The tests cover volume handling, the foreground notification, which
 * caller owns playback, and how the speed setting changes the timing of progress reports.
 */
package com.sellevia.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sellevia.reader.tts.SelleviaTtsService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ReaderSettings;
import unnamed.TtsCallback;
import unnamed.TtsService;

/** SelleviaTtsService through its binder, with the stand-in engine driven by the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TtsServiceTest {
    /** A client: records what the service tells it. */
    static class Rec extends TtsCallback.Stub {
        /**
         * Each callback adds one entry; progress logs only the position, so a log reads like
         * [start, 0, 5].
         */
        final List<String> log = new ArrayList<>();
        public void onOfflineVersionChecked(int v) { log.add("version:" + v); }
        public void onOfflineResourcesUpdated(boolean u, int v) { log.add("updated:" + u + ":" + v); }
        public void onSpeakBegin() { log.add("start"); }
        public void onSpeakProgress(int r, int b, int pos, String text) { log.add("" + pos); }
        public void onCompleted(boolean m) { log.add("done:" + m); }
        public void onStop() { log.add("stop"); }
        public void onSettingsChanged() { log.add("settings"); }
        public void onError() { log.add("error"); }
        public void onProgress(int r) { log.add("rate:" + r); }
        public void onDone() { log.add("failed"); }
        String last() { return log.isEmpty() ? null : log.get(log.size() - 1); }
    }

    /** The client as a binder call hands it over: a new proxy each call; with none, one whose process died. */
    static TtsCallback proxy(TtsCallback to) {
        IBinder b = to != null ? to.asBinder() : new Binder();
        // Each proxy and its target report the same binder, but equals compares proxy identity, so
        // two proxies of one client can be matched only by binder. With no client, a fresh Binder
        // is used and every other call throws DeadObjectException.
        return (TtsCallback) Proxy.newProxyInstance(TtsCallback.class.getClassLoader(), new Class<?>[]{TtsCallback.class}, (p, m, args) -> {
            if (m.getName().equals("asBinder")) return b;
            if (m.getName().equals("equals")) return p == args[0];
            if (to == null) throw new DeadObjectException();
            return m.invoke(to, args);
        });
    }

    private SelleviaTtsService service;

    private TtsService bind() {
        // setupService creates the service, and the binder returned by onBind is wrapped into the
        // client interface.
        service = Robolectric.setupService(SelleviaTtsService.class);
        return TtsService.Stub.asInterface(service.onBind(AppHost.TTS_INTENT));
    }

    private static void run(long ms) {
        // Moves the main looper clock forward by ms and runs every message that falls due, which
        // is how speech progresses here.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void speaksAtRingVolumeWithSessionNotification() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        TtsService tts = bind();
        tts.setBookName("My Book");
        tts.setForeground(true);
        Notification n = shadowOf(service).getLastForegroundNotification();
        TextView name = n.contentView.apply(service, new FrameLayout(service)).findViewById(R.id.book_name);
        assertEquals("My Book", name.getText().toString());
        assertEquals("com.sellevia.reader.tts", shadowOf(n.contentIntent).getSavedIntent().getAction());

        Rec a = new Rec();
        assertTrue(tts.speak("Hello there.", 2, a));
        AppHost.idle();
        // ring 5 of 7 on a music range of 15: 5 * 15 / 7 = 10
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(a.log.isEmpty());
        // The first report comes 100 ms after speak: nothing at 99 ms, then start and position 0
        // at 100.
        run(99);
        assertTrue(a.log.isEmpty());
        run(1);
        assertEquals("[start, 0]", a.log.toString());
        assertTrue(tts.speak("Hello there.", 2, a)); // again while the music is raised
        run(10_000);
        assertEquals("done:true", a.last());
        // A second speak while music is raised must not record 10 as the level to restore; music
        // goes back to its earlier 3.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        tts.setForeground(false);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void onlyTheOwnerControlsPlayback() throws Exception {
        TtsService tts = bind();
        Rec a = new Rec(), b = new Rec();
        assertTrue(tts.speak("0123456789abcdefghij", 3, a));
        AppHost.idle();
        assertEquals("[start, 0]", a.log.toString());
        // Pausing is checked against the client that started speech; b never started it, so only
        // a's call succeeds.
        assertFalse(tts.pause(b));
        assertTrue(tts.pause(a));
        run(10_000);
        // Paused speech reports nothing more, however long the looper runs.
        assertEquals("0", a.last());
        assertFalse(tts.resume(b));
        assertTrue(tts.resume(a));
        AppHost.idle();
        // Resuming reports the next position, 5, as soon as the looper idles.
        assertEquals("5", a.last());
        assertFalse(tts.stop(b));

        // a second caller takes over; the first hears it finished
        assertTrue(tts.speak("second caller", 3, b));
        // Taking over ends a's speech, reported synchronously as completed false before any
        // idling.
        assertEquals("done:false", a.last());
        AppHost.idle();
        assertEquals("[start, 0]", b.log.toString());
        assertFalse(tts.pause(a));
        assertFalse(tts.stop(a));
        assertTrue(tts.stop(b));
        // After stop nothing more arrives, and resume fails.
        run(30_000);
        assertEquals("[start, 0]", b.log.toString());
        assertFalse(tts.resume(b));

        // a client whose process died while it was spoken to: the service goes on
        assertTrue(tts.speak("0123456789", 3, proxy(null)));
        run(30_000);
        assertTrue(tts.speak("again", 3, b));
        AppHost.idle();
        assertEquals("[start, 0, start, 0]", b.log.toString());
    }

    @Test
    public void engineTakesTheSettingsSpeed() throws Exception {
        // Set before binding so the engine starts at speed 9.
        ReaderSettings.getInstance().setTtsSpeed(9);
        TtsService tts = bind();
        Rec a = new Rec();
        tts.registerCallback(a);
        // The same client is registered twice through different proxies but gets only one settings
        // report below, so registrations are matched by binder.
        tts.registerCallback(proxy(a));
        tts.speak("0123456789abcdefghij", 3, a);
        AppHost.idle();
        // five characters take 1500 * 5 / (speed + 1) ms: 750 at speed 9
        run(749);
        assertEquals("0", a.last());
        run(1);
        assertEquals("5", a.last());
        tts.setSpeed(0);
        assertEquals("[start, 0, 5, settings]", a.log.toString());
        // The chunk already under way keeps its 750 ms. The next one runs at speed 0, taking 1500
        // * 5 / 1 = 7500 ms, so 15 arrives at 7500 ms and not at 7499.
        run(750);
        assertEquals("10", a.last());
        run(7_499);
        assertEquals("10", a.last());
        run(1);
        assertEquals("15", a.last());
        // A new proxy still unregisters a, so no settings report follows the next speed change.
        tts.unregisterCallback(proxy(a));
        tts.setSpeed(9);
        assertEquals("15", a.last());
    }
}
