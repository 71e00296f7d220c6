/*
 * Maps InsuranceCompany entities to the INSURANCE_COMPANY table for greenDAO's AbstractDao, keyed
 * by a text id. createTable builds the table and bindValues writes an entity into an insert or
 * update statement. readEntity and readKey rebuild entities and keys from a cursor row.
 * Properties, the createTable column list, the bind indexes and the cursor offsets share one
 * column order, so changing one means changing all.
 */
package cn.obrotec.sa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table INSURANCE_COMPANY.
 */
public class InsuranceCompanyDao extends AbstractDao<InsuranceCompany, String> {

    public static final String TABLENAME = "INSURANCE_COMPANY";

    /**
     * Properties of entity InsuranceCompany.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal; the bind index is ordinal + 1 and the cursor
         * column is offset + ordinal.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property UserId = new Property(2, String.class, "userId", false, "USER_ID");
    };

    public InsuranceCompanyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'INSURANCE_COMPANY' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'USER_ID' TEXT);"); // 2: userId
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, InsuranceCompany entity) {
        // Clearing first means a null name or userId is written as SQL NULL, not as a value bound
        // for an earlier entity on the same statement.
        stmt.clearBindings();
        // The id is bound without a null check and the column is NOT NULL, so the id must be set
        // before saving.
        stmt.bindString(1, entity.getId());

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(3, userId);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // No isNull check is needed, since ID is NOT NULL.
        return cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public InsuranceCompany readEntity(Cursor cursor, int offset) {
        InsuranceCompany entity = new InsuranceCompany();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, InsuranceCompany entity, int offset) {
        entity.setId(cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUserId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(InsuranceCompany entity, long rowId) {
        // The key is the entity's own text id, so the SQLite row id is ignored and nothing is
        // written back.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(InsuranceCompany entity) {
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
