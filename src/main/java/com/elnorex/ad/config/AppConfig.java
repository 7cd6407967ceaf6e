package com.elnorex.ad.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's build settings: version, Umeng key and channel from the manifest, and the pay switch.
 */
public class AppConfig {
    public static int versioncode;
    public static String APPKEY;
    public static String Channel;
    public static String GZHPath;

    /** Looking up another person's number is paid for in every build of this app. */
    private static final boolean NEED_PAY = true;

    /** Fills the key and channel from the manifest's meta-data when they are not set yet. */
    public static void Init(Context context) {
        if (APPKEY != null && Channel != null) {
            return;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                APPKEY = meta.getString("UMENG_APPKEY");
                Channel = meta.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean isNeedPay() {
        return NEED_PAY;
    }
}
