/*
 * Drives the reading screen and the TTS settings screen under Robolectric against a local resource
 * server and a synthesizer that paces its progress on the main looper. The tests cover read-aloud,
 * pausing, audio focus, volume keys, voice resource downloads and event records. open installs the
 * host in a temporary folder, writes a book and waits until the reader has loaded it. The helpers
 * then send menu and arrow keys, press dialog buttons by their message text and read the page's
 * highlight fields by reflection. Time moves only through run and AppHost.idle, so speaking()
 * detects progress by the highlight end growing over two seconds of looper time. Every activity
 * passed through track is torn down after each test, the resource server is stopped, and static
 * service handles are reset where a test needs a fresh binding.
 */
package com.sellevia.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellevia.ers.ERService;
import com.sellevia.reader.activity.ActivityReading;
import com.sellevia.reader.activity.ActivitySettings;
import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.BookDao;
import com.sellevia.reader.readview.TtsController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ERServiceClient;
import unnamed.PreferenceStore;
import unnamed.ReaderSettings;
import unnamed.TtsService;

/** Read aloud, TTS settings, offline voice resources, event records. */
@RunWith(RobolectricTestRunner.class)
public class TtsTest {
    /**
     * A fresh folder per test holds the host's files and the book, so no state on disk carries
     * over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every controller added by track is paused, stopped and destroyed in tearDown; activities
     * built without track, such as the standalone settings screen in readAloud, must be destroyed
     * by the test itself.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private ActivityController<ActivityReading> ctl;
    private ActivityReading reader;
    private String path;

    @After
    public void tearDown() {
        // Each tracked activity runs its lifecycle to the end, so the next test starts without a
        // live reader or settings screen.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        AppHost.stopResourceServer();
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host, the resource server (version > 0) and the reading screen on a new book of a heading and lines, loaded. */
    private void open(int version, int lines) throws Exception {
        AppHost.install(tmp.getRoot());
        ApplicationQReader.setTtsService(null); // static: no reader of an earlier test holds a service
        // Version 0 starts no server, which offlineResources relies on to get a network error
        // before starting one itself.
        if (version > 0) AppHost.startResourceServer(version);
        // The book is a heading line followed by the given number of story lines; open(1, 40), for
        // example, writes 41 lines.
        StringBuilder text = new StringBuilder("第1章 Start\n");
        for (int i = 0; i < lines; i++) text.append("Line " + i + " of the story goes here.\n");
        File book = new File(tmp.getRoot(), "story.txt");
        Files.write(book.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        path = book.getPath();
        // Tracked so that tearDown destroys it; the book_path extra points the reader at the file
        // just written.
        ctl = track(Robolectric.buildActivity(ActivityReading.class, new Intent(app(), ActivityReading.class)
                .putExtra("launch_reading_type", 2).putExtra("book_path", path)));
        reader = ctl.setup().get();
        // bookPos() >= 0 is checked first so that unique() is only called once the row exists and
        // cannot return null; a status of 2 is what open takes as loaded.
        waitFor(() -> bookPos() >= 0 && dao().queryBuilder().where(BookDao.Properties.BookPath.eq(path)).unique().getProcessStatus() == 2);
        AppHost.idle();
    }

    /**
     * Registers the controller for tearDown and hands it back, so building and tracking fit into
     * one expression.
     */
    private <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        controllers.add(c);
        return c;
    }

    private static BookDao dao() {
        return ApplicationQReader.getInstance().getDaoSession().getBookDao();
    }

    /**
     * Gives -1 while the book has no row yet, and the first row's position if several match the
     * path.
     */
    private int bookPos() {
        List<com.sellevia.reader.dao.Book> b = dao().queryBuilder().where(BookDao.Properties.BookPath.eq(path)).list();
        return b.isEmpty() ? -1 : b.get(0).getCurrentPosition();
    }

    /**
     * Polls up to 800 times with 25 ms sleeps and an idle between them, about 20 seconds in all,
     * then asserts, so a condition that never holds fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            AppHost.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Advances the main looper's clock, running the delayed posts that the synthesizer uses to
     * pace its progress; this is the only way spoken text moves on in these tests.
     */
    private static void run(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Only a key-up is sent; the tests use this to start, pause and resume speaking.
     */
    private void menu() {
        reader.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        AppHost.idle();
    }

    /**
     * Only a key-down is sent; arrow keys turn pages or change volume, and while speaking some
     * keys open the settings screen.
     */
    private void key(int code) {
        reader.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        AppHost.idle();
    }

    /**
     * Matches a showing AlertDialog by its message text; when none matches it returns null, so
     * press on a dialog that is not shown throws a NullPointerException.
     */
    private static AlertDialog dialog(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void press(int message, int button) {
        dialog(message).getButton(button).performClick();
        AppHost.idle();
    }

    /**
     * Resolves the resource text so it can be compared with ShadowToast's latest text.
     */
    private static String toast(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    /** The spoken-text highlight of the page: its page offset (selectionPos, -1 when none) or end (selectionEnd). */
    private int highlight(String field) {
        // Reads a private field of the page widget's pageFactory; the field names passed in must
        // match that class exactly.
        Object page = ReflectionHelpers.getField(reader.findViewById(R.id.read_page_widget), "pageFactory");
        return ReflectionHelpers.<Integer>getField(page, field);
    }

    /** Whether the highlight moves on within two seconds. */
    private boolean speaking() {
        // At speed 5 the synthesizer steps five characters every 5 × 1500 / 6 = 1250 ms, so two
        // seconds of looper time covers at least one step whenever speech is running.
        int before = highlight("selectionEnd");
        run(2000);
        return highlight("selectionEnd") > before;
    }

    /**
     * Used after the first visit's TTS prompt is handled; it accepts the statement dialog and
     * waits until the highlight sits at page offset 0.
     */
    private void startSpeaking() throws InterruptedException {
        menu();
        press(R.string.statement, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> highlight("selectionPos") == 0);
    }

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        // Only the mobile network entry is set; readAloud also clears it to model a device that
        // has no mobile radio.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, state));
    }

    @Test
    public void readAloud() throws Exception {
        open(1, 40);
        // The first visit to the reader shows the TTS prompt, which is accepted here.
        press(R.string.prompt_tts, AlertDialog.BUTTON_POSITIVE);
        network(false);
        menu();
        // With no network, accepting the statement ends in the no-network toast, and no TTS
        // service is created.
        press(R.string.statement, AlertDialog.BUTTON_POSITIVE);
        assertEquals(toast(R.string.tts_toast_no_network), ShadowToast.getTextOfLatestToast());
        assertNull(ApplicationQReader.getTtsService());
        // a device without a mobile radio
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Clears the earlier toast so the next assertion can only pass on a new one; no statement
        // is pressed this time because it was already accepted.
        ShadowToast.reset();
        menu();
        assertEquals(toast(R.string.tts_toast_no_network), ShadowToast.getTextOfLatestToast());

        network(true);
        menu();
        // With the network up, the menu key starts speaking directly, and the highlight begins at
        // page offset 0.
        waitFor(() -> highlight("selectionPos") == 0);
        assertNotNull(ApplicationQReader.getTtsService());
        assertTrue(speaking());
        // The saved position stays 0 while the first page is spoken; after 120 seconds of speech
        // the page has turned and the position has moved on.
        assertEquals(0, bookPos());
        run(120_000);
        assertTrue(bookPos() > 0);
        assertEquals(bookPos(), highlight("selectionPos"));
        assertTrue(speaking());
        // the notification's settings, opened and left meanwhile, leave the reader its service
        ctl.pause();
        // Opened through the action intent while the reader is paused; the screen finishes with
        // RESULT_OK once its setup completes.
        ActivityController<ActivitySettings> standalone = Robolectric.buildActivity(ActivitySettings.class,
                new Intent("com.sellevia.reader.tts").setClass(app(), ActivitySettings.class)).setup();
        run(200);
        waitFor(() -> shadowOf(standalone.get()).getResultCode() == Activity.RESULT_OK);
        standalone.pause().stop().destroy();
        ctl.resume();
        menu();
        // After returning, the first menu press pauses speech and the second resumes it, which
        // shows that the reader still holds its service.
        assertFalse(speaking());
        menu();
        assertTrue(speaking());
        // Ten minutes of speech runs to the end of the book, and the highlight is cleared to -1.
        run(600_000);
        assertEquals(-1, highlight("selectionPos"));
        int end = bookPos();
        // At the last page a forward turn leaves the position unchanged, while DPAD_RIGHT goes
        // back; with speech ended, no settings screen is started.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(end, bookPos());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(bookPos() < end);
        assertNull(shadowOf(reader).getNextStartedActivity());

        // the prompt is for the first visit only
        track(Robolectric.buildActivity(ActivityReading.class, reader.getIntent())).setup();
        assertNull(dialog(R.string.prompt_tts));
    }

    @Test
    public void ttsStateMoves() throws Exception {
        open(1, 30);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Before speech starts, DPAD_UP leaves the music volume at 5.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        startSpeaking();
        // While speaking, each up or down key changes the music stream by one step: 5 goes to 6,
        // and two downs bring it to 4.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        menu();
        assertFalse(speaking());
        menu();
        assertTrue(speaking());
        // Speech requested audio focus, so the last request's listener is the one the reader
        // registered.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses speech and a gain resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(speaking());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(speaking());
        // A permanent loss stops speech, clears the highlight, and lets DPAD_LEFT turn the page
        // forward again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        AppHost.idle();
        assertEquals(-1, highlight("selectionPos"));
        assertFalse(speaking());
        int pos = bookPos();
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(bookPos() > pos);

        menu();
        // The menu key starts speech afresh from page offset 0 without asking for the statement
        // again.
        waitFor(() -> highlight("selectionPos") == 0);
        assertTrue(speaking());
    }

    private TtsService bindTts() {
        // A one-element array carries the binder out of the anonymous connection; the idle
        // delivers onServiceConnected, and the result is null if the binding never connected.
        TtsService[] bound = new TtsService[1];
        app().bindService(AppHost.TTS_INTENT, new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = TtsService.Stub.asInterface(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppHost.idle();
        return bound[0];
    }

    private static void pick(GridView grid, int position) {
        // Builds a fresh item view through the adapter and clicks it, using the position as the
        // id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AppHost.idle();
    }

    private static int color(GridView grid, int position) {
        // The selected voice is the one whose item text has the primary colour, read here from a
        // freshly built view.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.voice_item)).getCurrentTextColor();
    }

    @Test
    public void settingsStandalone() throws Exception {
        AppHost.install(tmp.getRoot());
        AppHost.startResourceServer(2);
        Intent intent = new Intent("com.sellevia.reader.tts");
        // The settings screen must be reachable through the action intent alone, without naming
        // its class.
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertEquals(ActivitySettings.class.getName(), info.activityInfo.name);
        ActivitySettings settings = track(Robolectric.buildActivity(ActivitySettings.class,
                intent.setClassName(app(), info.activityInfo.name))).setup().get();
        // Opened without extra_from_reader, the screen hides its exit button.
        assertEquals(View.GONE, settings.findViewById(R.id.tts_exit).getVisibility());
        run(200);
        press(R.string.statement, AlertDialog.BUTTON_POSITIVE);
        // After the statement is accepted, the offline resources of version 2 are fetched, the
        // screen reports RESULT_OK, and the version is saved.
        waitFor(() -> shadowOf(settings).getResultCode() == Activity.RESULT_OK);
        assertEquals(2, PreferenceStore.getInstance().getInt("shared_pref_offline_version", -1));

        SeekBar speed = settings.findViewById(R.id.tts_speed_bar);
        GridView offline = settings.findViewById(R.id.tts_offline_voice_grid);
        GridView online = settings.findViewById(R.id.tts_online_voice_grid);
        int selected = settings.getResources().getColor(R.color.sellevia_primary_color);
        // The defaults shown are speed 5, offline voice 2 and online voice 4.
        assertEquals(5, speed.getProgress());
        assertEquals(selected, color(offline, 2));
        assertNotEquals(selected, color(offline, 0));
        assertEquals(selected, color(online, 4));

        // The recorder logs one settings entry per change, so the offline pick, the online pick
        // and the speed change give three entries in all.
        TtsServiceTest.Rec client = new TtsServiceTest.Rec();
        bindTts().registerCallback(client);
        pick(offline, 0);
        assertEquals(0, ReaderSettings.getInstance().getOfflineVoice());
        assertEquals(selected, color(offline, 0));
        assertEquals("[settings]", client.log.toString());
        pick(online, 1);
        assertEquals(1, ReaderSettings.getInstance().getOnlineVoice());
        // Setting the progress in code still reaches the bar's listener, which saves the speed.
        speed.setProgress(8);
        assertEquals(8, ReaderSettings.getInstance().getTtsSpeed());
        assertEquals("[settings, settings, settings]", client.log.toString());
        TtsController menu = settings.findViewById(R.id.tts_controller);
        assertTrue(menu.isActive());           // the screen shows it open, so back closes it
        assertTrue(menu.handleBackPress());
        assertFalse(menu.isActive());
    }

    @Test
    public void settingsStandaloneRefusals() throws Exception {
        AppHost.install(tmp.getRoot());
        Intent intent = new Intent(app(), ActivitySettings.class);
        ActivitySettings settings = track(Robolectric.buildActivity(ActivitySettings.class, intent)).setup().get();
        run(200);
        // Declining the statement finishes the screen at once.
        press(R.string.statement, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(settings.isFinishing());

        network(false);
        ActivitySettings offline = track(Robolectric.buildActivity(ActivitySettings.class, intent)).setup().get();
        run(200);
        // With the network down, accepting the statement keeps the screen open behind a no-network
        // dialog, whose positive button then finishes it.
        press(R.string.statement, AlertDialog.BUTTON_POSITIVE);
        assertFalse(offline.isFinishing());
        press(R.string.tts_dialog_no_network_msg, AlertDialog.BUTTON_POSITIVE);
        assertTrue(offline.isFinishing());

        // the statement is not asked again; the resource server can't be reached
        network(true);
        // No resource server was started in this test, so the fetch fails: the screen finishes
        // with the network error toast and without RESULT_OK.
        ActivitySettings failing = track(Robolectric.buildActivity(ActivitySettings.class, intent)).setup().get();
        run(200);
        assertNull(dialog(R.string.statement));
        waitFor(failing::isFinishing);
        assertEquals(toast(R.string.tts_toast_network_error), ShadowToast.getTextOfLatestToast());
        assertNotEquals(Activity.RESULT_OK, shadowOf(failing).getResultCode());
    }

    @Test
    public void settingsFromReader() throws Exception {
        open(1, 30);
        startSpeaking();
        // 1300 ms is just over one 1250 ms step at speed 5, so the highlight end is already past
        // 0.
        run(1300);
        int spoken = highlight("selectionEnd");
        assertTrue(spoken > 0);
        // While speaking, DPAD_LEFT opens the settings screen for a result and marks it as coming
        // from the reader.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        ShadowActivity.IntentForResult opened = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(ActivitySettings.class.getName(), opened.intent.getComponent().getClassName());
        assertTrue(opened.intent.getBooleanExtra("extra_from_reader", false));
        ctl.pause();
        // Pausing the reader also pauses its speech.
        assertFalse(speaking());
        ActivitySettings settings = track(Robolectric.buildActivity(ActivitySettings.class, opened.intent)).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.tts_exit).getVisibility());
        // a new speed reaches the reader's service; back returns speaking the page again
        ((SeekBar) settings.findViewById(R.id.tts_speed_bar)).setProgress(9);
        settings.onBackPressed();
        ctl.resume();
        AppHost.idle();
        // After back and resume, the highlight end lies before where it stood, because the page is
        // spoken again from its start.
        assertTrue(highlight("selectionEnd") < spoken);
        assertTrue(speaking());

        // KEYCODE_4 also opens the settings screen while speaking.
        key(KeyEvent.KEYCODE_4);
        opened = shadowOf(reader).getNextStartedActivityForResult();
        ctl.pause();
        settings = track(Robolectric.buildActivity(ActivitySettings.class, opened.intent)).setup().get();
        settings.findViewById(R.id.tts_exit).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // The settings screen was built apart from the reader, so its result is handed to the
        // reader by hand; this ends speech with the exited toast.
        shadowOf(reader).receiveResult(opened.intent, Activity.RESULT_OK, null);
        ctl.resume();
        assertEquals(toast(R.string.tts_toast_exited), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, highlight("selectionPos"));
        assertFalse(speaking());
    }

    @Test
    public void offlineResources() throws Exception {
        // With no resource server, accepting the statement gives a network error; no version is
        // saved, the voice folder stays empty, and nothing is highlighted.
        open(0, 10);
        File folder = app().getDir("baiduTTS", Context.MODE_PRIVATE);
        menu();
        press(R.string.statement, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> toast(R.string.tts_toast_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, PreferenceStore.getInstance().getInt("shared_pref_offline_version", -1));
        assertEquals(0, folder.list().length);
        assertEquals(-1, highlight("selectionPos"));

        // Once a version 3 server is up, the next menu press fetches the files and starts
        // speaking.
        AppHost.startResourceServer(3);
        menu();
        waitFor(() -> highlight("selectionPos") == 0);
        assertEquals(3, PreferenceStore.getInstance().getInt("shared_pref_offline_version", -1));
        // Each pair gives the saved file name and the served name; each file must hold the version
        // 3 content for that name.
        String[][] files = {{"bd_etts_text.dat", "text"}, {"bd_etts_common_speech_female.dat", "f7"},
                {"bd_etts_common_speech_male.dat", "m15"}, {"bd_etts_common_speech_duxy.dat", "yyjw"},
                {"bd_etts_common_speech_duyy.dat", "as"}};
        for (String[] f : files) {
            assertEquals("voice data " + f[1] + " v3", new String(Files.readAllBytes(new File(folder, f[0]).toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(speaking());
    }

    @Test
    public void eventRecords() throws Exception {
        // Clearing both static fields makes the client bind afresh in this test.
        ReflectionHelpers.setStaticField(ERServiceClient.class, "instance", null);
        ReflectionHelpers.setStaticField(ERServiceClient.class, "service", null);
        open(1, 10); // its first start binds the ER service
        // Records from the first start are cleared, so only those of the restart and the start of
        // speech are compared, in the order they were sent.
        ERService.records.clear();
        ctl.pause().stop();
        ctl.restart().resume();
        startSpeaking();
        assertEquals("[update:READER:, remove:READER:, add:READER:TTS]", ERService.records.toString());

        // without the service every send is dropped
        ReflectionHelpers.setStaticField(ERServiceClient.class, "instance", null);
        ReflectionHelpers.setStaticField(ERServiceClient.class, "service", null);
        // With the component unbindable, the client gets no service, and even a direct addRecord
        // leaves the list empty.
        shadowOf(app()).declareComponentUnbindable(new ComponentName("com.sellevia.ers", "com.sellevia.ers.ERService"));
        ERService.records.clear();
        ctl.pause().stop();
        ctl.restart().resume();
        ERServiceClient.getInstance(app()).addRecord("READER", "TTS");
        assertEquals("[]", ERService.records.toString());
        // Reset again so that later tests do not reuse the client that has no service.
        ReflectionHelpers.setStaticField(ERServiceClient.class, "instance", null);
    }
}
