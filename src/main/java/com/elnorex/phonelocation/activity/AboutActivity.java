package com.elnorex.phonelocation.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elnorex.phonelocation.MyApplication;
import com.elnorex.phonelocation.R;
import com.elnorex.phonelocation.util.SharePreferenceUtils;

/**
 * Shows the bundled protocol page and lets the user log out.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener{
    @Override
    protected void initView() {

        showBack();
        findViewById(R.id.btLogout).setOnClickListener(this);

        WebView webView = findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        // Single-column layout with overview mode fits the page to the screen width.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        //启用数据库
        webSettings.setDatabaseEnabled(true);
        //地理定位
        webSettings.setGeolocationEnabled(true);

        // 开启DOM storage功能
        webSettings.setDomStorageEnabled(true);

        //从assets目录下面的加载html
        webView.loadUrl("file:///android_asset/protocol.html");
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btLogout://退出
                logoutDialog();
                break;
        }
    }

    private void logoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle("退出")
                .setMessage("确定退出登陆？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // finish() is not immediate, so this activity keeps running long enough to
                        // clear the saved password, mark the next login as a first login and start
                        // LoginActivity, which is then the only screen left.
                        MyApplication.exitApp();
                        SharePreferenceUtils.put("userpwd", "");
                        SharePreferenceUtils.put("is_first_login", true);
                        startActivity(new Intent(AboutActivity.this, LoginActivity.class));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_about;
    }
}
