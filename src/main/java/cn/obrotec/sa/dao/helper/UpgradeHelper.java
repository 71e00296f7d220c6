package cn.obrotec.sa.dao.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.obrotec.sa.dao.DaoMaster;
import cn.obrotec.sa.dao.migration.version.MigrateVS3ToVS4;

/**
 * Opens the database; a fresh one gets the tables of DaoMaster, an older one is upgraded by the
 * newest migration step, which runs the earlier steps first.
 */
public class UpgradeHelper extends DaoMaster.OpenHelper {

    public UpgradeHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        new MigrateVS3ToVS4().applyMigration(db, oldVersion);
    }
}
