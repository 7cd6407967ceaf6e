// Stand-in for the permission helper library: asks the system for the missing runtime permissions.
package com.safe.duoduo.permissionlibrary;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelp {
    private static final int REQUEST_CODE = 43;

    public interface PermissionListener {
        /** Called at once with whether every permission is already granted. */
        void onResult(boolean allGranted);
    }

    public static void requestPermissons(Activity activity, PermissionListener listener, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
        if (listener != null) {
            listener.onResult(missing.isEmpty());
        }
    }
}
