package cn.obrotec.sa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table ARRIVE_TASK.
 */
public class ArriveTaskDao extends AbstractDao<ArriveTask, String> {

    public static final String TABLENAME = "ARRIVE_TASK";

    /**
     * Properties of entity ArriveTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property CustomerId = new Property(1, Long.class, "customerId", false, "CUSTOMER_ID");
        public final static Property RemoteCustomerId = new Property(2, String.class, "remoteCustomerId", false, "REMOTE_CUSTOMER_ID");
        public final static Property ScheduleDate = new Property(3, java.util.Date.class, "scheduleDate", false, "SCHEDULE_DATE");
        public final static Property HistoryCount = new Property(4, Integer.class, "historyCount", false, "HISTORY_COUNT");
        public final static Property UserId = new Property(5, String.class, "userId", false, "USER_ID");
    };

    private DaoSession daoSession;

    public ArriveTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ARRIVE_TASK' (" + //
                "'ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'CUSTOMER_ID' INTEGER," + // 1: customerId
                "'REMOTE_CUSTOMER_ID' TEXT," + // 2: remoteCustomerId
                "'SCHEDULE_DATE' INTEGER," + // 3: scheduleDate
                "'HISTORY_COUNT' INTEGER," + // 4: historyCount
                "'USER_ID' TEXT);"); // 5: userId
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ArriveTask entity) {
        stmt.clearBindings();
        stmt.bindString(1, entity.getId());

        Long customerId = entity.getCustomerId();
        if (customerId != null) {
            stmt.bindLong(2, customerId);
        }

        String remoteCustomerId = entity.getRemoteCustomerId();
        if (remoteCustomerId != null) {
            stmt.bindString(3, remoteCustomerId);
        }

        java.util.Date scheduleDate = entity.getScheduleDate();
        if (scheduleDate != null) {
            stmt.bindLong(4, scheduleDate.getTime());
        }

        Integer historyCount = entity.getHistoryCount();
        if (historyCount != null) {
            stmt.bindLong(5, historyCount);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(6, userId);
        }
    }

    @Override
    protected void attachEntity(ArriveTask entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ArriveTask readEntity(Cursor cursor, int offset) {
        ArriveTask entity = new ArriveTask();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ArriveTask entity, int offset) {
        entity.setId(cursor.getString(offset + 0));
        entity.setCustomerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRemoteCustomerId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setScheduleDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setHistoryCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setUserId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(ArriveTask entity, long rowId) {
        return entity.getId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(ArriveTask entity) {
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
