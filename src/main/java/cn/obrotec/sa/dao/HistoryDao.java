/*
 * Maps History entities to the HISTORY SQLite table in the same way as CustomerDao. Column ordinal
 * N sits at position N in CREATE TABLE, at SQL parameter N+1 in bindValues, and at cursor column
 * offset+N in readEntity. The DAO also keeps the session it was built with and, through
 * attachEntity, hands it to each History object greenDAO attaches. updateKeyAfterInsert copies the
 * SQLite rowid back into the entity after an insert.
 */
package cn.obrotec.sa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table HISTORY.
 */
public class HistoryDao extends AbstractDao<History, Long> {

    /**
     * Matches the literal used in createTable's SQL; both must change together.
     */
    public static final String TABLENAME = "HISTORY";

    /**
     * Properties of entity History.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals run 0 to 27 and must stay in step with createTable, bindValues and readEntity.
         * For example, DealPrice is ordinal 16: the seventeenth column, parameter 17, and
         * offset+16 on read.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RemoteId = new Property(1, String.class, "remoteId", false, "REMOTE_ID");
        /**
         * CustomerId and InsuranceId are Long and stored as INTEGER, while RemoteCustomerId and
         * the other remote ids are text. The table SQL declares no foreign keys, so the database
         * does not check these references.
         */
        public final static Property CustomerId = new Property(2, Long.class, "customerId", false, "CUSTOMER_ID");
        public final static Property RemoteCustomerId = new Property(3, String.class, "remoteCustomerId", false, "REMOTE_CUSTOMER_ID");
        public final static Property ContactOn = new Property(4, java.util.Date.class, "contactOn", false, "CONTACT_ON");
        public final static Property UserPhone = new Property(5, String.class, "userPhone", false, "USER_PHONE");
        public final static Property CustomerPhone = new Property(6, String.class, "customerPhone", false, "CUSTOMER_PHONE");
        public final static Property Description = new Property(7, String.class, "description", false, "DESCRIPTION");
        public final static Property Reason = new Property(8, String.class, "reason", false, "REASON");
        public final static Property RetouchOn = new Property(9, java.util.Date.class, "retouchOn", false, "RETOUCH_ON");
        public final static Property ShopVisitOn = new Property(10, java.util.Date.class, "shopVisitOn", false, "SHOP_VISIT_ON");
        /**
         * The three flags IsDeal, IsLost and IsWillingDeal, like IsSync, are Boolean values kept
         * in INTEGER columns as 1 or 0.
         */
        public final static Property IsDeal = new Property(11, Boolean.class, "isDeal", false, "IS_DEAL");
        public final static Property IsLost = new Property(12, Boolean.class, "isLost", false, "IS_LOST");
        public final static Property IsWillingDeal = new Property(13, Boolean.class, "isWillingDeal", false, "IS_WILLING_DEAL");
        public final static Property DealType = new Property(14, String.class, "dealType", false, "DEAL_TYPE");
        public final static Property DealCarNo = new Property(15, String.class, "dealCarNo", false, "DEAL_CAR_NO");
        public final static Property DealPrice = new Property(16, Integer.class, "dealPrice", false, "DEAL_PRICE");
        public final static Property ExpireOn = new Property(17, java.util.Date.class, "expireOn", false, "EXPIRE_ON");
        public final static Property LoseReason = new Property(18, String.class, "loseReason", false, "LOSE_REASON");
        public final static Property LoseReasonRemark = new Property(19, String.class, "loseReasonRemark", false, "LOSE_REASON_REMARK");
        public final static Property TrackState = new Property(20, String.class, "trackState", false, "TRACK_STATE");
        public final static Property RetouchTaskId = new Property(21, String.class, "retouchTaskId", false, "RETOUCH_TASK_ID");
        public final static Property ArriveTaskId = new Property(22, String.class, "arriveTaskId", false, "ARRIVE_TASK_ID");
        public final static Property InsuranceId = new Property(23, Long.class, "insuranceId", false, "INSURANCE_ID");
        public final static Property UserId = new Property(24, String.class, "userId", false, "USER_ID");
        public final static Property VoiceRecordId = new Property(25, String.class, "voiceRecordId", false, "VOICE_RECORD_ID");
        public final static Property RemoteVoiceRecordId = new Property(26, String.class, "remoteVoiceRecordId", false, "REMOTE_VOICE_RECORD_ID");
        public final static Property IsSync = new Property(27, Boolean.class, "isSync", false, "IS_SYNC");
    };

    /**
     * Set once in the constructor and passed to each attached History entity.
     */
    private DaoSession daoSession;

    public HistoryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // The base class receives the session too; the extra field is what attachEntity reads.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // An empty constraint makes CREATE fail if HISTORY already exists. "IF NOT EXISTS " skips
        // creation instead.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The table has no unique index, unlike CUSTOMER, so rows sharing a REMOTE_ID are
        // accepted. The _id INTEGER PRIMARY KEY column aliases the rowid and is filled by SQLite
        // when bound as NULL.
        db.execSQL("CREATE TABLE " + constraint + "'HISTORY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'REMOTE_ID' TEXT," + // 1: remoteId
                "'CUSTOMER_ID' INTEGER," + // 2: customerId
                "'REMOTE_CUSTOMER_ID' TEXT," + // 3: remoteCustomerId
                "'CONTACT_ON' INTEGER," + // 4: contactOn
                "'USER_PHONE' TEXT," + // 5: userPhone
                "'CUSTOMER_PHONE' TEXT," + // 6: customerPhone
                "'DESCRIPTION' TEXT," + // 7: description
                "'REASON' TEXT," + // 8: reason
                "'RETOUCH_ON' INTEGER," + // 9: retouchOn
                "'SHOP_VISIT_ON' INTEGER," + // 10: shopVisitOn
                "'IS_DEAL' INTEGER," + // 11: isDeal
                "'IS_LOST' INTEGER," + // 12: isLost
                "'IS_WILLING_DEAL' INTEGER," + // 13: isWillingDeal
                "'DEAL_TYPE' TEXT," + // 14: dealType
                "'DEAL_CAR_NO' TEXT," + // 15: dealCarNo
                "'DEAL_PRICE' INTEGER," + // 16: dealPrice
                "'EXPIRE_ON' INTEGER," + // 17: expireOn
                "'LOSE_REASON' TEXT," + // 18: loseReason
                "'LOSE_REASON_REMARK' TEXT," + // 19: loseReasonRemark
                "'TRACK_STATE' TEXT," + // 20: trackState
                "'RETOUCH_TASK_ID' TEXT," + // 21: retouchTaskId
                "'ARRIVE_TASK_ID' TEXT," + // 22: arriveTaskId
                "'INSURANCE_ID' INTEGER," + // 23: insuranceId
                "'USER_ID' TEXT," + // 24: userId
                "'VOICE_RECORD_ID' TEXT," + // 25: voiceRecordId
                "'REMOTE_VOICE_RECORD_ID' TEXT," + // 26: remoteVoiceRecordId
                "'IS_SYNC' INTEGER);"); // 27: isSync
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, History entity) {
        // Clearing resets all parameters to NULL, so a null field below stays NULL instead of
        // keeping the value bound for an earlier entity.
        stmt.clearBindings();

        // Leaving parameter 1 unbound for a null id lets SQLite assign a rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String remoteId = entity.getRemoteId();
        if (remoteId != null) {
            stmt.bindString(2, remoteId);
        }

        // A Long reference id binds as a number at parameter 3, ordinal 2 plus one.
        Long customerId = entity.getCustomerId();
        if (customerId != null) {
            stmt.bindLong(3, customerId);
        }

        String remoteCustomerId = entity.getRemoteCustomerId();
        if (remoteCustomerId != null) {
            stmt.bindString(4, remoteCustomerId);
        }

        // Timestamps are stored as epoch milliseconds; a Date whose getTime() is 5000 is written
        // as 5000.
        java.util.Date contactOn = entity.getContactOn();
        if (contactOn != null) {
            stmt.bindLong(5, contactOn.getTime());
        }

        String userPhone = entity.getUserPhone();
        if (userPhone != null) {
            stmt.bindString(6, userPhone);
        }

        String customerPhone = entity.getCustomerPhone();
        if (customerPhone != null) {
            stmt.bindString(7, customerPhone);
        }

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(8, description);
        }

        String reason = entity.getReason();
        if (reason != null) {
            stmt.bindString(9, reason);
        }

        java.util.Date retouchOn = entity.getRetouchOn();
        if (retouchOn != null) {
            stmt.bindLong(10, retouchOn.getTime());
        }

        java.util.Date shopVisitOn = entity.getShopVisitOn();
        if (shopVisitOn != null) {
            stmt.bindLong(11, shopVisitOn.getTime());
        }

        // true binds 1 and false binds 0, so queries on the flag compare against those numbers.
        Boolean isDeal = entity.getIsDeal();
        if (isDeal != null) {
            stmt.bindLong(12, isDeal ? 1l: 0l);
        }

        Boolean isLost = entity.getIsLost();
        if (isLost != null) {
            stmt.bindLong(13, isLost ? 1l: 0l);
        }

        Boolean isWillingDeal = entity.getIsWillingDeal();
        if (isWillingDeal != null) {
            stmt.bindLong(14, isWillingDeal ? 1l: 0l);
        }

        String dealType = entity.getDealType();
        if (dealType != null) {
            stmt.bindString(15, dealType);
        }

        String dealCarNo = entity.getDealCarNo();
        if (dealCarNo != null) {
            stmt.bindString(16, dealCarNo);
        }

        // The Integer is unboxed and widened to long; null leaves the column NULL.
        Integer dealPrice = entity.getDealPrice();
        if (dealPrice != null) {
            stmt.bindLong(17, dealPrice);
        }

        java.util.Date expireOn = entity.getExpireOn();
        if (expireOn != null) {
            stmt.bindLong(18, expireOn.getTime());
        }

        String loseReason = entity.getLoseReason();
        if (loseReason != null) {
            stmt.bindString(19, loseReason);
        }

        String loseReasonRemark = entity.getLoseReasonRemark();
        if (loseReasonRemark != null) {
            stmt.bindString(20, loseReasonRemark);
        }

        String trackState = entity.getTrackState();
        if (trackState != null) {
            stmt.bindString(21, trackState);
        }

        String retouchTaskId = entity.getRetouchTaskId();
        if (retouchTaskId != null) {
            stmt.bindString(22, retouchTaskId);
        }

        String arriveTaskId = entity.getArriveTaskId();
        if (arriveTaskId != null) {
            stmt.bindString(23, arriveTaskId);
        }

        Long insuranceId = entity.getInsuranceId();
        if (insuranceId != null) {
            stmt.bindLong(24, insuranceId);
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(25, userId);
        }

        String voiceRecordId = entity.getVoiceRecordId();
        if (voiceRecordId != null) {
            stmt.bindString(26, voiceRecordId);
        }

        String remoteVoiceRecordId = entity.getRemoteVoiceRecordId();
        if (remoteVoiceRecordId != null) {
            stmt.bindString(27, remoteVoiceRecordId);
        }

        // Final parameter 28 matches the last ordinal 27; adding a column means extending this
        // sequence and the SQL together.
        Boolean isSync = entity.getIsSync();
        if (isSync != null) {
            stmt.bindLong(28, isSync ? 1l: 0l);
        }
    }

    /**
     * Runs when greenDAO attaches an entity to this DAO. The base class does its own bookkeeping
     * first, then the entity gets the session so it can use the session's other DAOs.
     */
    @Override
    protected void attachEntity(History entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the primary key at offset+0, returning null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public History readEntity(Cursor cursor, int offset) {
        // Delegates to the filling overload, so fresh and reused entities are read through one
        // mapping.
        History entity = new History();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, History entity, int offset) {
        // Reads columns relative to offset, so the same code works when this entity's columns
        // start later in a wider row. Each NULL column sets the field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRemoteId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCustomerId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRemoteCustomerId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContactOn(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setUserPhone(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCustomerPhone(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDescription(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setReason(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setRetouchOn(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setShopVisitOn(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        // getShort(...) != 0 turns 0 into false and any other value into true; a NULL column stays
        // null rather than false.
        entity.setIsDeal(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setIsLost(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setIsWillingDeal(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setDealType(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setDealCarNo(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setDealPrice(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setExpireOn(cursor.isNull(offset + 17) ? null : new java.util.Date(cursor.getLong(offset + 17)));
        entity.setLoseReason(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLoseReasonRemark(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setTrackState(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setRetouchTaskId(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setArriveTaskId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setInsuranceId(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setUserId(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setVoiceRecordId(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setRemoteVoiceRecordId(cursor.isNull(offset + 26) ? null : cursor.getString(offset + 26));
        // Ends at offset+27, the last of the 28 columns declared in createTable.
        entity.setIsSync(cursor.isNull(offset + 27) ? null : cursor.getShort(offset + 27) != 0);
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(History entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity's id and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(History entity) {
        // A null entity gives a null key, with no exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // true allows History rows to be changed through update calls.
        return true;
    }

}
