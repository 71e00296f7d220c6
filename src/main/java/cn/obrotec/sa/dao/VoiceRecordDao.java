/*
 * Maps VoiceRecord objects to rows of the VOICE_RECORD table through greenDAO's AbstractDao, using
 * the record name as the text key. createTable builds the table, bindValues writes a record into a
 * prepared statement, and the readEntity methods fill a record from a cursor row starting at an
 * offset. The two Boolean flags are stored as INTEGER 0 or 1, and a null flag is stored as NULL.
 */
package cn.obrotec.sa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table VOICE_RECORD.
 */
public class VoiceRecordDao extends AbstractDao<VoiceRecord, String> {

    public static final String TABLENAME = "VOICE_RECORD";

    /**
     * Properties of entity VoiceRecord.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The name is the primary key, so two records with the same name share one row.
         */
        public final static Property Name = new Property(0, String.class, "name", true, "NAME");
        public final static Property Duration = new Property(1, Integer.class, "duration", false, "DURATION");
        public final static Property IsUploaded = new Property(2, Boolean.class, "isUploaded", false, "IS_UPLOADED");
        public final static Property PlayUrl = new Property(3, String.class, "playUrl", false, "PLAY_URL");
        public final static Property IsSync = new Property(4, Boolean.class, "isSync", false, "IS_SYNC");
    };

    public VoiceRecordDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite has no boolean type, so both flags are INTEGER columns.
        db.execSQL("CREATE TABLE " + constraint + "'VOICE_RECORD' (" + //
                "'NAME' TEXT PRIMARY KEY NOT NULL ," + // 0: name
                "'DURATION' INTEGER," + // 1: duration
                "'IS_UPLOADED' INTEGER," + // 2: isUploaded
                "'PLAY_URL' TEXT," + // 3: playUrl
                "'IS_SYNC' INTEGER);"); // 4: isSync
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, VoiceRecord entity) {
        // Clearing first keeps values bound for an earlier record out of the slots this record
        // leaves null.
        stmt.clearBindings();
        // The NOT NULL key is bound without a check, so the name must be set before saving.
        stmt.bindString(1, entity.getName());

        Integer duration = entity.getDuration();
        if (duration != null) {
            // The Integer is unboxed and widened to long for bindLong.
            stmt.bindLong(2, duration);
        }

        Boolean isUploaded = entity.getIsUploaded();
        if (isUploaded != null) {
            // true binds as 1 and false as 0; a null flag skips the bind and is stored as NULL.
            stmt.bindLong(3, isUploaded ? 1l: 0l);
        }

        String playUrl = entity.getPlayUrl();
        if (playUrl != null) {
            stmt.bindString(4, playUrl);
        }

        Boolean isSync = entity.getIsSync();
        if (isSync != null) {
            stmt.bindLong(5, isSync ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public VoiceRecord readEntity(Cursor cursor, int offset) {
        VoiceRecord entity = new VoiceRecord();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, VoiceRecord entity, int offset) {
        entity.setName(cursor.getString(offset + 0));
        // A NULL duration stays null instead of being read as 0.
        entity.setDuration(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        // Any nonzero value reads as true: 1 gives true, 0 gives false and NULL gives null.
        entity.setIsUploaded(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setPlayUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsSync(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(VoiceRecord entity, long rowId) {
        // The key is the name the caller set, so the SQLite row id is not used.
        return entity.getName();
    }

    /** @inheritdoc */
    @Override
    public String getKey(VoiceRecord entity) {
        if(entity != null) {
            return entity.getName();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Stored records may be updated in place by name.
        return true;
    }

}
