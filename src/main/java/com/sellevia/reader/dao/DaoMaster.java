/*
 * Entry point to the schema. It registers both DAO classes so their configs land in daoConfigMap,
 * creates or drops both tables together, and hands out DaoSessions built from those configs.
 * DevOpenHelper ties the database file to SCHEMA_VERSION. On a version change it drops both tables
 * and recreates them, so stored books and chapters are lost.
 */
package com.sellevia.reader.dao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Raising this value makes DevOpenHelper run onUpgrade on the next open, which empties both
     * tables.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        BookDao.createTable(db, ifNotExists);
        ChapterDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        BookDao.dropTable(db, ifExists);
        ChapterDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(BookDao.class);
        registerDaoClass(ChapterDao.class);
    }

    public DaoSession newSession() {
        // With a Session identity scope, loading the same row twice within one session returns the
        // same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Drops all tables on upgrade. */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
