/*
 * Wraps the ad SDK. init starts the SDK with the given activity, loads on/off switches from
 * AdInfoTask.getAdInfo and preloads only the formats whose switch is on. The switch map stays in
 * mAdInfoMap and later gates showBannerAd. showAdWall and showInterstitialAd call the SDK without
 * checking it. showBannerAd adds nothing until an init call has succeeded, because the map is null
 * before then.
 */
package com.dranenix.mobileloc.managers;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.task.AdInfoTask;
import com.brarofen.ads.sdk.Ads;

import java.util.Map;

/**
 * 广告管理类
 */
public class AdManager {
    private static AdManager sInstance;
    /**
     * Switches keyed show_ad_wall, show_ad_widget and show_ad_banner. Stays null if init never ran
     * or the SDK threw.
     */
    private Map<String, Boolean> mAdInfoMap;

    public static AdManager get() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    /**
     * 初始化广告
     *
     * @param ctx activity
     */
    public void init(final Activity ctx) {
        boolean initSuccess = false;
        // Any exception from Ads.init is logged and shown in a toast with its message. In that
        // case the switch map is not loaded and nothing is preloaded.
        try {
            Ads.init(ctx, "YOUR_APP_ID", "YOUR_SECRET_KEY");   // 初始化
            initSuccess = true;
        } catch (Exception e) {
            VLog.e("test", e);
            MainThreadHandler.makeToast("广告初始化失败！" + e.getMessage());
        }

        if (initSuccess) {
            mAdInfoMap = AdInfoTask.getAdInfo();

            //应用墙
            if (mAdInfoMap.get("show_ad_wall")) {
                // Making app_wall visible is posted to the main thread, the only thread Android
                // lets change views. The wall preload runs inside the same runnable.
                MainThreadHandler.post(new Runnable() {
                    public void run() {
                        ctx.findViewById(R.id.app_wall).setVisibility(View.VISIBLE);
                        Ads.preLoad("YOUR_APP_WALL_TAG_ID", Ads.AdFormat.appwall);   // 预加载应用墙
                    }
                });
            }

            // 插屏广告
            if (mAdInfoMap.get("show_ad_widget")) {
                // The show_ad_widget switch controls the interstitial preload.
                Ads.preLoad("YOUR_INTERSTITIAL_TAG_ID", Ads.AdFormat.interstitial);   // 预加载插屏广告
            }

            // banner广告
            if (mAdInfoMap.get("show_ad_banner")) {
                Ads.preLoad("YOUR_BANNER_TAG_ID", Ads.AdFormat.banner);   // 预加载banner广告
            }
        }


    }

    /**
     * 显示广告墙
     */
    public void showAdWall(Activity ctx) {
        Ads.showAppWall(ctx, "YOUR_APP_WALL_TAG_ID");
    }

    /**
     * 显示Ad banner
     */
    public void showBannerAd(Activity ctx) {
        // Each call adds a new banner view to banner_ad_container, so calling this twice puts two
        // banners in the container.
        if (mAdInfoMap != null && mAdInfoMap.get("show_ad_banner")) {
            View bannerView = Ads.createBannerView(ctx, "YOUR_BANNER_TAG_ID");   // 创建候选栏广告对象
            FrameLayout bannerContainer = (FrameLayout) ctx.findViewById(R.id.banner_ad_container);   // 获得广告容器
            bannerContainer.addView(bannerView);   // 广告容器中添加候选栏广告View
        }
    }

    /**
     * 显示插屏广告
     */
    public void showInterstitialAd(Activity ctx) {
        Ads.showInterstitial(ctx, "YOUR_INTERSTITIAL_TAG_ID");
    }

}
