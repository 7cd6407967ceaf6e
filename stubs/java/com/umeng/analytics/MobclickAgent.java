// Stand-in for Umeng's analytics agent: keeps the time spent on each page on this device, sends nothing.
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static final Map<String, Long> resumedAt = new HashMap<>();
    private static final Map<String, Long> timeSpent = new HashMap<>();

    public static synchronized void onResume(Context context) {
        resumedAt.put(context.getClass().getName(), SystemClock.elapsedRealtime());
    }

    public static synchronized void onPause(Context context) {
        String page = context.getClass().getName();
        Long start = resumedAt.remove(page);
        if (start != null) {
            Long sum = timeSpent.get(page);
            timeSpent.put(page, (sum == null ? 0 : sum) + SystemClock.elapsedRealtime() - start);
        }
    }
}
