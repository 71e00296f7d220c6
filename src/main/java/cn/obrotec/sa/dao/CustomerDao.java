/*
 * Maps Customer entities to the CUSTOMER SQLite table through greenDAO. The nested Properties
 * describe each column by ordinal, and createTable builds the table plus a unique index on
 * REMOTE_ID and USER_ID. bindValues writes an entity into an insert or update statement, and
 * readKey and readEntity rebuild keys and entities from a query cursor. These four places share
 * one column order: ordinal N is the Nth column in CREATE TABLE counting from zero, SQL parameter
 * N+1, and cursor column offset+N. After an insert, updateKeyAfterInsert stores the new row id
 * back in the entity.
 */
package cn.obrotec.sa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CUSTOMER.
 */
public class CustomerDao extends AbstractDao<Customer, Long> {

    /**
     * Table name used by createTable's SQL; the SQL repeats it as a literal, so a rename has to
     * change both.
     */
    public static final String TABLENAME = "CUSTOMER";

    /**
     * Properties of entity Customer.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property carries its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal has to match the column's position in createTable and the offsets used
         * in bindValues and readEntity. For example, Phone is ordinal 4, so it is the fifth
         * column, bound as parameter 5 and read at offset+4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RemoteId = new Property(1, String.class, "remoteId", false, "REMOTE_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Age = new Property(3, String.class, "age", false, "AGE");
        public final static Property Phone = new Property(4, String.class, "phone", false, "PHONE");
        public final static Property Sex = new Property(5, String.class, "sex", false, "SEX");
        public final static Property Job = new Property(6, String.class, "job", false, "JOB");
        public final static Property ConsultantId = new Property(7, String.class, "consultantId", false, "CONSULTANT_ID");
        public final static Property Consultant = new Property(8, String.class, "consultant", false, "CONSULTANT");
        public final static Property CarType = new Property(9, String.class, "carType", false, "CAR_TYPE");
        public final static Property CarNumber = new Property(10, String.class, "carNumber", false, "CAR_NUMBER");
        /**
         * Date properties are stored as INTEGER millisecond timestamps rather than text; see
         * bindValues and readEntity for the conversion.
         */
        public final static Property PurchasedOn = new Property(11, java.util.Date.class, "purchasedOn", false, "PURCHASED_ON");
        public final static Property InsurancePreEndOn = new Property(12, java.util.Date.class, "insurancePreEndOn", false, "INSURANCE_PRE_END_ON");
        public final static Property InsurancePreEndOnMonth = new Property(13, Integer.class, "insurancePreEndOnMonth", false, "INSURANCE_PRE_END_ON_MONTH");
        public final static Property InsuranceEndOn = new Property(14, java.util.Date.class, "insuranceEndOn", false, "INSURANCE_END_ON");
        public final static Property InsuranceEndOnMonth = new Property(15, Integer.class, "insuranceEndOnMonth", false, "INSURANCE_END_ON_MONTH");
        public final static Property InsuranceCompany = new Property(16, String.class, "insuranceCompany", false, "INSURANCE_COMPANY");
        public final static Property InsurancePrice = new Property(17, Integer.class, "insurancePrice", false, "INSURANCE_PRICE");
        public final static Property CustomerLevel = new Property(18, String.class, "customerLevel", false, "CUSTOMER_LEVEL");
        public final static Property LatestTrackState = new Property(19, String.class, "latestTrackState", false, "LATEST_TRACK_STATE");
        public final static Property LatestTrackDate = new Property(20, java.util.Date.class, "latestTrackDate", false, "LATEST_TRACK_DATE");
        public final static Property HistoryCount = new Property(21, Integer.class, "historyCount", false, "HISTORY_COUNT");
        public final static Property CreatedOn = new Property(22, java.util.Date.class, "createdOn", false, "CREATED_ON");
        public final static Property ModifiedOn = new Property(23, java.util.Date.class, "modifiedOn", false, "MODIFIED_ON");
        public final static Property UserId = new Property(24, String.class, "userId", false, "USER_ID");
        /**
         * The Boolean property is kept in an INTEGER column as 1 or 0.
         */
        public final static Property IsSync = new Property(25, Boolean.class, "isSync", false, "IS_SYNC");
    };

    /**
     * Unlike HistoryDao, this DAO keeps no session reference and does not override attachEntity,
     * so loaded Customer objects are not handed the session.
     */
    public CustomerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space in "IF NOT EXISTS " keeps the SQL well formed. With an empty string,
        // creating an existing table or index raises an SQLite error instead of being skipped.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY makes the id an alias of SQLite's rowid, so a NULL id on
        // insert gets a fresh rowid. The unique index on (REMOTE_ID, USER_ID) rejects a second row
        // with the same non-null pair. SQLite treats NULLs as distinct in unique indexes, so rows
        // lacking either value do not collide.
        db.execSQL("CREATE TABLE " + constraint + "'CUSTOMER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'REMOTE_ID' TEXT," + // 1: remoteId
                "'NAME' TEXT," + // 2: name
                "'AGE' TEXT," + // 3: age
                "'PHONE' TEXT," + // 4: phone
                "'SEX' TEXT," + // 5: sex
                "'JOB' TEXT," + // 6: job
                "'CONSULTANT_ID' TEXT," + // 7: consultantId
                "'CONSULTANT' TEXT," + // 8: consultant
                "'CAR_TYPE' TEXT," + // 9: carType
                "'CAR_NUMBER' TEXT," + // 10: carNumber
                "'PURCHASED_ON' INTEGER," + // 11: purchasedOn
                "'INSURANCE_PRE_END_ON' INTEGER," + // 12: insurancePreEndOn
                "'INSURANCE_PRE_END_ON_MONTH' INTEGER," + // 13: insurancePreEndOnMonth
                "'INSURANCE_END_ON' INTEGER," + // 14: insuranceEndOn
                "'INSURANCE_END_ON_MONTH' INTEGER," + // 15: insuranceEndOnMonth
                "'INSURANCE_COMPANY' TEXT," + // 16: insuranceCompany
                "'INSURANCE_PRICE' INTEGER," + // 17: insurancePrice
                "'CUSTOMER_LEVEL' TEXT," + // 18: customerLevel
                "'LATEST_TRACK_STATE' TEXT," + // 19: latestTrackState
                "'LATEST_TRACK_DATE' INTEGER," + // 20: latestTrackDate
                "'HISTORY_COUNT' INTEGER," + // 21: historyCount
                "'CREATED_ON' INTEGER," + // 22: createdOn
                "'MODIFIED_ON' INTEGER," + // 23: modifiedOn
                "'USER_ID' TEXT," + // 24: userId
                "'IS_SYNC' INTEGER);"); // 25: isSync
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "UNIQUE_INDEX_REMOTE_ID_USER_ID ON CUSTOMER" +
                " (REMOTE_ID,USER_ID);");
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Customer entity) {
        // The statement object is reused across entities. Clearing first turns every parameter
        // skipped below into NULL, instead of leaving the previous entity's value in place.
        stmt.clearBindings();

        // A null id leaves parameter 1 NULL, which lets SQLite assign the rowid on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Parameter index is the property ordinal plus one because SQLite binding is 1-based:
        // RemoteId has ordinal 1 and binds to 2.
        String remoteId = entity.getRemoteId();
        if (remoteId != null) {
            stmt.bindString(2, remoteId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String age = entity.getAge();
        if (age != null) {
            stmt.bindString(4, age);
        }

        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(5, phone);
        }

        String sex = entity.getSex();
        if (sex != null) {
            stmt.bindString(6, sex);
        }

        String job = entity.getJob();
        if (job != null) {
            stmt.bindString(7, job);
        }

        String consultantId = entity.getConsultantId();
        if (consultantId != null) {
            stmt.bindString(8, consultantId);
        }

        String consultant = entity.getConsultant();
        if (consultant != null) {
            stmt.bindString(9, consultant);
        }

        String carType = entity.getCarType();
        if (carType != null) {
            stmt.bindString(10, carType);
        }

        String carNumber = entity.getCarNumber();
        if (carNumber != null) {
            stmt.bindString(11, carNumber);
        }

        // Dates are written as epoch milliseconds from getTime(); a Date with getTime() of 1000 is
        // stored as 1000.
        java.util.Date purchasedOn = entity.getPurchasedOn();
        if (purchasedOn != null) {
            stmt.bindLong(12, purchasedOn.getTime());
        }

        java.util.Date insurancePreEndOn = entity.getInsurancePreEndOn();
        if (insurancePreEndOn != null) {
            stmt.bindLong(13, insurancePreEndOn.getTime());
        }

        // Integer values are auto-unboxed and widened to long for bindLong; a null Integer is
        // skipped here, so the column stays NULL.
        Integer insurancePreEndOnMonth = entity.getInsurancePreEndOnMonth();
        if (insurancePreEndOnMonth != null) {
            stmt.bindLong(14, insurancePreEndOnMonth);
        }

        java.util.Date insuranceEndOn = entity.getInsuranceEndOn();
        if (insuranceEndOn != null) {
            stmt.bindLong(15, insuranceEndOn.getTime());
        }

        Integer insuranceEndOnMonth = entity.getInsuranceEndOnMonth();
        if (insuranceEndOnMonth != null) {
            stmt.bindLong(16, insuranceEndOnMonth);
        }

        String insuranceCompany = entity.getInsuranceCompany();
        if (insuranceCompany != null) {
            stmt.bindString(17, insuranceCompany);
        }

        Integer insurancePrice = entity.getInsurancePrice();
        if (insurancePrice != null) {
            stmt.bindLong(18, insurancePrice);
        }

        String customerLevel = entity.getCustomerLevel();
        if (customerLevel != null) {
            stmt.bindString(19, customerLevel);
        }

        String latestTrackState = entity.getLatestTrackState();
        if (latestTrackState != null) {
            stmt.bindString(20, latestTrackState);
        }

        java.util.Date latestTrackDate = entity.getLatestTrackDate();
        if (latestTrackDate != null) {
            stmt.bindLong(21, latestTrackDate.getTime());
        }

        Integer historyCount = entity.getHistoryCount();
        if (historyCount != null) {
            stmt.bindLong(22, historyCount);
        }

        java.util.Date createdOn = entity.getCreatedOn();
        if (createdOn != null) {
            stmt.bindLong(23, createdOn.getTime());
        }

        java.util.Date modifiedOn = entity.getModifiedOn();
        if (modifiedOn != null) {
            stmt.bindLong(24, modifiedOn.getTime());
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(25, userId);
        }

        // Booleans are stored as 1 for true and 0 for false; null stays NULL.
        Boolean isSync = entity.getIsSync();
        if (isSync != null) {
            stmt.bindLong(26, isSync ? 1l: 0l);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The primary key is column 0 of the entity's block, so the key is read at offset+0 and a
        // NULL becomes a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Customer readEntity(Cursor cursor, int offset) {
        // Builds a fresh Customer and fills it through the three-argument overload, so both read
        // paths share one column mapping.
        Customer entity = new Customer();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Customer entity, int offset) {
        // offset is where this entity's columns start in the cursor row, which need not be 0 when
        // the row also holds other columns. Every NULL column becomes a null field rather than 0
        // or an empty string.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRemoteId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAge(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPhone(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSex(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJob(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setConsultantId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setConsultant(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCarType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCarNumber(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // Reverses the write in bindValues: stored millisecond value 1000 becomes new Date(1000).
        entity.setPurchasedOn(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setInsurancePreEndOn(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setInsurancePreEndOnMonth(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setInsuranceEndOn(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setInsuranceEndOnMonth(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setInsuranceCompany(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setInsurancePrice(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setCustomerLevel(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLatestTrackState(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setLatestTrackDate(cursor.isNull(offset + 20) ? null : new java.util.Date(cursor.getLong(offset + 20)));
        entity.setHistoryCount(cursor.isNull(offset + 21) ? null : cursor.getInt(offset + 21));
        entity.setCreatedOn(cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)));
        entity.setModifiedOn(cursor.isNull(offset + 23) ? null : new java.util.Date(cursor.getLong(offset + 23)));
        entity.setUserId(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        // Any nonzero stored value reads as true, so 1 or 2 give true and only 0 gives false.
        entity.setIsSync(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Customer entity, long rowId) {
        // Called with the rowid SQLite assigned on insert. Writing it into the entity keeps the
        // object's id equal to its row's _id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Customer entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells greenDAO that Customer rows may be changed through update calls.
        return true;
    }

}
