/*
 * Shows the protocol text from a bundled HTML asset in a WebView, with an OK button that is usable
 * only while the agreement checkbox is checked. Tapping OK clears the first-login flag, so
 * LoginActivity routes later logins straight to MainActivity, then opens MainActivity and closes
 * this screen. Back must be pressed twice within 1500 ms to leave.
 */
package com.elnorex.phonelocation.activity;

import android.content.Intent;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;

import com.elnorex.phonelocation.MainActivity;
import com.elnorex.phonelocation.R;
import com.elnorex.phonelocation.util.SharePreferenceUtils;
import com.elnorex.phonelocation.util.T;

public class ProtocolActivity extends BaseActivity {

    @Override
    protected int layoutId() {
        return R.layout.dialog_protocol;
    }

    @Override
    protected void initView() {
        AppCompatCheckBox cbProtocol = findViewById(R.id.cbProtocol);
        // Final so the listeners below can use it; its initial enabled state comes from the layout
        // until the checkbox first changes.
        final Button btOk = findViewById(R.id.bt_ok);
        cbProtocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                btOk.setEnabled(isChecked);
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharePreferenceUtils.put("is_first_login", false);
                startActivity(new Intent(ProtocolActivity.this, MainActivity.class));
                finish();
            }
        });
        WebView webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.loadUrl("file:///android_asset/protocol.html");
    }

    /**
     * Time of the last unconfirmed Back press; 0 means none is pending.
     */
    private long time = 0;

    @Override
    public void onBackPressed() {
        // For example, a second press 1000 ms after the first exits, while one 2000 ms later shows
        // the toast again and restarts the window.
        if ((System.currentTimeMillis() - time) > 1500) {
            T.showShort(this, "再按一次退出");
            time = System.currentTimeMillis();
        } else {
            time = 0;
            super.onBackPressed();
        }
    }
}
