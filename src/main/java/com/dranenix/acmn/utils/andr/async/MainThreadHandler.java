/*
 * Posts runnables to the main looper through a Handler made on each call. All these handlers share
 * the main looper's queue, so work posted from any thread runs on the UI thread in queue order.
 */
package com.dranenix.acmn.utils.andr.async;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dranenix.acmn.abs.VLib;

/**
 * Runs work on the main (UI) thread.
 */
public class MainThreadHandler {
    private MainThreadHandler() {
    }

    private static Handler handler() {
        return new Handler(Looper.getMainLooper());
    }

    public static void post(Runnable r) {
        handler().post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        handler().postDelayed(r, delayMillis);
    }

    /** Shows a short toast from any thread. */
    public static void makeToast(final String msg) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VLib.app(), msg, Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast is shown at once, instead of waiting behind work already
        // queued.
        if (Looper.myLooper() == Looper.getMainLooper())
            show.run();
        else
            post(show);
    }
}
