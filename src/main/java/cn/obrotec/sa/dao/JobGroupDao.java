/*
 * Maps JobGroup entities, a text id and a name, to the JOB_GROUP table for greenDAO's AbstractDao.
 * createTable, bindValues, readEntity and the Properties ordinals share one column order: id at 0
 * and name at 1, with the bind index one above the ordinal. The caller supplies the id; SQLite
 * does not.
 */
package cn.obrotec.sa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table JOB_GROUP.
 */
public class JobGroupDao extends AbstractDao<JobGroup, String> {

    public static final String TABLENAME = "JOB_GROUP";

    /**
     * Properties of entity JobGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
    };

    public JobGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing JOB_GROUP table is left as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'JOB_GROUP' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'NAME' TEXT);"); // 1: name
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, JobGroup entity) {
        // Clearing first makes a null name bind as SQL NULL instead of a name from an earlier
        // entity.
        stmt.clearBindings();
        // Bound without a null check into a NOT NULL column, so the id must be set before insert
        // or update.
        stmt.bindString(1, entity.getId());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // ID is NOT NULL, so it is read without an isNull test.
        return cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public JobGroup readEntity(Cursor cursor, int offset) {
        JobGroup entity = new JobGroup();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, JobGroup entity, int offset) {
        entity.setId(cursor.getString(offset + 0));
        // Only the name can be NULL; it is mapped to a null field.
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(JobGroup entity, long rowId) {
        // Nothing is written back: the text key came with the entity and the SQLite row id is not
        // used.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(JobGroup entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
