package com.elnorex.phonelocation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.baidu.mapapi.CoordType;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.MapView;
import com.elnorex.ad.config.AppConfig;
import com.elnorex.ad.utils.IData;
import com.elnorex.phonelocation.util.FileUtils;
import com.elnorex.phonelocation.util.GetVersionCodeUtils;
import com.elnorex.phonelocation.util.SharePreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds every live BaseActivity so exitApp can close them all; entries are added in
 * BaseActivity.onCreate and removed in onDestroy.
 */
public class MyApplication extends Application {
    private static List<Activity> activityList = new ArrayList<>();
    public static Context appContext;


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        SharePreferenceUtils.initSharePreference(this);
//        初始化地图
        initMap();
        initAppConfig();
    }

    /**
     * If the package lookup fails, versioncode, APPKEY and Channel keep their previous values, but
     * GZHPath is still set below.
     */
    private void initAppConfig() {
        ApplicationInfo info;
        try {
            info = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            AppConfig.versioncode = GetVersionCodeUtils.getVersionCode(getApplicationContext());
            AppConfig.APPKEY = info.metaData.getString("UMENG_APPKEY");
            AppConfig.Channel = info.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppConfig.GZHPath = IData.DEFAULT_GZH_CACHE;
    }

    private void initMap() {
        // If initializing with the application context throws, it retries once with the
        // Application itself.
        try {
            SDKInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            SDKInitializer.initialize(this);
        }
        //设置使用的坐标类型为国测局坐标(GCJ02)
        SDKInitializer.setCoordType(CoordType.GCJ02);

        File themeStyle = new File(getExternalFilesDir(""), "Theme");
        if (!themeStyle.exists()) {
            themeStyle.mkdir();
        }

        File map_play_style_dark = new File(themeStyle, "night_baidu.data");
        byte[] bytes;

        // Copied from assets only on first run; an existing file is never refreshed.
        if (!map_play_style_dark.exists()) {
            bytes = FileUtils.readFileFromAsset(this, "night_baidu.data");
            FileUtils.writeFileToSDCard(map_play_style_dark, bytes);//从assets复制到应用文件目录
        }

        // Checked again because the copy may not have produced the file; the night style is
        // enabled only when it exists.
        if (map_play_style_dark.exists()) {
            MapView.setCustomMapStylePath(map_play_style_dark.getPath());
            MapView.setMapCustomEnable(true);
        }
    }

    public static void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    public static List<Activity> getActivityList() {
        return activityList;
    }

    public static void exitApp() {
        // Walks from the end so indices stay valid if entries are removed while looping.
        for (int i = activityList.size() - 1; i >= 0; i--) {
            activityList.get(i).finish();
        }
    }

}
