package com.dranenix.acmn.utils.andr.async;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread with a looper; started again if its looper has been quit.
 */
class LooperThread {
    private final String mName;
    private Handler mHandler;

    LooperThread(String name) {
        mName = name;
    }

    synchronized void post(Runnable r, long delayMillis) {
        if (mHandler == null || !mHandler.postDelayed(r, delayMillis)) {
            HandlerThread thread = new HandlerThread(mName);
            thread.start();
            mHandler = new Handler(thread.getLooper());
            mHandler.postDelayed(r, delayMillis);
        }
    }
}
