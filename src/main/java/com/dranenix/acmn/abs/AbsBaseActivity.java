package com.dranenix.acmn.abs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities. {@link #exitAll()} closes every live activity of the app: VLib.init
 * has the Application report each activity created and destroyed, so activities on other bases
 * (e.g. fragment activities) are closed too.
 */
public abstract class AbsBaseActivity extends Activity {
    private static final List<Activity> sActivities = new ArrayList<Activity>();

    static final Application.ActivityLifecycleCallbacks TRACKER = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (sActivities) {
                sActivities.add(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (sActivities) {
                sActivities.remove(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };

    /**
     * Finishes every activity that is still alive.
     */
    public static void exitAll() {
        List<Activity> copy;
        synchronized (sActivities) {
            copy = new ArrayList<Activity>(sActivities);
            sActivities.clear();
        }
        for (Activity act : copy) {
            if (!act.isFinishing())
                act.finish();
        }
    }
}
