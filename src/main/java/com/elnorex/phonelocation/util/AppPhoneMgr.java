/*
 * Reads this device's own number from the telephony service through one shared instance. It strips
 * spaces, dashes and the +86 prefix, and returns an empty string when the number is unknown.
 */
package com.elnorex.phonelocation.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * This device's phone line.
 */
public class AppPhoneMgr {
    private static final AppPhoneMgr INSTANCE = new AppPhoneMgr();

    public static AppPhoneMgr getInstance() {
        return INSTANCE;
    }

    /** This device's own number without the +86 country code, or "" when it cannot be read. */
    public String getPhoneNum(Context context) {
        // Without READ_PHONE_STATE, getLine1Number throws a SecurityException, so the method
        // answers with the empty string instead.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm == null ? null : tm.getLine1Number();
        if (number == null) {
            return "";
        }
        // Example: "+86 139-1234-5678" becomes "+8613912345678", then "13912345678" once the
        // prefix is cut.
        number = number.replace(" ", "").replace("-", "");
        if (number.startsWith("+86")) {
            number = number.substring(3);
        }
        return number;
    }
}
