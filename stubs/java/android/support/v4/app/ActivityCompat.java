// Stand-in for the later support library's ActivityCompat (Maven Central serves support-v4 r7 only, which lacks checkSelfPermission).
package android.support.v4.app;

import android.content.Context;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
    }
}
