/*
 * Maps User objects to rows of the eight-column USER table through greenDAO's AbstractDao, keyed
 * by the text id. createTable builds the table, bindValues writes a user into a prepared
 * statement, and the readEntity methods fill a User from a cursor row starting at an offset. Each
 * column keeps one position across Properties, the CREATE statement, bindValues and readEntity, so
 * a new column must be added in the same place in all four.
 */
package cn.obrotec.sa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table USER.
 */
public class UserDao extends AbstractDao<User, String> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the cursor position past the offset, and the bind index is the ordinal
         * plus one; ROLES, ordinal 7, binds at 8 and is read at offset + 7.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Phone = new Property(2, String.class, "phone", false, "PHONE");
        public final static Property Image = new Property(3, String.class, "image", false, "IMAGE");
        public final static Property CompanyId = new Property(4, String.class, "companyId", false, "COMPANY_ID");
        public final static Property CompanyName = new Property(5, String.class, "companyName", false, "COMPANY_NAME");
        public final static Property MonitorLevel = new Property(6, String.class, "monitorLevel", false, "MONITOR_LEVEL");
        public final static Property Roles = new Property(7, String.class, "roles", false, "ROLES");
    };

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column is TEXT, and only ID is declared NOT NULL, so each other field may be
        // stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'PHONE' TEXT," + // 2: phone
                "'IMAGE' TEXT," + // 3: image
                "'COMPANY_ID' TEXT," + // 4: companyId
                "'COMPANY_NAME' TEXT," + // 5: companyName
                "'MONITOR_LEVEL' TEXT," + // 6: monitorLevel
                "'ROLES' TEXT);"); // 7: roles
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // Clearing first keeps a value bound for an earlier user from leaking into a slot this
        // user leaves null.
        stmt.clearBindings();
        // Bound unchecked, so the id must be set before the user is saved.
        stmt.bindString(1, entity.getId());

        // Each optional field is bound only when non-null; a skipped slot stays unbound and is
        // stored as NULL.
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(3, phone);
        }

        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(4, image);
        }

        String companyId = entity.getCompanyId();
        if (companyId != null) {
            stmt.bindString(5, companyId);
        }

        String companyName = entity.getCompanyName();
        if (companyName != null) {
            stmt.bindString(6, companyName);
        }

        String monitorLevel = entity.getMonitorLevel();
        if (monitorLevel != null) {
            stmt.bindString(7, monitorLevel);
        }

        String roles = entity.getRoles();
        if (roles != null) {
            stmt.bindString(8, roles);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, read at offset + 0.
        return cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        User entity = new User();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // ID is NOT NULL, so it is read without an isNull check.
        entity.setId(cursor.getString(offset + 0));
        // Each nullable column is checked with isNull first, so a stored NULL becomes a null field
        // rather than a value read from the cursor.
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhone(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCompanyId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCompanyName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMonitorLevel(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setRoles(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(User entity, long rowId) {
        // The key is the id the caller set, so the SQLite row id is not used.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(User entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Stored users may be updated in place by key.
        return true;
    }

}
