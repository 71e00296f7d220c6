package cn.obrotec.sa.dao.migration;

import android.database.sqlite.SQLiteDatabase;

/**
 * One step in a chain of schema upgrades; each step knows the version it upgrades from, the
 * version it produces, and the step before it.
 */
public interface Migration {
    /**
     * 迁移版本
     *
     * @param sqLiteDatabase The database.
     * @return The new version number.
     */
    public int applyMigration(SQLiteDatabase sqLiteDatabase, int oldVersion);

    /**
     * 目标版本
     *
     * @return The new target version number.
     */
    int getTargetVersion();

    /**
     * 迁移最新版本
     *
     * @return The update version number.
     */
    int getMigratedVersion();

    /**
     * 上一个版本的升级
     *
     * @return The previous Migration.
     */
    Migration getPreviousMigration();

}
