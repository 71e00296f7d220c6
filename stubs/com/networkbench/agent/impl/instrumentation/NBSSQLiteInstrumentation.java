// Stand-in for the NBS (networkbench) APM wrapper of SQLite: runs the SQL on the given database, untimed.
package com.networkbench.agent.impl.instrumentation;

import android.database.sqlite.SQLiteDatabase;

public class NBSSQLiteInstrumentation {

    public static void execSQL(SQLiteDatabase database, String sql) {
        database.execSQL(sql);
    }
}
