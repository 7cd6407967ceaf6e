package com.elnorex.phonelocation.interacter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This device's last known position, kept for the map to fall back on. Until the first fix it
 * is the centre of Beijing.
 */
public class CacheInteracter {
    private static final String FILE_NAME = "location_cache";
    private static final double DEFAULT_LATITUDE = 39.915;
    private static final double DEFAULT_LONGITUDE = 116.404;
    private final SharedPreferences sp;

    public CacheInteracter(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public double getLatitude() {
        return Double.longBitsToDouble(sp.getLong("latitude", Double.doubleToLongBits(DEFAULT_LATITUDE)));
    }

    public double getLongitude() {
        return Double.longBitsToDouble(sp.getLong("longitude", Double.doubleToLongBits(DEFAULT_LONGITUDE)));
    }

    public void setLocation(double latitude, double longitude) {
        sp.edit().putLong("latitude", Double.doubleToLongBits(latitude))
                .putLong("longitude", Double.doubleToLongBits(longitude)).apply();
    }
}
