/*
 * Login screen that checks the network and the input, then runs a login task whose callbacks turn
 * the result into navigation or a toast. A click on the login button shows a progress dialog. It
 * then checks that the account is a phone number or an e-mail address and that the password is
 * non-empty, picks the account type from the same checks, and starts LocalLoginTask. The task
 * callbacks share the progress dialog field with the click handler and dismiss it while the
 * activity is not finishing. On success the task opens MainActivity, starts the service and closes
 * this screen a second later.
 */
package com.dranenix.mobileloc.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.FLog;
import com.dranenix.acmn.utils.andr.NetUtil;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.dlgs.MsgDlg;
import com.dranenix.mobileloc.dlgs.ShowNetDlg;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.managers.ServiceManager;
import com.dranenix.mobileloc.task.LoginTask;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.mobileloc.vos.User.AccType;

import java.net.SocketTimeoutException;

public class LoginActivity extends AbsVidActivity implements OnClickListener {
    private final static String TAG = "LoginActivity";
    private EditText mUsernameTxt;
    private EditText mPasswordTxt;
    /**
     * Set on each login click before the task starts; the task callbacks dismiss it through this
     * field.
     */
    private ProgressDialog mProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mUsernameTxt = (EditText) findViewById(R.id.username);
        mPasswordTxt = (EditText) findViewById(R.id.password);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        TextView findPwdTxt = (TextView)findViewById(R.id.find_pwd);
        findPwdTxt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
        findPwdTxt.setOnClickListener(this);
        // Prefills the last saved account name and moves the cursor to its end.
        String name = SysUtil.getPref("com.dranenix.extra.UNAME");
        if (name != null) {
            mUsernameTxt.setText(name);
            mUsernameTxt.setSelection(name.length());
            mPasswordTxt.setFocusable(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            finish();
            break;
        case R.id.find_pwd:
            MsgDlg findPwdDlg = new MsgDlg(this, "温馨提示", "请添加qq群:123456789");
            findPwdDlg.show();
            break;
        case R.id.login: {
            // Checked first, so no progress dialog is shown when there is no network.
            if (!NetUtil.isNetworkAvailable()) {
                new ShowNetDlg(this).create().show();
                return;
            }
            // Non-cancellable, so the user cannot dismiss it while the task runs; only the code
            // below closes it.
            mProgress = ProgressDialog.show(LoginActivity.this, "温馨提示", "正在登录.....");
            mProgress.setCancelable(false);
            String username = mUsernameTxt.getText().toString();
            String password = mPasswordTxt.getText().toString();
            // The dialog is already visible here, so each validation failure dismisses it before
            // returning.
            if (!VidUtil.isPhoneNO(username) && !VidUtil.isEmailFormat(username)) {
                VidUtil.setWarnText(mUsernameTxt, "请输入合法的手机号或邮箱地址！");
                mProgress.dismiss();
                return;
            } else if (password.equals("")) {
                VidUtil.setWarnText(mPasswordTxt, "请输入密码！");
                mProgress.dismiss();
                return;
            }
            // Phone is tested first, so input passing both checks is sent as PHONE; the validation
            // above ensures one branch matches and accType is not null.
            AccType accType = null;
            if (VidUtil.isPhoneNO(username)) {
                accType = AccType.PHONE;
            } else if (VidUtil.isEmailFormat(username)) {
                accType = AccType.EMAIL;
            }
            new LocalLoginTask(accType, username, password).execute();
            break;
        }
        }
    }

    private class LocalLoginTask extends LoginTask {

        public LocalLoginTask(AccType accType, String account, String password) {
            super(accType, account, password);
        }

        /**
         * Searches the cause chain: a socket timeout gets its own toast, then a VidException's
         * code picks the toast; any other cause shows a generic network-error toast, and codes not
         * listed show a generic login-failure toast.
         */
        @Override
        protected void onError(Throwable e) {
            // Guarded so a result that arrives after the screen began finishing does not touch its
            // dialog.
            if (!isFinishing())
                mProgress.dismiss();
            FLog.d("Login state", e);
            VLog.e("test", e);
            if (CommUtil.getCause(e, SocketTimeoutException.class) != null) {
                MainThreadHandler.makeToast("网络连接超时");
            } else {
                VidException ve = CommUtil.getCause(e, VidException.class);
                if (ve == null) {
                    MainThreadHandler.makeToast("网络错误");
                } else {
                    switch (ve.getCode()) {
                    case 2:
                        MainThreadHandler.makeToast("参数错误");
                        break;
                    case 11:
                        MainThreadHandler.makeToast("账号或密码错误");
                        break;
                    case 50:
                        MainThreadHandler.makeToast("网络连接错误");
                        break;

                    case 10:
                        MainThreadHandler.makeToast("账号已经注册");
                        break;
                    default:
                        MainThreadHandler.makeToast("登陆失败");
                        break;
                    }
                }
            }

        }

        @Override
        protected void onSuccess(final User user) {
            if (!isFinishing())
                mProgress.dismiss();
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            ServiceManager.get().startService(true);
            // finish is delayed by 1000 ms after MainActivity and the service are started, so this
            // screen stays open during the transition.
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
        }

    }

}
