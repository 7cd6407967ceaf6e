// Stand-in for the Baidu map SDK's SDKInitializer: remembers the application context; the coordinate type an app declares changes nothing here.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The stand-in map draws and measures plain latitude/longitude, whatever the type. */
    public static void setCoordType(CoordType coordType) {
    }

    /** The context given to initialize, or null before it. */
    public static Context getContext() {
        return sContext;
    }
}
