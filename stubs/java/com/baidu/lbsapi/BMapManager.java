// Stand-in for the Baidu panorama SDK's BMapManager: initialisation that reports the permission state (0, granted) on the main thread.
package com.baidu.lbsapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
    public static final int PERMISSION_OK = 0;
    private final Context mContext;

    public BMapManager(Context context) {
        mContext = context;
    }

    public boolean init(final MKGeneralListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onGetPermissionState(PERMISSION_OK);
                }
            });
        }
        return mContext != null;
    }
}
