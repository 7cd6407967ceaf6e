package com.dranenix.acmn.utils.andr.async;

/**
 * Runs work, in order, on a background thread of its own (apart from DefaultThreadHandler's).
 */
public class BgThreadHandler {
    private static final LooperThread sThread = new LooperThread("BgThreadHandler");

    private BgThreadHandler() {
    }

    public static void post(Runnable r) {
        sThread.post(r, 0);
    }
}
