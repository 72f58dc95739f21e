/*
 * Maps Book objects to the BOOK table through the hooks greenDAO's AbstractDao calls. createTable
 * and dropTable manage the schema, bindValues writes a Book into an insert or update statement,
 * readEntity rebuilds a Book from a cursor row, and the key methods let the base class track ids.
 * Property ordinals, columns, 1-based statement parameters and cursor offsets all follow one
 * order, from id first to currentPosition last. Adding or moving a field therefore means changing
 * Properties, createTable, bindValues and readEntity together.
 */
package com.sellevia.reader.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class BookDao extends AbstractDao<Book, Long> {

    public static final String TABLENAME = "BOOK";

    /**
     * Ordinals 0 to 8 are the column order. The fourth argument marks id as the primary key, and
     * the last argument is the SQL column name.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookName = new Property(1, String.class, "bookName", false, "BOOK_NAME");
        public final static Property BookPath = new Property(2, String.class, "bookPath", false, "BOOK_PATH");
        public final static Property CharSet = new Property(3, String.class, "charSet", false, "CHAR_SET");
        public final static Property Description = new Property(4, String.class, "description", false, "DESCRIPTION");
        public final static Property BookImagePath = new Property(5, String.class, "bookImagePath", false, "BOOK_IMAGE_PATH");
        public final static Property ProcessStatus = new Property(6, int.class, "processStatus", false, "PROCESS_STATUS");
        public final static Property CurrentChapter = new Property(7, Integer.class, "currentChapter", false, "CURRENT_CHAPTER");
        public final static Property CurrentPosition = new Property(8, Integer.class, "currentPosition", false, "CURRENT_POSITION");
    }

    public BookDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * With ifNotExists true, the call does nothing on a database that already has BOOK.
     * DevOpenHelper passes false because it only creates tables on a fresh database or right after
     * dropping them.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. PROCESS_STATUS is NOT
        // NULL to match the primitive int field.
        db.execSQL("CREATE TABLE " + constraint + "\"BOOK\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BOOK_NAME\" TEXT," + // 1: bookName
                "\"BOOK_PATH\" TEXT," + // 2: bookPath
                "\"CHAR_SET\" TEXT," + // 3: charSet
                "\"DESCRIPTION\" TEXT," + // 4: description
                "\"BOOK_IMAGE_PATH\" TEXT," + // 5: bookImagePath
                "\"PROCESS_STATUS\" INTEGER NOT NULL ," + // 6: processStatus
                "\"CURRENT_CHAPTER\" INTEGER," + // 7: currentChapter
                "\"CURRENT_POSITION\" INTEGER);"); // 8: currentPosition
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BOOK\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Book entity) {
        // The statement is reused across entities, and null fields are skipped below. Without
        // clearing first, a skipped parameter would keep the previous entity's value instead of
        // becoming NULL.
        stmt.clearBindings();
        // Parameter n holds Property ordinal n-1. A null id leaves parameter 1 NULL, so SQLite
        // assigns the key on insert.
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getBookName() != null) stmt.bindString(2, entity.getBookName());
        if (entity.getBookPath() != null) stmt.bindString(3, entity.getBookPath());
        if (entity.getCharSet() != null) stmt.bindString(4, entity.getCharSet());
        if (entity.getDescription() != null) stmt.bindString(5, entity.getDescription());
        if (entity.getBookImagePath() != null) stmt.bindString(6, entity.getBookImagePath());
        // Bound without a null check because an int cannot be null.
        stmt.bindLong(7, entity.getProcessStatus());
        if (entity.getCurrentChapter() != null) stmt.bindLong(8, entity.getCurrentChapter());
        if (entity.getCurrentPosition() != null) stmt.bindLong(9, entity.getCurrentPosition());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Book entity) {
        // Wraps the raw SQLiteStatement so that both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column holding _id. The other fields follow at offset+1 to offset+8
        // in Properties order.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Book readEntity(Cursor cursor, int offset) {
        Book entity = new Book();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Book entity, int offset) {
        // A NULL column gives a null field: a row whose CURRENT_CHAPTER is NULL leaves
        // getCurrentChapter() null rather than 0.
        entity.setId(readKey(cursor, offset));
        entity.setBookName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBookPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCharSet(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDescription(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBookImagePath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // No null check, since the column is declared NOT NULL.
        entity.setProcessStatus(cursor.getInt(offset + 6));
        entity.setCurrentChapter(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setCurrentPosition(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
    }

    @Override
    protected final Long updateKeyAfterInsert(Book entity, long rowId) {
        // Writes the generated row id back, so the caller's Book has its key right after insert;
        // for example, the first insert into an empty table sets id to 1.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Book entity) {
        // Returns null both for a null entity and for a Book that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Book entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets the base class write into existing Book objects, for example the key
        // set by updateKeyAfterInsert.
        return true;
    }
}
