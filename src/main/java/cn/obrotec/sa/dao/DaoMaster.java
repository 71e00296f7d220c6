/*
 * Entry point of the greenDAO schema at version 4. createAllTables runs each DAO's createTable,
 * and OpenHelper calls it when Android creates a new database file. The constructor registers
 * every DAO class, building the per-DAO configuration map. newSession hands that map to a
 * DaoSession. Build a DaoMaster over an open database first, then call newSession to get working
 * DAOs.
 */
package cn.obrotec.sa.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 4): knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both SQLiteOpenHelper and the base master. Raising it makes Android call the
     * helper's onUpgrade for databases created at an older version.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // Each call creates one entity table; CUSTOMER also gets its unique index.
        CustomerDao.createTable(db, ifNotExists);
        HistoryDao.createTable(db, ifNotExists);
        ArriveTaskDao.createTable(db, ifNotExists);
        RetouchTaskDao.createTable(db, ifNotExists);
        InsuranceDao.createTable(db, ifNotExists);
        InsuranceCompanyDao.createTable(db, ifNotExists);
        JobGroupDao.createTable(db, ifNotExists);
        LoseReasonDao.createTable(db, ifNotExists);
        TrackStatusDao.createTable(db, ifNotExists);
        UserDao.createTable(db, ifNotExists);
        VoiceRecordDao.createTable(db, ifNotExists);
    }

    /**
     * Left abstract because SQLiteOpenHelper's onUpgrade is abstract, so each subclass must decide
     * how to move an existing database to SCHEMA_VERSION.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // onCreate runs only for a brand-new database, so plain CREATE without IF NOT EXISTS
            // is enough here.
            createAllTables(db, false);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Each registration adds a DaoConfig for that DAO class to daoConfigMap, which DaoSession
        // later looks up; a DAO missing here cannot be built by the session.
        registerDaoClass(CustomerDao.class);
        registerDaoClass(HistoryDao.class);
        registerDaoClass(ArriveTaskDao.class);
        registerDaoClass(RetouchTaskDao.class);
        registerDaoClass(InsuranceDao.class);
        registerDaoClass(InsuranceCompanyDao.class);
        registerDaoClass(JobGroupDao.class);
        registerDaoClass(LoseReasonDao.class);
        registerDaoClass(TrackStatusDao.class);
        registerDaoClass(UserDao.class);
        registerDaoClass(VoiceRecordDao.class);
    }

    public DaoSession newSession() {
        // The default identity scope is Session, so entities loaded within one session are cached
        // by key.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller choose the identity scope, for example a scope that caches nothing.
        return new DaoSession(db, type, daoConfigMap);
    }

}
