/*
 * Describes the user table: its column names, its match patterns and the SQL that creates it.
 * Unlike the chat and trace tables, this table gives the base the uid column as its key, and it
 * offers an item pattern as well as the whole-table pattern. Every column except "_ID" and uid is
 * optional text or a one-character flag.
 */
package com.dranenix.mobileloc.providers.inner;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;

import com.dranenix.acmn.db.AbsSimpleDbTable;

public class UserTable extends AbsSimpleDbTable {
    public final static String C_ID = "_ID";
    public final static String C_UID = "uid";
    public final static String C_JID = "jid";
    public final static String C_NICK = "nick";
    public final static String C_REMARK = "remark";
    public final static String C_PHONE = "phone";
    public final static String C_EMAIL = "email";
    public final static String C_QQ = "qq";
    public final static String C_SINA = "sina";
    public final static String C_BIRTH = "birth";
    public final static String C_AVATAR_URI = "avatarUri";
    public final static String C_GENDER = "gender";
    public final static String C_ADDRESS = "address";
    public final static String C_SIGNATURE = "signature";
    public final static String C_RELATIONSHIP = "relationship";
    public final static String C_SHARE_LOC = "shareloc";

    public final static String T_NAME = "user";

    public UserTable(UriMatcher uriMatcher) {
        // Passes C_UID rather than C_ID as the key column, so this table's rows are identified by
        // uid; the schema below makes uid unique and not null to match.
        super(uriMatcher, T_NAME, C_UID);
    }

    @Override
    public String getMatchAllReg() {
        return T_NAME;
    }

    @Override
    public String getMatchItemReg() {
        // In UriMatcher "#" matches digits only, so "user/42" matches this pattern but "user/abc"
        // does not.
        return T_NAME + "/#";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // No space precedes "(", which SQLite accepts.
        sql.append("CREATE TABLE IF NOT EXISTS ").append(T_NAME).append("(");
        sql.append(C_ID).append(" integer primary key autoincrement,");
        // The unique constraint makes a second plain insert with the same uid fail with a
        // constraint violation.
        sql.append(C_UID).append(" text not null unique,");
        sql.append(C_JID).append(" text,");
        sql.append(C_NICK).append(" text,");
        sql.append(C_REMARK).append(" text,");
        sql.append(C_PHONE).append(" text,");
        sql.append(C_EMAIL).append(" text,");
        sql.append(C_QQ).append(" text,");
        sql.append(C_SINA).append(" text,");
        sql.append(C_BIRTH).append(" text,");
        sql.append(C_AVATAR_URI).append(" text,");
        // varchar(1) holds a single-character value; SQLite does not enforce the length.
        sql.append(C_GENDER).append(" varchar(1),");
        sql.append(C_ADDRESS).append(" text,");
        sql.append(C_SIGNATURE).append(" text,");
        sql.append(C_RELATIONSHIP).append(" text,");
        // This is the last column, so it has no trailing comma before ");".
        sql.append(C_SHARE_LOC).append(" varchar(1)");
        sql.append(");");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
