package com.dranenix.acmn.utils.andr.async;

/**
 * Runs work, in order, on the library's default background thread.
 */
public class DefaultThreadHandler {
    private static final LooperThread sThread = new LooperThread("DefaultThreadHandler");

    private DefaultThreadHandler() {
    }

    public static void post(Runnable r) {
        sThread.post(r, 0);
    }

    public static void post(Runnable r, long delayMillis) {
        sThread.post(r, delayMillis);
    }
}
