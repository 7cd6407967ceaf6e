package com.elnorex.phonelocation.help;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnorex.phonelocation.MyApplication;

import java.io.File;

/**
 * A number's home region from address.db (table phone_area: the first seven digits of a mobile
 * number, its province and city), which AssetsDBHelp copies into the app's databases folder.
 */
public class NumberAddressDao {
    private static final String DB_NAME = "address.db";

    /**
     * The region as province and city ("广东广州"; a city that is its own province once: "北京"),
     * or null when the number's prefix is unknown or the database is missing. packageName names
     * the app whose databases folder holds the copy.
     */
    public static String getLocation(String phone, String packageName) {
        if (phone == null || phone.length() < 7) {
            return null;
        }
        File file = MyApplication.appContext.getDatabasePath(DB_NAME);
        if (!file.exists()) {
            return null;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT province, city FROM phone_area WHERE prefix = ?", new String[]{phone.substring(0, 7)})) {
            if (!c.moveToFirst()) {
                return null;
            }
            String province = c.getString(0), city = c.getString(1);
            return province.equals(city) ? city : province + city;
        } finally {
            db.close();
        }
    }
}
