/*
 * Static helpers that ask the PackageManager about this app or another installed package, plus one
 * helper that reads a text file from assets. Every package lookup goes through the shared
 * MyApplication.appContext, so that field must be set before those methods run; readAssets instead
 * uses the Context it is given. Each lookup catches NameNotFoundException and returns a fallback
 * instead of throwing: an empty string, null or false, depending on the method. Callers must check
 * for those values.
 */
package com.elnorex.phonelocation.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.elnorex.phonelocation.MyApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PublicUtil {

    public static String metadata(String key) {
        PackageManager pm = MyApplication.appContext.getPackageManager();
        ApplicationInfo appInfo;
        // Starts empty so that a failed lookup returns ""; a key absent from the manifest
        // meta-data makes Bundle.getString return null instead.
        String data = "";
        try {
            appInfo = pm.getApplicationInfo(MyApplication.appContext.getPackageName(), PackageManager.GET_META_DATA);
            data = appInfo.metaData.getString(key);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取本应用的包信息
     */
    public static PackageInfo getAppInfo() {
        // Stays null when the package lookup fails, so callers must null-check the result.
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = MyApplication.appContext
                    .getPackageManager();
            packageInfo = packageManager.getPackageInfo(
                    MyApplication.appContext.getPackageName(),
                    0);
            return packageInfo;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    /* 判断是否安装了某apk */
    public static boolean checkApkExist(String packageName) {
        // Null or empty names return false without querying the package manager.
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // Only whether an exception is thrown matters, and the returned info is discarded; the
            // flag also lets the lookup match packages whose data was kept after an uninstall.
            MyApplication.appContext.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppName() {
        PackageManager packageManager = MyApplication.appContext.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(MyApplication.appContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            // getApplicationLabel returns a CharSequence, which is cast here to String.
            return (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取应用包名
     */
    public static String getAppPackage() {
        return MyApplication.appContext.getPackageName();
    }

    /**
     * 读取assets下指定内容
     *
     * @param context 上下文
     * @param name    assets下文件名
     * @return 返回assets文本内容
     */
    public static String readAssets(Context context, String name) {
        InputStream is;
        StringBuilder sb = new StringBuilder();
        try {
            is = context.getAssets().open(name);
            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    "UTF-8"));
            String line;
            // Lines are appended with no separator, so line breaks are lost; an asset with lines
            // "a" and "b" yields "ab".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

}
