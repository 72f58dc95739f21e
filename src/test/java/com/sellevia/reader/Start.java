/*
 * Starts the app under Robolectric with native graphics. It installs the app host over a books
 * folder and starts its resource server, then builds the launcher activity named in the manifest.
 * Once the main looper is idle it saves a screenshot and stops the server.
 */
package com.sellevia.reader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: the host's part, then the manifest's launcher activity, and
 * a screenshot of what it shows in target/screen.png. -Dbooks=DIR is the media store's folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String books = System.getProperty("books");
        // A missing or empty books property falls back to a new temporary folder.
        AppHost.install(books == null || books.isEmpty() ? Files.createTempDirectory("books").toFile() : new File(books));
        AppHost.startResourceServer(1);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the launcher's class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        AppHost.idle();
        AppHost.screenshot(activity, new File("target/screen.png"));
        System.out.println("started " + type.getSimpleName() + "; screenshot: target/screen.png");
        AppHost.stopResourceServer();
    }
}
