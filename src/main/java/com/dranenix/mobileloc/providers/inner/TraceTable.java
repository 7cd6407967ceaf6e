/*
 * Describes the trace table: its column names and the SQL that creates it. Every column except the
 * autoincrement "_ID" defaults to null, so a row can be inserted with only some fields set. Only
 * the whole-table match pattern is provided.
 */
package com.dranenix.mobileloc.providers.inner;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;

import com.dranenix.acmn.db.AbsSimpleDbTable;

public class TraceTable extends AbsSimpleDbTable {

    public final static String C_ID = "_ID";
    public final static String C_CLOUD_ID = "cloud_id";
    public final static String C_START_TIME = "start_time";
    public final static String C_END_TIME = "end_time";
    public final static String C_POINTS = "points";
    public final static String C_DISTANCE = "distance";

    public final static String T_NAME = "trace";

    public TraceTable(UriMatcher uriMatcher) {
        // "_ID" is the key column handed to the base, as in ChatRecordTable.
        super(uriMatcher, T_NAME, C_ID);
    }

    @Override
    public String getMatchAllReg() {
        return T_NAME;
    }

    @Override
    public String getMatchItemReg() {
        // No single-row pattern; only the table path "trace" can match.
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(T_NAME).append(" (");
        sql.append(C_ID).append(" integer primary key autoincrement,");
        sql.append(C_CLOUD_ID).append(" int default null,");
        // SQLite gives a column declared "long" NUMERIC affinity, so whole-number times are stored
        // as integers.
        sql.append(C_START_TIME).append(" long default null,");
        sql.append(C_END_TIME).append(" long default null,");
        // The points are kept as a single text value rather than as separate rows.
        sql.append(C_POINTS).append(" text default null,");
        // Declared double, which gets REAL affinity in SQLite.
        sql.append(C_DISTANCE).append(" double default null);");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
