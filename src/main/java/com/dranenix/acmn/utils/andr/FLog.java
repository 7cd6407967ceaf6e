package com.dranenix.acmn.utils.andr;

import android.util.Log;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.java.CommUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log kept in a file (log/flog.txt under VLib.getSdcardDir()) for diagnosis in the field; each
 * line also goes to logcat. When the file passes 512 KB it is moved to flog.old.txt.
 */
public class FLog {
    private static final String TAG = "FLog";
    private static final long MAX_SIZE = 512 * 1024;

    private FLog() {
    }

    public static void d(String msg) {
        write(TAG, msg);
    }

    public static void d(String tag, String msg) {
        write(tag, msg);
    }

    public static void d(String tag, Throwable t) {
        write(tag, CommUtil.formatException(t));
    }

    private static synchronized void write(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        try {
            File dir = new File(VLib.getSdcardDir(), "log");
            dir.mkdirs();
            File file = new File(dir, "flog.txt");
            if (file.length() > MAX_SIZE)
                file.renameTo(new File(dir, "flog.old.txt"));
            Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                w.write(time + " " + tag + ": " + msg + "\n");
            } finally {
                w.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot write the log file", e);
        } catch (IllegalStateException e) {
            // VLib not initialised yet: logcat only
        }
    }
}
