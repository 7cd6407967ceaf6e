package com.dranenix.acmn.db;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dranenix.acmn.abs.VLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An SQLiteOpenHelper over the database file named by dbName: one database per name, so a
 * provider switches databases (e.g. one per user) by making a helper with another name. Every
 * database holds the tables registered with {@link #init(String, AbsSimpleDbTable[])}. Making a
 * helper closes the helper made before it (cursors already handed out stay
 * readable until they are closed).
 */
public abstract class AbsSwitcherDbHelper extends SQLiteOpenHelper {
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /** match code -> table; item codes are kept in sItemCodes */
    private static final Map<Integer, AbsSimpleDbTable> sCodes = new HashMap<Integer, AbsSimpleDbTable>();
    private static final Map<Integer, Boolean> sItemCodes = new HashMap<Integer, Boolean>();
    private static final Map<String, AbsSimpleDbTable> sTables = new LinkedHashMap<String, AbsSimpleDbTable>();
    private static int sNextCode = 1;
    private static AbsSwitcherDbHelper sCurrent;

    private final String mDbName;

    public AbsSwitcherDbHelper(String dbName, int version) {
        super(VLib.app(), dbName + ".db", null, version);
        mDbName = dbName;
        synchronized (AbsSwitcherDbHelper.class) {
            if (sCurrent != null)
                sCurrent.close();
            sCurrent = this;
        }
    }

    public String getDbname() {
        return mDbName;
    }

    public static UriMatcher getUriMatch() {
        return sUriMatcher;
    }

    /**
     * Registers the tables under the authority: their paths in the UriMatcher, and their creation
     * in every database. Registering a table of the same name again replaces it.
     */
    public static synchronized void init(String authority, AbsSimpleDbTable[] tables) {
        for (AbsSimpleDbTable t : tables) {
            sTables.put(t.getTableName(), t);
            int code = sNextCode++;
            sUriMatcher.addURI(authority, t.getMatchAllReg(), code);
            sCodes.put(code, t);
            String itemReg = t.getMatchItemReg();
            if (itemReg != null) {
                code = sNextCode++;
                sUriMatcher.addURI(authority, itemReg, code);
                sCodes.put(code, t);
                sItemCodes.put(code, Boolean.TRUE);
            }
        }
    }

    /** The table the uri names, or null when it names none. */
    static synchronized AbsSimpleDbTable tableOf(Uri uri) {
        return sCodes.get(sUriMatcher.match(uri));
    }

    /** Whether the uri names a single row (the table's item path). */
    static synchronized boolean isItem(Uri uri) {
        return sItemCodes.containsKey(sUriMatcher.match(uri));
    }

    private static synchronized List<AbsSimpleDbTable> tables() {
        return new ArrayList<AbsSimpleDbTable>(sTables.values());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (AbsSimpleDbTable t : tables())
            t.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (AbsSimpleDbTable t : tables())
            t.onUpgrade(db, oldVersion, newVersion);
    }
}
