/*
 * install must run before an activity is built. It grants both storage permissions, points the
 * fake media store at the given books folder, and routes bindService for the TTS intent and the ER
 * service component to in-process binders. The resource server is a single static instance, so
 * startResourceServer stops any previous one first. idle drains the main looper so that posted
 * work has run before assertions.
 */
package com.sellevia.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sellevia.ers.ERService;
import com.sellevia.reader.tts.SelleviaTtsService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import host.MediaStoreProvider;
import host.ResourceServer;

/**
 * The host's part under Robolectric, for the start and the tests: what a device hands the app
 * (storage permission, the media store, the bound TTS and ER services, the resource server).
 */
public final class AppHost {
    public static final Intent TTS_INTENT = new Intent("com.sellevia.voice.ISelleviaTtsService").setPackage("com.sellevia.reader");
    private static ResourceServer server;

    public static void install(File books) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        host.setUnbindServiceCallsOnServiceDisconnected(false); // as a device: unbinding calls no onServiceDisconnected
        host.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider.root = books;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Binding to TTS_INTENT returns the binder of a Robolectric-created service, so
        // TtsService.Stub.asInterface finds the local object.
        host.setComponentNameAndServiceForBindServiceForIntent(TTS_INTENT, new ComponentName(app, SelleviaTtsService.class),
                Robolectric.setupService(SelleviaTtsService.class).onBind(TTS_INTENT));
        Intent er = new Intent().setComponent(new ComponentName("com.sellevia.ers", "com.sellevia.ers.ERService"));
        // The ER service is matched by explicit component, and its binder comes from a plain
        // instance rather than a Robolectric-managed service.
        host.setComponentNameAndServiceForBindServiceForIntent(er, er.getComponent(), new ERService().onBind(er));
    }

    /** Serves the five offline voice files under the given version at http://api.example/ (port 80). */
    public static synchronized void startResourceServer(int version) throws IOException {
        stopResourceServer();
        File folder = Files.createTempDirectory("tts").toFile();
        // Writes one small file per voice name with the version in its content; version 3 writes
        // "voice data f7 v3", so tests can tell versions apart.
        for (String name : new String[]{"text", "f7", "m15", "yyjw", "as"}) {
            Files.write(new File(folder, name).toPath(), ("voice data " + name + " v" + version).getBytes());
        }
        server = ResourceServer.start(folder, version, 80);
    }

    public static synchronized void stopResourceServer() {
        // Does nothing when no server is running, and it always leaves the field null.
        if (server != null) server.stop();
        server = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void screenshot(Activity activity, File out) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so the activity must already be laid out; a width
        // of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
