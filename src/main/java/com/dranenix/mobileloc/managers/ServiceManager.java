package com.dranenix.mobileloc.managers;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.mobileloc.services.LoginLocateService;

/**
 * Starts and stops the background service LoginLocateService.
 */
public class ServiceManager {
    private static ServiceManager sInstance;

    private ServiceManager() {
    }

    public static synchronized ServiceManager get() {
        if (sInstance == null) {
            sInstance = new ServiceManager();
        }
        return sInstance;
    }

    /**
     * @param isLoginManual true when the user is already logged in (by hand or by a running
     *            service), so the service only locates; false lets it log in with the saved account.
     */
    public void startService(boolean isLoginManual) {
        Intent intent = new Intent(VLib.app(), LoginLocateService.class);
        intent.putExtra("com.dranenix.extra.LOGIN_MANUAL", isLoginManual);
        VLib.app().startService(intent);
    }

    public void stopService() {
        VLib.app().stopService(new Intent(VLib.app(), LoginLocateService.class));
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) VLib.app().getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
