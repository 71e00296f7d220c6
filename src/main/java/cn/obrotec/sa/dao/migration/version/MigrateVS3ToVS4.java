/*
 * Upgrades the local database schema from version 3 to version 4 by creating the job group table
 * through JobGroupDao and adding a JOB text column to CUSTOMER, then reports 4; its predecessor
 * link returns a MigrateVS2ToVS3, continuing the backward chain of steps.
 */
package cn.obrotec.sa.dao.migration.version;

import android.database.sqlite.SQLiteDatabase;

import cn.obrotec.sa.dao.JobGroupDao;
import cn.obrotec.sa.dao.migration.Migration;
import cn.obrotec.sa.dao.migration.MigrationImpl;

import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

/**
 * 数据库升级
 */
public class MigrateVS3ToVS4 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase sqLiteDatabase, int oldVersion) {
        // The shared preparation runs first, then the new table is created before the CUSTOMER
        // column is added.
        prepareMigration(sqLiteDatabase, oldVersion);
        JobGroupDao.createTable(sqLiteDatabase, true);
        NBSSQLiteInstrumentation.execSQL(sqLiteDatabase, "ALTER TABLE CUSTOMER ADD COLUMN JOB TEXT");
        // The value returned here equals getMigratedVersion, which is 4.
        return getMigratedVersion();
    }

    @Override
    public int getTargetVersion() {
        return 3;
    }

    @Override
    public int getMigratedVersion() {
        return 4;
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateVS2ToVS3();
    }


}
