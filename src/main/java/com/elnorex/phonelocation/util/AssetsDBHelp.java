/*
 * Copies an asset database, such as address.db, into the databases folder on first use. It writes
 * a temporary file first and renames it afterwards, so an interrupted copy leaves nothing under
 * the database's own name.
 */
package com.elnorex.phonelocation.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a database shipped in the assets into the app's databases folder, once.
 */
public class AssetsDBHelp {

    public static void copyDB(Context context, String fileName) {
        File db = context.getDatabasePath(fileName);
        // An existing copy is kept as it is, so a changed asset is not copied over it.
        if (db.exists()) {
            return;
        }
        // The databases folder may not exist yet before any database has been opened.
        db.getParentFile().mkdirs();
        File tmp = new File(db.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(fileName);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy drops the partial temp file and leaves no database, so the next call
            // tries again.
            tmp.delete();
            return;
        }
        tmp.renameTo(db);
    }
}
