/*
 * Hosts an in-app web page for travel browsing with its own back, forward, refresh and reopen
 * buttons. onCreate configures the WebView and loads the start page, and the shared mWebViewClient
 * keeps link navigation inside this WebView and hides the loading bar. The reopen button detaches
 * that client and reloads the start page, and addBack reattaches the client three seconds later.
 */
package com.dranenix.mobileloc.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;

/**
 * 出门旅行
 */
public class TravelActivity extends AbsVidActivity implements View.OnClickListener {
    private ProgressBar mProgress;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_view);
        initTitle();

        findViewById(R.id.browser_back).setOnClickListener(this);
        findViewById(R.id.browser_forward).setOnClickListener(this);
        findViewById(R.id.other_browser).setOnClickListener(this);
        findViewById(R.id.browser_refresh).setOnClickListener(this);

        mProgress = (ProgressBar) findViewById(R.id.loading);
        mWebView = (WebView) findViewById(R.id.webview);

        // JavaScript, DOM storage and geolocation are enabled for the page; geolocation data is
        // kept under the app's private files directory.
        WebSettings setting = mWebView.getSettings();
        setting.setAllowFileAccess(true);
        setting.setBuiltInZoomControls(true);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setSavePassword(false);
        setting.setSaveFormData(true);
        setting.setJavaScriptEnabled(true);
        setting.setGeolocationEnabled(true);
        setting.setGeolocationDatabasePath(getFilesDir().getPath());
        setting.setDomStorageEnabled(true);

        mWebView.requestFocus();
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.loadUrl("http://trip.taobao.com");
        mWebView.setWebViewClient(mWebViewClient);
    }

    /**
     * Same title bar setup as the app's other screens: back arrow wired to onClick, right button
     * hidden.
     */
    private void initTitle() {
        ImageButton back = (ImageButton) findViewById(R.id.nav_left);
        back.setImageDrawable(getResources().getDrawable(R.drawable.selector_left_arrow));
        back.setOnClickListener(this);
        findViewById(R.id.nav_right).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText("淘宝旅行");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // The toolbar back steps through page history and, once at the first page, closes the
            // screen instead.
            case R.id.browser_back:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();// 返回前一个页面
                } else {
                    finish();
                }
                break;
            case R.id.browser_forward:
                mWebView.goForward();// 前进下一个页面
                break;
            // Detaches mWebViewClient so the start page loads under WebView's default handling
            // without this client; addBack restores the client 3000 ms later.
            case R.id.other_browser:
                mWebView.setWebViewClient(null);
                mWebView.loadUrl("http://trip.taobao.com");
                addBack();
                break;
            case R.id.browser_refresh:
                mWebView.reload();// 刷新当前页面
                break;
            case R.id.nav_left:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The back key walks the page history first; only when there is none does the default Activity
     * handling run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 覆写该方法是为了让该WEB应用程序也能够有回退的功能:
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A zero content height means nothing has rendered yet, so the bar stays. The delayed
            // task below hides it after 5000 ms in any case, so it does not stay visible
            // indefinitely.
            if (mWebView.getContentHeight() != 0) {
                mProgress.setVisibility(View.GONE);
            }

            MainThreadHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mProgress.setVisibility(View.GONE);
                }
            }, 5000);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            webview.loadUrl(url);
            return true;
        }
    };

    /**
     * Waits 3000 ms on the main thread before reattaching the client; repeated taps each schedule
     * their own reattach.
     */
    private void addBack() {
        MainThreadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mWebView.setWebViewClient(mWebViewClient);
            }
        }, 3000);
    }
}
