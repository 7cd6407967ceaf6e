package com.dranenix.acmn.db;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table served by an {@link AbsBaseContentProvider}: its name, its key column and the URI
 * paths it answers to (registered with {@link AbsSwitcherDbHelper#init}). The whole-table path
 * reaches every row; the item path (if any) reaches the row whose key column equals the last path
 * segment.
 */
public abstract class AbsSimpleDbTable {
    protected final UriMatcher mUriMatcher;
    protected final String mTableName;
    protected final String mKeyColumn;

    public AbsSimpleDbTable(UriMatcher uriMatcher, String tableName, String keyColumn) {
        mUriMatcher = uriMatcher;
        mTableName = tableName;
        mKeyColumn = keyColumn;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getKeyColumn() {
        return mKeyColumn;
    }

    /** The UriMatcher path of the whole table. */
    public abstract String getMatchAllReg();

    /** The UriMatcher path of one row, or null when rows are not addressed by path. */
    public abstract String getMatchItemReg();

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
