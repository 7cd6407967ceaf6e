package com.elnorex.phonelocation.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elnorex.phonelocation.MyApplication;
import com.elnorex.phonelocation.R;

/**
 * Sets the layout, registers the activity with MyApplication, wires the toolbar, then lets the
 * subclass build its views.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * One per activity: showProgress creates it once and shows it again, and hideProgress or
     * destroyProgress acts only on this activity's dialog.
     */
    private ProgressDialog loadingDialog;
    private LinearLayout backlayout;

    /**
     * Set once when the class loads, not per activity.
     */
    public static long time = System.currentTimeMillis();
    private TextView toolbarTitle;
    protected Activity context;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initToolbar and initView look up views; initView runs last
        // so showBack and setTitle can find them.
        setContentView(layoutId());

        //将运行的Activity存入List中
        MyApplication.addActivity(this);
        context = this;
        initToolbar();
        initView();
    }

    /**
     * 返回layout资源文件
     */
    protected abstract int layoutId();

    /**
     * 初始化控件事件
     */
    protected abstract void initView();



    @Override
    public void onClick(View v) {
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // The default title is cleared so that the text is shown only in toolbar_title.
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }
        backlayout = findViewById(R.id.backlayout);
        toolbarTitle = findViewById(R.id.toolbar_title);
        // Layouts without a back button or toolbar are allowed; those steps are then skipped.
        if (backlayout != null)
            backlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
    }

    public void showBack() {
        if (backlayout != null)
            backlayout.setVisibility(View.VISIBLE);
    }

    protected void showProgress() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(false);
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    protected void hideProgress() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    protected void destroyProgress() {
        hideProgress();
        loadingDialog = null;

    }

    /**
     * Writes to toolbar_title instead of the window title, and does nothing when the layout has
     * none.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (toolbarTitle != null)
            toolbarTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        if (toolbarTitle != null)
            toolbarTitle.setText(titleId);
    }

    protected void showAlertDialog(String title, String message, DialogInterface.OnClickListener finishListener,
                                   DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // A button is added only for a non-null listener; with both null the dialog has no
        // buttons.
        if (finishListener != null) {
            dialog.setPositiveButton("确定", finishListener);
        }
        if (cancelListener != null) {
            dialog.setNegativeButton("取消", cancelListener);
        }
        dialog.create().show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // 友盟页面统计
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyProgress();
        //将结束的Activity从List中移除
        MyApplication.removeActivity(this);
    }
}
