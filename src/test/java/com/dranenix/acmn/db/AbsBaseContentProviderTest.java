package com.dranenix.acmn.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dranenix.acmn.abs.VLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class AbsBaseContentProviderTest {
    static final String AUTH = "com.dranenix.acmn.test";
    static final Uri URI_MSG = Uri.parse("content://" + AUTH + "/msg");

    static class MsgTable extends AbsSimpleDbTable {
        MsgTable(UriMatcher m) { super(m, "msg", "uid"); }
        @Override public String getMatchAllReg() { return "msg"; }
        @Override public String getMatchItemReg() { return "msg/#"; }
        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE msg (_ID integer primary key autoincrement, uid text, body text)");
        }
        @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { }
    }

    /** One database per user name, switched like the app's cache provider does. */
    public static class MsgProvider extends AbsBaseContentProvider {
        static String sUser = "100";
        private AbsSwitcherDbHelper mHelper;

        public MsgProvider() {
            AbsSwitcherDbHelper.init(AUTH, new AbsSimpleDbTable[]{new MsgTable(AbsSwitcherDbHelper.getUriMatch())});
        }

        @Override public AbsSwitcherDbHelper getDbHelper(Uri uri) {
            if (mHelper == null || !sUser.equals(mHelper.getDbname()))
                mHelper = new AbsSwitcherDbHelper(sUser, 1) { };
            return mHelper;
        }
    }

    private MsgProvider mProvider;

    @Before
    public void setUp() {
        VLib.init(RuntimeEnvironment.getApplication(), true);
        mProvider = Robolectric.setupContentProvider(MsgProvider.class, AUTH);
        MsgProvider.sUser = "100";
    }

    private List<String> bodies(Cursor c) {
        List<String> out = new ArrayList<String>();
        while (c.moveToNext())
            out.add(c.getString(c.getColumnIndex("body")));
        c.close();
        return out;
    }

    @Test
    public void queryPutsSortOrderWithLimitIntoSqlAndItemPathSelectsByKey() {
        ContentValues[] rows = new ContentValues[5];
        for (int i = 0; i < 5; i++) {
            rows[i] = new ContentValues();
            rows[i].put("uid", i % 2 == 0 ? "7" : "8");
            rows[i].put("body", "m" + i);
        }
        assertEquals(5, mProvider.bulkInsert(URI_MSG, rows));

        // newest first, skip one, take two, among uid 7 (m0, m2, m4)
        Cursor c = mProvider.query(URI_MSG, null, "uid=?", new String[]{"7"}, "_ID DESC LIMIT 1,2");
        assertArrayEquals(new String[]{"m2", "m0"}, bodies(c).toArray());

        assertEquals(2, mProvider.delete(Uri.withAppendedPath(URI_MSG, "8"), null, null));
        assertEquals(3, bodies(mProvider.query(URI_MSG, null, null, null, null)).size());

        // another user's database is another file: empty
        MsgProvider.sUser = "200";
        assertEquals(0, bodies(mProvider.query(URI_MSG, null, null, null, null)).size());
        MsgProvider.sUser = "100";
        assertEquals(3, bodies(mProvider.query(URI_MSG, null, null, null, null)).size());
    }
}
