/*
 * Migration step from version 1 to 2: it creates each of eight entity tables only where the table
 * does not yet exist, then reports version 2. With no previous step, prepareMigration throws
 * IllegalStateException for any version below 1; version 1 and above go straight to table
 * creation.
 */
package cn.obrotec.sa.dao.migration.version;

import android.database.sqlite.SQLiteDatabase;

import cn.obrotec.sa.dao.ArriveTaskDao;
import cn.obrotec.sa.dao.InsuranceCompanyDao;
import cn.obrotec.sa.dao.InsuranceDao;
import cn.obrotec.sa.dao.LoseReasonDao;
import cn.obrotec.sa.dao.RetouchTaskDao;
import cn.obrotec.sa.dao.TrackStatusDao;
import cn.obrotec.sa.dao.UserDao;
import cn.obrotec.sa.dao.VoiceRecordDao;
import cn.obrotec.sa.dao.migration.Migration;
import cn.obrotec.sa.dao.migration.MigrationImpl;

/**
 * 数据库升级
 */
public class MigrateVS1ToVS2 extends MigrationImpl {

    /**
     * Creates the tables that no later step changes, where they are missing.
     */
    @Override
    public int applyMigration(SQLiteDatabase sqLiteDatabase, int oldVersion) {
        // Runs before any table is created, so a version below 1 fails before anything changes.
        prepareMigration(sqLiteDatabase, oldVersion);
        // The true flag asks for IF NOT EXISTS, so the TrackStatusDao, UserDao and VoiceRecordDao
        // tables keep their existing rows.
        ArriveTaskDao.createTable(sqLiteDatabase, true);
        RetouchTaskDao.createTable(sqLiteDatabase, true);
        InsuranceDao.createTable(sqLiteDatabase, true);
        InsuranceCompanyDao.createTable(sqLiteDatabase, true);
        LoseReasonDao.createTable(sqLiteDatabase, true);
        TrackStatusDao.createTable(sqLiteDatabase, true);
        UserDao.createTable(sqLiteDatabase, true);
        VoiceRecordDao.createTable(sqLiteDatabase, true);
        return getMigratedVersion();
    }

    @Override
    public int getTargetVersion() {
        // Versions at or above 1 skip the earlier-step check in prepareMigration.
        return 1;
    }

    @Override
    public int getMigratedVersion() {
        return 2;
    }

    @Override
    public Migration getPreviousMigration() {
        // No earlier step exists, so this is the first step in the chain.
        return null;
    }
}
