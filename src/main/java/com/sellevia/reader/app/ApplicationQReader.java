/*
 * Sets up process-wide state at start-up. It stores itself as the static instance, initialises
 * PreferenceStore under "reader_prefs" and opens the greenDAO session on "reader.db", which
 * classes such as PageWidget reach through getInstance().getDaoSession().
 */
package com.sellevia.reader.app;

import android.app.Application;

import com.sellevia.reader.dao.DaoMaster;
import com.sellevia.reader.dao.DaoSession;

import unnamed.PreferenceStore;
import unnamed.TtsService;

public class ApplicationQReader extends Application {
    public static ApplicationQReader instance;
    private static TtsService ttsService;
    private DaoSession daoSession;

    public static ApplicationQReader getInstance() {
        return instance;
    }

    public static TtsService getTtsService() {
        return ttsService;
    }

    public static void setTtsService(TtsService service) {
        ttsService = service;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance() returns null until this line has run.
        instance = this;
        PreferenceStore.init(this, "reader_prefs");
        // Tables are created on first open by DevOpenHelper.onCreate.
        daoSession = new DaoMaster(new DaoMaster.DevOpenHelper(this, "reader.db").getWritableDb()).newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
