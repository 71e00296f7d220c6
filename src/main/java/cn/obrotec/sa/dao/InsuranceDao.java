/*
 * Maps Insurance entities to the INSURANCE table for greenDAO's AbstractDao, keyed by a Long that
 * SQLite can assign. createTable lays out sixteen columns. bindValues, readEntity and the
 * Properties ordinals all follow that order, with bind index equal to ordinal + 1 and cursor
 * column equal to offset + ordinal. Dates travel as epoch milliseconds in INTEGER columns. The DAO
 * keeps its DaoSession and hands it to every entity it attaches, which lets Insurance.getCustomer
 * resolve its customer lazily.
 */
package cn.obrotec.sa.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table INSURANCE.
 */
public class InsuranceDao extends AbstractDao<Insurance, Long> {

    public static final String TABLENAME = "INSURANCE";

    /**
     * Properties of entity Insurance.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key column is named '_id', while every other column uses the upper-cased property
         * name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RemoteId = new Property(1, String.class, "remoteId", false, "REMOTE_ID");
        /**
         * Foreign key that Insurance.getCustomer loads through CustomerDao; queries on it find the
         * rows of one customer.
         */
        public final static Property CustomerId = new Property(2, Long.class, "customerId", false, "CUSTOMER_ID");
        public final static Property CustomerName = new Property(3, String.class, "customerName", false, "CUSTOMER_NAME");
        public final static Property CustomerPhone = new Property(4, String.class, "customerPhone", false, "CUSTOMER_PHONE");
        public final static Property Consultant_id = new Property(5, String.class, "consultant_id", false, "CONSULTANT_ID");
        public final static Property Consultant = new Property(6, String.class, "consultant", false, "CONSULTANT");
        public final static Property CarType = new Property(7, String.class, "carType", false, "CAR_TYPE");
        public final static Property CarNo = new Property(8, String.class, "carNo", false, "CAR_NO");
        public final static Property VinNumber = new Property(9, String.class, "vinNumber", false, "VIN_NUMBER");
        public final static Property PolicyNo = new Property(10, String.class, "policyNo", false, "POLICY_NO");
        /**
         * Date properties are stored as INTEGER milliseconds; see bindValues and readEntity for
         * the conversion.
         */
        public final static Property InsuranceEndOn = new Property(11, java.util.Date.class, "insuranceEndOn", false, "INSURANCE_END_ON");
        public final static Property InsuranceCompany = new Property(12, String.class, "insuranceCompany", false, "INSURANCE_COMPANY");
        public final static Property Premium = new Property(13, String.class, "premium", false, "PREMIUM");
        public final static Property CreatedOn = new Property(14, java.util.Date.class, "createdOn", false, "CREATED_ON");
        public final static Property UserId = new Property(15, String.class, "userId", false, "USER_ID");
    };

    /**
     * Kept so that attachEntity can pass the session on to each Insurance it attaches.
     */
    private DaoSession daoSession;

    public InsuranceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement leaves an existing table untouched.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY is SQLite's rowid alias, so a row inserted with a null id gets
        // a fresh id. All fifteen other columns accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'INSURANCE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'REMOTE_ID' TEXT," + // 1: remoteId
                "'CUSTOMER_ID' INTEGER," + // 2: customerId
                "'CUSTOMER_NAME' TEXT," + // 3: customerName
                "'CUSTOMER_PHONE' TEXT," + // 4: customerPhone
                "'CONSULTANT_ID' TEXT," + // 5: consultant_id
                "'CONSULTANT' TEXT," + // 6: consultant
                "'CAR_TYPE' TEXT," + // 7: carType
                "'CAR_NO' TEXT," + // 8: carNo
                "'VIN_NUMBER' TEXT," + // 9: vinNumber
                "'POLICY_NO' TEXT," + // 10: policyNo
                "'INSURANCE_END_ON' INTEGER," + // 11: insuranceEndOn
                "'INSURANCE_COMPANY' TEXT," + // 12: insuranceCompany
                "'PREMIUM' TEXT," + // 13: premium
                "'CREATED_ON' INTEGER," + // 14: createdOn
                "'USER_ID' TEXT);"); // 15: userId
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Insurance entity) {
        // Clearing first means each null field below is written as SQL NULL, not as a value left
        // bound from an earlier entity on the same statement.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, which lets SQLite pick the key on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String remoteId = entity.getRemoteId();
        if (remoteId != null) {
            stmt.bindString(2, remoteId);
        }

        Long customerId = entity.getCustomerId();
        if (customerId != null) {
            // The foreign key is bound as a plain number; nothing here checks that the customer
            // row exists.
            stmt.bindLong(3, customerId);
        }

        String customerName = entity.getCustomerName();
        if (customerName != null) {
            stmt.bindString(4, customerName);
        }

        String customerPhone = entity.getCustomerPhone();
        if (customerPhone != null) {
            stmt.bindString(5, customerPhone);
        }

        String consultant_id = entity.getConsultant_id();
        if (consultant_id != null) {
            stmt.bindString(6, consultant_id);
        }

        String consultant = entity.getConsultant();
        if (consultant != null) {
            stmt.bindString(7, consultant);
        }

        String carType = entity.getCarType();
        if (carType != null) {
            stmt.bindString(8, carType);
        }

        String carNo = entity.getCarNo();
        if (carNo != null) {
            stmt.bindString(9, carNo);
        }

        String vinNumber = entity.getVinNumber();
        if (vinNumber != null) {
            stmt.bindString(10, vinNumber);
        }

        String policyNo = entity.getPolicyNo();
        if (policyNo != null) {
            stmt.bindString(11, policyNo);
        }

        java.util.Date insuranceEndOn = entity.getInsuranceEndOn();
        if (insuranceEndOn != null) {
            // The Date is stored as its getTime() value, e.g. a Date 1500 ms after the epoch is
            // bound as 1500.
            stmt.bindLong(12, insuranceEndOn.getTime());
        }

        String insuranceCompany = entity.getInsuranceCompany();
        if (insuranceCompany != null) {
            stmt.bindString(13, insuranceCompany);
        }

        String premium = entity.getPremium();
        if (premium != null) {
            stmt.bindString(14, premium);
        }

        java.util.Date createdOn = entity.getCreatedOn();
        if (createdOn != null) {
            stmt.bindLong(15, createdOn.getTime());
        }

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(16, userId);
        }
    }

    @Override
    protected void attachEntity(Insurance entity) {
        // Runs the base attach first, then injects the session so the entity's getCustomer can
        // reach CustomerDao. Without this step, getCustomer throws DaoException for entities
        // attached here.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column can be NULL in a cursor row, so it is checked before getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Insurance readEntity(Cursor cursor, int offset) {
        Insurance entity = new Insurance();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Insurance entity, int offset) {
        // Each column is tested with isNull before reading, so SQL NULL becomes a null field
        // rather than 0 or a default value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRemoteId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCustomerId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCustomerName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCustomerPhone(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setConsultant_id(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setConsultant(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCarType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCarNo(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setVinNumber(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPolicyNo(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // Rebuilds the Date from stored milliseconds, reversing the getTime() done in bindValues.
        entity.setInsuranceEndOn(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setInsuranceCompany(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setPremium(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCreatedOn(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setUserId(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Insurance entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so getId returns the new key
        // after insert. Because _id aliases rowid, the two values are the same.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Insurance entity) {
        // A null entity yields a null key rather than an exception.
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
