/*
 * Describes the chat-record table: its column names and the SQL that creates it. Rows are keyed by
 * the autoincrement "_ID" column. Only the whole-table path is offered as a match pattern, and the
 * single-item pattern is null.
 */
package com.dranenix.mobileloc.providers.inner;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;

import com.dranenix.acmn.db.AbsSimpleDbTable;

public class ChatRecordTable extends AbsSimpleDbTable {

    public final static String C_ID = "_ID";
    public final static String C_UID = "uid";          //别人的Uid
    public final static String C_IS_SELF = "is_self";  //是自己的消息，还是别人的
    public final static String C_IS_READ = "is_read";  //是否已读
    public final static String C_TYPE = "type";        //消息类型
    public final static String C_DATA = "data";        //文本内容
    public final static String C_DURING = "during";    //播放语音时长
    public final static String C_SAY_TIME = "say_time";// 时间

    public final static String T_NAME = "chatrecord";

    public ChatRecordTable(UriMatcher uriMatcher) {
        // The autoincrement "_ID" column is handed to the base as this table's key column.
        super(uriMatcher, T_NAME, C_ID);
    }

    @Override
    public String getMatchAllReg() {
        return T_NAME;
    }

    @Override
    public String getMatchItemReg() {
        // Returns null, unlike UserTable's "user/#", so this table gives no single-row pattern.
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(T_NAME).append(" (");
        sql.append(C_ID).append(" integer primary key autoincrement not null,");
        // A row cannot be inserted without the other party's uid, because this column is not null.
        sql.append(C_UID).append(" text not null,");
        // smallint(1) holds a 0/1 flag; SQLite does not enforce the display width.
        sql.append(C_IS_SELF).append(" smallint(1),");
        sql.append(C_IS_READ).append(" smallint(1),");
        sql.append(C_TYPE).append(" varchar(32),");
        sql.append(C_DATA).append(" text,");
        sql.append(C_DURING).append(" int,");
        // say_time is the only other required column; a missing time makes the insert fail.
        sql.append(C_SAY_TIME).append(" bigint not null);");
        db.execSQL(sql.toString());
    }

    /**
     * Leaves the schema unchanged on any version change; the helper is built at version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
