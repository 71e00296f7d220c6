package cn.obrotec.sa.dao.migration;

import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the migration steps: before a step runs its own changes, the steps before it bring the
 * database up to the step's target version.
 */
public abstract class MigrationImpl implements Migration {

    /**
     * Runs the previous step (which runs its own previous steps first) while the database is older
     * than this step's target version.
     */
    protected void prepareMigration(SQLiteDatabase db, int currentVersion) {
        if (currentVersion < getTargetVersion()) {
            Migration previous = getPreviousMigration();
            if (previous == null || previous.applyMigration(db, currentVersion) != getTargetVersion()) {
                throw new IllegalStateException("cannot migrate from version " + currentVersion);
            }
        }
    }
}
