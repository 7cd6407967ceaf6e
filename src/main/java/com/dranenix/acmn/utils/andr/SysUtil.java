package com.dranenix.acmn.utils.andr;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranenix.acmn.abs.VLib;

/**
 * System helpers on the application context: preferences, resources, inflating, notifications.
 * The preferences live in the app's default SharedPreferences file.
 */
public class SysUtil {
    private SysUtil() {
    }

    private static SharedPreferences prefs() {
        Context ctx = VLib.app();
        return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The value stored under key as text, or null when the key is absent. */
    public static String getPref(String key) {
        Object v = prefs().getAll().get(key);
        return v == null ? null : v.toString();
    }

    /** The int stored under key, or -1 when the key is absent. */
    public static int getIntPref(String key) {
        return prefs().getInt(key, -1);
    }

    public static boolean getBooleanPref(String key) {
        return getBooleanPref(key, false);
    }

    public static boolean getBooleanPref(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void savePref(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static void savePref(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    /**
     * Saves text values given as key, value pairs: savePref("k1", "v1", "k2", "v2").
     */
    public static void savePref(String... keyValues) {
        if (keyValues.length % 2 != 0)
            throw new IllegalArgumentException("key, value pairs expected");
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    public static void removePref(String key) {
        prefs().edit().remove(key).commit();
    }

    public static View inflate(int layoutId) {
        return inflate(layoutId, null);
    }

    public static View inflate(int layoutId, ViewGroup root) {
        return LayoutInflater.from(VLib.app()).inflate(layoutId, root);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return VLib.app().getResources().getDisplayMetrics();
    }

    /**
     * The drawable resource as a bitmap; drawables that are not bitmap files are drawn into one.
     */
    public static Bitmap getBitmap(int resId) {
        Bitmap bm = BitmapFactory.decodeResource(VLib.app().getResources(), resId);
        if (bm != null)
            return bm;
        Drawable d = getDrawable(resId);
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bm));
        return bm;
    }

    public static int getColor(int resId) {
        return VLib.app().getResources().getColor(resId, null);
    }

    /** The drawable, with its bounds set to its intrinsic size. */
    public static Drawable getDrawable(int resId) {
        Drawable d = VLib.app().getResources().getDrawable(resId, null);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    public static void showNotification(int id, String tag, Notification notification) {
        notifMgr().notify(tag, id, notification);
    }

    public static void cancelNotification(int id, String tag) {
        notifMgr().cancel(tag, id);
    }

    private static NotificationManager notifMgr() {
        return (NotificationManager) VLib.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static PackageInfo getPkgInfo() {
        try {
            return VLib.app().getPackageManager().getPackageInfo(VLib.app().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
