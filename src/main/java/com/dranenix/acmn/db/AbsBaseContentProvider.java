/*
 * Each call maps the uri to a registered table through the static matcher in AbsSwitcherDbHelper.
 * It then asks the subclass for the helper of that uri and runs the SQL in that helper's database.
 * For item uris, where and whereArgs must both be applied, so the extra "?" and its argument stay
 * in step. Writes notify observers of the uri only when rows changed. Query cursors watch that
 * same uri, so they hear those notifications.
 */
package com.dranenix.acmn.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A content provider doing the SQL of the tables registered with AbsSwitcherDbHelper.init, in the
 * database of the helper that {@link #getDbHelper(Uri)} gives. A table path reaches every row; an
 * item path adds "key column = last path segment" to the selection. The sort order goes into the
 * SQL as given, so it may end with a LIMIT clause.
 */
public abstract class AbsBaseContentProvider extends ContentProvider {

    public abstract AbsSwitcherDbHelper getDbHelper(Uri uri);

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Throws for an unmatched uri, so every operation fails before any database is opened.
     */
    private static AbsSimpleDbTable table(Uri uri) {
        AbsSimpleDbTable t = AbsSwitcherDbHelper.tableOf(uri);
        if (t == null)
            throw new IllegalArgumentException("Unknown uri: " + uri);
        return t;
    }

    private static String where(Uri uri, AbsSimpleDbTable t, String selection) {
        if (!AbsSwitcherDbHelper.isItem(uri))
            return selection;
        String key = t.getKeyColumn() + "=?";
        // The parentheses keep an OR in the caller's selection from escaping the key filter: "a=?
        // OR b=?" with key "_id" becomes "(a=? OR b=?) AND _id=?".
        return selection == null || selection.length() == 0 ? key : "(" + selection + ") AND " + key;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!AbsSwitcherDbHelper.isItem(uri))
            return selectionArgs;
        // The key placeholder comes last in where, so its argument goes last: args {"x","y"} and
        // uri .../5 give {"x","y","5"}; null args give {"5"}.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0)
            System.arraycopy(selectionArgs, 0, args, 0, n);
        args[n] = uri.getLastPathSegment();
        return args;
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null)
            getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        AbsSimpleDbTable t = table(uri);
        // The helper is asked for on every call, so switching databases takes effect from the next
        // operation on.
        SQLiteDatabase db = getDbHelper(uri).getReadableDatabase();
        Cursor c = db.query(t.getTableName(), projection, where(uri, t, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Registering the cursor on the uri lets notifyChange from the write methods reach whoever
        // holds it.
        if (getContext() != null)
            c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        AbsSimpleDbTable t = table(uri);
        long id = getDbHelper(uri).getWritableDatabase().insert(t.getTableName(), null, values);
        // SQLiteDatabase.insert returns -1 on failure; in that case there is neither a row uri nor
        // a notification.
        if (id < 0)
            return null;
        notifyChange(uri);
        // The id is appended to the uri as given: table path .../notes and id 7 give .../notes/7.
        return ContentUris.withAppendedId(uri, id);
    }

    /** Inserts all rows in one transaction; returns how many were stored. */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        AbsSimpleDbTable t = table(uri);
        SQLiteDatabase db = getDbHelper(uri).getWritableDatabase();
        int count = 0;
        // Rows whose insert returns -1 are only left out of the count; the others still commit. An
        // exception thrown in the loop skips setTransactionSuccessful, so endTransaction rolls
        // every row back.
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                if (db.insert(t.getTableName(), null, cv) >= 0)
                    count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers get one notification for the whole batch, not one per row.
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        AbsSimpleDbTable t = table(uri);
        int count = getDbHelper(uri).getWritableDatabase().update(t.getTableName(), values,
                where(uri, t, selection), whereArgs(uri, selectionArgs));
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        AbsSimpleDbTable t = table(uri);
        int count = getDbHelper(uri).getWritableDatabase().delete(t.getTableName(),
                where(uri, t, selection), whereArgs(uri, selectionArgs));
        if (count > 0)
            notifyChange(uri);
        return count;
    }

    /** vnd.android.cursor.dir/ or .item/ followed by authority.table; null for an unknown uri. */
    @Override
    public String getType(Uri uri) {
        // Uses tableOf directly rather than table(), so an unknown uri yields null instead of an
        // exception.
        AbsSimpleDbTable t = AbsSwitcherDbHelper.tableOf(uri);
        if (t == null)
            return null;
        return (AbsSwitcherDbHelper.isItem(uri) ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/")
                + uri.getAuthority() + "." + t.getTableName();
    }
}
