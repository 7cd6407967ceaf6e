// Stand-in for the ad SDK's entry point com.brarofen.ads.sdk.Ads: plain local ads (a banner label, an interstitial and an app wall dialog), shown only for preloaded tags.
package com.brarofen.ads.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Ads {
    public enum AdFormat {
        appwall, interstitial, banner
    }

    private static final String TAG = "Ads";
    private static final int AD_COLOR = 0xFFFFE082;
    private static volatile String sAppId;
    private static final Map<String, AdFormat> sLoaded = new ConcurrentHashMap<String, AdFormat>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void init(Context context, String appId, String secretKey) {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(secretKey)) {
            throw new IllegalArgumentException("context, app id and secret key are required");
        }
        sAppId = appId;
    }

    /** Makes an ad of the format ready under the tag; ignored before init. */
    public static void preLoad(String tagId, AdFormat format) {
        if (sAppId == null) {
            Log.w(TAG, "preLoad before init: " + tagId);
            return;
        }
        sLoaded.put(tagId, format);
    }

    public static View createBannerView(Context context, String tagId) {
        TextView banner = label(context, "广告  ·  推荐应用");
        banner.setTag(tagId);
        return banner;
    }

    /** Opens the interstitial if one is ready under the tag; callable from any thread. */
    public static void showInterstitial(Activity activity, String tagId) {
        if (sLoaded.get(tagId) == AdFormat.interstitial) {
            showDialog(activity, "广告", "插屏广告：推荐应用");
        }
    }

    /** Opens the app wall if one is ready under the tag. */
    public static void showAppWall(Activity activity, String tagId) {
        if (sLoaded.get(tagId) == AdFormat.appwall) {
            showDialog(activity, "应用推荐（广告）", "应用墙：推荐应用一\n推荐应用二\n推荐应用三");
        }
    }

    private static TextView label(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(0xFF3E2723);
        tv.setBackgroundColor(AD_COLOR);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(16, 16, 16, 16);
        return tv;
    }

    private static void showDialog(final Activity activity, final String title, final String text) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setView(label(activity, text))
                        .setNegativeButton("关闭", null)
                        .show();
            }
        });
    }
}
