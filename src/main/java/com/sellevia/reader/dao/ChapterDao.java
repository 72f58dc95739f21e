/*
 * Maps Chapter objects to the CHAPTER table through the same greenDAO hooks as BookDao, with
 * columns, parameters and offsets all in Properties order. Only id and title may be NULL;
 * position, isRead and bookId are primitives in NOT NULL columns. BOOK_ID refers to a BOOK row's
 * _id by value only, because no foreign key is declared. Deleting a book therefore leaves its
 * chapters in place unless the caller removes them.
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

public class ChapterDao extends AbstractDao<Chapter, Long> {

    public static final String TABLENAME = "CHAPTER";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Position = new Property(2, int.class, "position", false, "POSITION");
        /**
         * SQLite has no boolean type, so IS_READ is stored as INTEGER 1 or 0.
         */
        public final static Property IsRead = new Property(3, boolean.class, "isRead", false, "IS_READ");
        public final static Property BookId = new Property(4, long.class, "bookId", false, "BOOK_ID");
    }

    public ChapterDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"CHAPTER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"POSITION\" INTEGER NOT NULL ," + // 2: position
                "\"IS_READ\" INTEGER NOT NULL ," + // 3: isRead
                "\"BOOK_ID\" INTEGER NOT NULL );"); // 4: bookId
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CHAPTER\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Chapter entity) {
        // Cleared first so that a null title is stored as NULL instead of keeping the previous
        // entity's bound title.
        stmt.clearBindings();
        if (entity.getId() != null) stmt.bindLong(1, entity.getId());
        if (entity.getTitle() != null) stmt.bindString(2, entity.getTitle());
        stmt.bindLong(3, entity.getPosition());
        // true is stored as 1 and false as 0. readEntity reads the value back with != 0, so any
        // nonzero stored value becomes true.
        stmt.bindLong(4, entity.getIsRead() ? 1L : 0L);
        // bookId is a primitive long, so a chapter whose book was never set is stored with BOOK_ID
        // 0, not NULL.
        stmt.bindLong(5, entity.getBookId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Chapter entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public Chapter readEntity(Cursor cursor, int offset) {
        Chapter entity = new Chapter();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Chapter entity, int offset) {
        // offset is the cursor column of _id. title, position, isRead and bookId follow at
        // offset+1 to offset+4.
        entity.setId(readKey(cursor, offset));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPosition(cursor.getInt(offset + 2));
        entity.setIsRead(cursor.getShort(offset + 3) != 0);
        entity.setBookId(cursor.getLong(offset + 4));
    }

    @Override
    protected final Long updateKeyAfterInsert(Chapter entity, long rowId) {
        // Writes the generated row id back into the Chapter so that it has a key right after
        // insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Chapter entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(Chapter entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
