/*
 * Dialog that shows the bundled protocol.html page in a WebView, with a checkbox that controls the
 * OK button. Ticking the box enables OK, and unticking it disables OK again. Pressing OK calls the
 * listener's onOk if one was set, then dismisses the dialog. setListener returns this, so it can
 * be chained after the constructor.
 */
package com.elnorex.phonelocation.wiget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;

import com.elnorex.phonelocation.R;
import com.elnorex.phonelocation.util.DensityUtil;

/***
 * 显示用户协议的对话框
 */
public class ProtocolDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private OnClickListener listener;
    private AppCompatCheckBox checkBox;

    /**
     * Returns the dialog itself so that calls can be chained; passing null clears the callback.
     */
    public ProtocolDialog setListener(OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    public ProtocolDialog(@NonNull Context context) {
        super(context, R.style.myDialogTheme);
        this.context = context;
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_protocol);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = null;
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            layoutParams = window.getAttributes();
        }
        if (layoutParams != null) {
            layoutParams.width = DensityUtil.dp2px(280);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
        Button btOk = findViewById(R.id.bt_ok);
        // The button's state before the first checkbox change comes from the layout.
        btOk.setOnClickListener(this);

        checkBox = findViewById(R.id.cbProtocol);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling follows the checkbox on every change, so unticking the box disables OK
                // again.
                btOk.setEnabled(isChecked);
            }
        });
        WebView webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        //设置自适应屏幕，两者合用
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // JavaScript, database storage, geolocation and DOM storage are all turned on for the
        // page.
        webSettings.setJavaScriptEnabled(true);
        //启用数据库存储
        webSettings.setDatabaseEnabled(true);
        //启用定位
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.loadUrl("file:///android_asset/protocol.html");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_ok:
                // Without a listener, OK still dismisses the dialog.
                if (listener != null) {
                    listener.onOk();
                }
                dismiss();
                break;
        }
    }

    /**
     * Callback for the dialog's buttons; the code shown here invokes only onOk.
     */
    public interface OnClickListener {
        void onOk();

        void onCancel();
    }

}
