// Stand-in for asmack's SmackAndroid (not in Smack 3.2.1): sets Smack up before the first connection.
package org.jivesoftware.smack;

import android.content.Context;

/**
 * asmack used it to load Smack's configuration and providers on Android. Smack 3.2.1 reads them from its
 * jars' META-INF files when SmackConfiguration is first touched; init makes that happen now.
 */
public class SmackAndroid {
    private static SmackAndroid sInstance;

    private SmackAndroid() {
        // loads smack-config.xml: startup classes (ReconnectionManager, ...) and providers
        SmackConfiguration.getVersion();
    }

    public static synchronized SmackAndroid init(Context ctx) {
        if (sInstance == null) {
            sInstance = new SmackAndroid();
        }
        return sInstance;
    }
}
