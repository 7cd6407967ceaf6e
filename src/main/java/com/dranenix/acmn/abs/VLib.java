package com.dranenix.acmn.abs;

import android.app.Application;

import java.io.File;

/**
 * Entry point of the library: the Application calls {@link #init(Application, boolean)} once in
 * its onCreate, before any other class of the library is used.
 */
public class VLib {
    /** Debug switch of the app, set by init. */
    public static boolean DEBUG = false;

    private static Application sApp;
    private static File sSdcardDir;

    private VLib() {
    }

    public static synchronized void init(Application app, boolean debug) {
        if (sApp != app) {
            if (sApp != null)
                sApp.unregisterActivityLifecycleCallbacks(AbsBaseActivity.TRACKER);
            app.registerActivityLifecycleCallbacks(AbsBaseActivity.TRACKER);
        }
        sApp = app;
        DEBUG = debug;
        sSdcardDir = null;
    }

    public static Application app() {
        if (sApp == null)
            throw new IllegalStateException("VLib.init(Application, boolean) has not been called");
        return sApp;
    }

    /**
     * The app's own folder on external storage (no storage permission needed); the internal files
     * folder when no external storage is mounted. Created on first use.
     */
    public static synchronized File getSdcardDir() {
        if (sSdcardDir == null) {
            File dir = app().getExternalFilesDir(null);
            if (dir == null)
                dir = app().getFilesDir();
            dir.mkdirs();
            sSdcardDir = dir;
        }
        return sSdcardDir;
    }
}
