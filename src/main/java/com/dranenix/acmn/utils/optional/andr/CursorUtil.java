package com.dranenix.acmn.utils.optional.andr;

import android.database.Cursor;

import java.util.Date;

/**
 * Reads the current row of a cursor by column name. A missing column or a NULL value gives null
 * (0 for numbers).
 */
public class CursorUtil {
    private CursorUtil() {
    }

    public static String getString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    public static int getInt(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
    }

    public static long getLong(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }

    /** A date stored as epoch milliseconds (number or text); null when absent or not a number. */
    public static Date getDate(Cursor c, String column) {
        String s = getString(c, column);
        if (s == null)
            return null;
        try {
            return new Date(Long.parseLong(s.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
