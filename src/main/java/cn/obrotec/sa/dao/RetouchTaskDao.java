/*
 * Maps RetouchTask entities to the RETOUCH_TASK table for greenDAO's AbstractDao, keyed by a
 * caller-supplied text id. The eleven columns appear in one order in Properties, createTable,
 * bindValues and readEntity, with bind index ordinal + 1 and cursor column offset + ordinal. Dates
 * are stored as epoch milliseconds and the Integer fields as INTEGER. The DAO holds the DaoSession
 * and passes it to each entity it attaches, so RetouchTask.getCustomer can reach CustomerDao.
 */
package cn.obrotec.sa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table RETOUCH_TASK.
 */
public class RetouchTaskDao extends AbstractDao<RetouchTask, String> {

    public static final String TABLENAME = "RETOUCH_TASK";

    /**
     * Properties of entity RetouchTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        /**
         * Foreign key that RetouchTask.getCustomer loads through CustomerDao.
         */
        public final static Property CustomerId = new Property(1, Long.class, "customerId", false, "CUSTOMER_ID");
        public final static Property RemoteCustomerId = new Property(2, String.class, "remoteCustomerId", false, "REMOTE_CUSTOMER_ID");
        public final static Property HistoryCount = new Property(3, Integer.class, "historyCount", false, "HISTORY_COUNT");
        public final static Property ScheduleDate = new Property(4, java.util.Date.class, "scheduleDate", false, "SCHEDULE_DATE");
        public final static Property Reason = new Property(5, String.class, "reason", false, "REASON");
        public final static Property Status = new Property(6, String.class, "status", false, "STATUS");
        public final static Property Source = new Property(7, String.class, "source", false, "SOURCE");
        public final static Property TaskIndex = new Property(8, Integer.class, "taskIndex", false, "TASK_INDEX");
        public final static Property TaskConfig = new Property(9, String.class, "taskConfig", false, "TASK_CONFIG");
        public final static Property UserId = new Property(10, String.class, "userId", false, "USER_ID");
    };

    /**
     * Kept so attachEntity can give each RetouchTask the session it needs for getCustomer.
     */
    private DaoSession daoSession;

    public RetouchTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing RETOUCH_TASK table is kept unchanged.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only ID is NOT NULL; every other column, including CUSTOMER_ID, accepts NULL.
        db.execSQL("CREATE TABLE " + constraint + "'RETOUCH_TASK' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'CUSTOMER_ID' INTEGER," + // 1: customerId
                "'REMOTE_CUSTOMER_ID' TEXT," + // 2: remoteCustomerId
                "'HISTORY_COUNT' INTEGER," + // 3: historyCount
                "'SCHEDULE_DATE' INTEGER," + // 4: scheduleDate
                "'REASON' TEXT," + // 5: reason
                "'STATUS' TEXT," + // 6: status
                "'SOURCE' TEXT," + // 7: source
                "'TASK_INDEX' INTEGER," + // 8: taskIndex
                "'TASK_CONFIG' TEXT," + // 9: taskConfig
                "'USER_ID' TEXT);"); // 10: userId
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RetouchTask entity) {
        // Clearing first makes each null field below bind as SQL NULL, not as a value from a
        // previous entity on the same statement.
        stmt.clearBindings();
        // Bound without a null check into a NOT NULL column, so the id must be assigned before
        // saving.
        stmt.bindString(1, entity.getId());

        Long customerId = entity.getCustomerId();
        if (customerId != null) {
            stmt.bindLong(2, customerId);
        }

        String remoteCustomerId = entity.getRemoteCustomerId();
        if (remoteCustomerId != null) {
            stmt.bindString(3, remoteCustomerId);
        }

        Integer historyCount = entity.getHistoryCount();
        if (historyCount != null) {
            // The Integer widens to long for binding, and readEntity narrows it back with getInt.
            stmt.bindLong(4, historyCount);
        }

        java.util.Date scheduleDate = entity.getScheduleDate();
        if (scheduleDate != null) {
            // Bound as getTime() milliseconds, e.g. a Date 90000 ms after the epoch is stored as
            // 90000.
            stmt.bindLong(5, scheduleDate.getTime());
        }

        String reason = entity.getReason();
        if (reason != null) {
            stmt.bindString(6, reason);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(7, status);
        }

        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(8, source);
        }

        Integer taskIndex = entity.getTaskIndex();
        if (taskIndex != null) {
            stmt.bindLong(9, taskIndex);
        }

        String taskConfig = entity.getTaskConfig();
        if (taskConfig != null) {
            stmt.bindString(10, taskConfig);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(11, userId);
        }
    }

    @Override
    protected void attachEntity(RetouchTask entity) {
        // The base attach runs first, then the session is injected; without it, getCustomer throws
        // DaoException for entities attached here.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // ID is NOT NULL, so the key is read without an isNull test.
        return cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public RetouchTask readEntity(Cursor cursor, int offset) {
        RetouchTask entity = new RetouchTask();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RetouchTask entity, int offset) {
        // The id is read directly; every later column is checked with isNull so that SQL NULL
        // becomes a null field.
        entity.setId(cursor.getString(offset + 0));
        entity.setCustomerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRemoteCustomerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // The isNull check keeps a missing count null instead of turning it into 0.
        entity.setHistoryCount(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        // Rebuilds the Date from the stored milliseconds, reversing bindValues.
        entity.setScheduleDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setReason(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSource(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTaskIndex(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setTaskConfig(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUserId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(RetouchTask entity, long rowId) {
        // The text id is the key, so the SQLite row id is ignored and the entity is not changed.
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(RetouchTask entity) {
        // A null entity gives a null key rather than an exception.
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
