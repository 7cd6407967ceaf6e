package com.dranenix.mobileloc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranenix.mobileloc.managers.ServiceManager;

/**
 * Boot receiver: after the phone starts, the background service logs in with the saved account
 * and, since the start came from boot, sends locations (LoginLocateService reads isFromBoot).
 */
public class Receiver extends BroadcastReceiver {
    private static boolean sFromBoot;

    public static boolean isFromBoot() {
        return sFromBoot;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            sFromBoot = true;
            ServiceManager.get().startService(false);
        }
    }
}
