/*
 * Upgrades the local database schema from version 2 to version 3 by adding a LOSE_REASON_REMARK
 * text column to HISTORY and a unique index over CUSTOMER (REMOTE_ID, USER_ID), then reports 3 as
 * the version reached; getPreviousMigration links back to MigrateVS1ToVS2 so steps can be walked
 * backwards.
 */
package cn.obrotec.sa.dao.migration.version;

import android.database.sqlite.SQLiteDatabase;

import cn.obrotec.sa.dao.migration.Migration;
import cn.obrotec.sa.dao.migration.MigrationImpl;

import com.networkbench.agent.impl.instrumentation.NBSSQLiteInstrumentation;

/**
 * 数据库升级
 */
public class MigrateVS2ToVS3 extends MigrationImpl {

    @Override
    public int applyMigration(SQLiteDatabase sqLiteDatabase, int oldVersion) {
        // The shared MigrationImpl preparation runs before either schema statement.
        prepareMigration(sqLiteDatabase, oldVersion);
        NBSSQLiteInstrumentation.execSQL(sqLiteDatabase, "ALTER TABLE HISTORY ADD COLUMN LOSE_REASON_REMARK TEXT");
        // SQLite refuses to build this index, and execSQL throws, when CUSTOMER already holds two
        // rows with the same REMOTE_ID and USER_ID pair.
        NBSSQLiteInstrumentation.execSQL(sqLiteDatabase, "CREATE UNIQUE INDEX UNIQUE_INDEX_REMOTE_ID_USER_ID ON CUSTOMER (REMOTE_ID,USER_ID)");
        // Returning getMigratedVersion keeps the reported result and getMigratedVersion equal at
        // 3.
        return getMigratedVersion();
    }

    @Override
    public int getTargetVersion() {
        return 2;
    }

    @Override
    public int getMigratedVersion() {
        return 3;
    }

    @Override
    public Migration getPreviousMigration() {
        return new MigrateVS1ToVS2();
    }
}
