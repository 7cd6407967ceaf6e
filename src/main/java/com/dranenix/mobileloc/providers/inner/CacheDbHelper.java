/*
 * Defines the content authority for the cache database and builds one content URI per table from
 * each table's name, plus a "prop" path with no table class here. The constructor passes the given
 * database name and schema version 1 to the base helper.
 */
package com.dranenix.mobileloc.providers.inner;

import android.net.Uri;

import com.dranenix.acmn.db.AbsSwitcherDbHelper;

public class CacheDbHelper extends AbsSwitcherDbHelper {
    public  static final String AUTHORITY = "com.dranenix.mobileloc.provider.cache";
    public static final Uri URI_USER = Uri.parse("content://" + AUTHORITY + "/" + UserTable.T_NAME);
    public static final Uri URI_CHAT = Uri.parse("content://" + AUTHORITY + "/" + ChatRecordTable.T_NAME);
    public static final Uri URI_PROP = Uri.parse("content://" + AUTHORITY + "/prop");
    public static final Uri URI_TRACE = Uri.parse("content://" + AUTHORITY + "/" + TraceTable.T_NAME);
    public CacheDbHelper(String dbName) {
        super(dbName, 1);
    }
}
