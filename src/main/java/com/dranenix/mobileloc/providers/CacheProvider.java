/*
 * Serves the app's cached users, traces and chat records from a database chosen by the signed-in
 * user's uid, and read-only PNG files from the cache directory on external storage. The
 * constructor registers the three tables with one shared UriMatcher under the provider authority;
 * each request then asks getDbHelper for the current user's database.
 */
package com.dranenix.mobileloc.providers;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.db.AbsBaseContentProvider;
import com.dranenix.acmn.db.AbsSimpleDbTable;
import com.dranenix.acmn.db.AbsSwitcherDbHelper;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.providers.inner.CacheDbHelper;
import com.dranenix.mobileloc.providers.inner.ChatRecordTable;
import com.dranenix.mobileloc.providers.inner.TraceTable;
import com.dranenix.mobileloc.providers.inner.UserTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CacheProvider extends AbsBaseContentProvider {
    private final AbsSimpleDbTable[] mTables;
    private AccManager.IAccManager mAccMgr;
    private CacheDbHelper mDbHelper;

    public CacheProvider() {
        UriMatcher uriMatcher = AbsSwitcherDbHelper.getUriMatch();
        mTables = new AbsSimpleDbTable[]{new UserTable(uriMatcher), new TraceTable(uriMatcher), new ChatRecordTable
                (uriMatcher)};

        AbsSwitcherDbHelper.init("com.dranenix.mobileloc.provider.cache", mTables);
    }

    @Override
    public AbsSwitcherDbHelper getDbHelper(Uri uri) {
        mAccMgr = AccManager.get();
        if (mAccMgr.getCurUser() == null) {
            // Requests fail until login has set the current user.
            throw new RuntimeException("current user is null, not login");
        }
        // The helper is reused while the same user is signed in and replaced when the uid no
        // longer matches its database name, so each account keeps its own data.
        if (mDbHelper == null || !mAccMgr.getCurUser().uid.equals(mDbHelper.getDbname())) {
            mDbHelper = new CacheDbHelper(mAccMgr.getCurUser().uid);
        }
        return mDbHelper;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String type = getType(uri);
        if ("image/png".equals(type)) {
            File baseDir = new File(VLib.getSdcardDir(), "cache");
            File file = new File(VLib.getSdcardDir(), "cache/" + uri.getPath());
            // isInside compares canonical paths, so a URI path that uses .. or a symbolic link to
            // reach outside the cache directory is refused.
            if (isInside(baseDir, file) && file.exists()) {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException(uri.getPath());
    }

    private static boolean isInside(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Requiring the separator refuses the base directory itself and siblings such as
            // cache2.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        String str = uri.toString();
        if (str.endsWith(".png"))
            return "image/png";
        else if (str.endsWith(".jpg"))
            return "image/jpg";
        return super.getType(uri);
    }
}
