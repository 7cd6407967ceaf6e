/*
 * Runs the login screen: it restores saved credentials and logs in automatically when both are
 * present, and otherwise waits for the user to submit the form. After local checks, login waits
 * 500 ms, then builds a JSON request on a background thread. The reply arrives as a
 * LoginResponseBean event on the main thread. Success stores the credentials and user id and
 * starts a VIP query 200 ms later, whose VipInfoResponseBean event stores the VIP state and opens
 * ProtocolActivity or MainActivity. The username and password fields are shared by the form, the
 * background request and the reply handler, and the EventBus registration and handler posts are
 * released in onDestroy.
 */
package com.elnorex.phonelocation.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.NetworkUtil;
import com.safe.duoduo.permissionlibrary.PermissionHelp;
import com.elnorex.ad.config.AppConfig;
import com.elnorex.phonelocation.MainActivity;
import com.elnorex.phonelocation.R;
import com.elnorex.phonelocation.gson.GsonUtil;
import com.elnorex.phonelocation.net.HttpManager;
import com.elnorex.phonelocation.net.LoginResponseBean;
import com.elnorex.phonelocation.net.VipInfoResponseBean;
import com.elnorex.phonelocation.util.AppValidationMgr;
import com.elnorex.phonelocation.util.AssetsDBHelp;
import com.elnorex.phonelocation.util.SharePreferenceUtils;
import com.elnorex.phonelocation.util.T;
import com.elnorex.phonelocation.wiget.ProtocolDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.HashMap;
import java.util.Map;

//登陆界面
public class LoginActivity extends BaseActivity {

    private EditText username_edt, password_edt;
    private TextView login_btn, tvProtocol, register;
    /**
     * Hold the trimmed values captured by onLogin; the background request and loginEventBus read
     * them later, so they must stay unchanged between submitting and handling the reply.
     */
    private String username, password;

    /**
     * Main-thread Handler used for the 500 ms login delay and the 200 ms VIP-query delay;
     * onDestroy removes anything still pending.
     */
    private Handler handler = new Handler();
    private AppCompatCheckBox protocolCheckBox;

    @Override
    protected int layoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {

        // Registered before initData, because initData may start an automatic login whose reply is
        // delivered only as an EventBus event.
        EventBus.getDefault().register(this);

        initViews();
        initData();

        //初始化数据库
        AssetsDBHelp.copyDB(this, "address.db");
    }

    private void initData() {
        username = (String) SharePreferenceUtils.get("username", "");
        password = (String) SharePreferenceUtils.get("userpwd", "");
        // The cast works because get returns the stored value typed by its default, here a Boolean
        // that is false when nothing was saved.
        protocolCheckBox.setChecked((Boolean) SharePreferenceUtils.get("is_read_protocol", false));
        username_edt.setText(username);
        password_edt.setText(password);
        // The fields are filled first because onLogin reads the edit texts, not these variables;
        // for example, credentials saved by an earlier successful login submit the form with no
        // tap.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            onLogin();
        }
    }

    private void initViews() {
        username_edt = findViewById(R.id.account_edt);
        password_edt = findViewById(R.id.pwd_edt);
        login_btn = findViewById(R.id.login);
        tvProtocol = findViewById(R.id.tvProtocol);
        register = findViewById(R.id.register);
        protocolCheckBox = findViewById(R.id.cbProtocol);

        login_btn.setOnClickListener(this);
        register.setOnClickListener(this);
        tvProtocol.setOnClickListener(this);
        // A click on the checkbox also opens the protocol dialog through onClick, while the
        // listener below only reacts to the checked state.
        protocolCheckBox.setOnClickListener(this);

        // Unchecking clears the stored protocol flag, but checking only changes the label; the
        // flag is stored as true only after a successful VIP query in checkVipBus.
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    tvProtocol.setText("《手机定位协议》已阅读");
                } else {
                    tvProtocol.setText("《手机定位协议》未阅读");
                    SharePreferenceUtils.put("is_read_protocol", false);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Permissions are requested on every resume; without READ_PHONE_STATE, getUniqueno returns
        // null and that null goes into the login request.
        PermissionHelp.requestPermissons(this, null, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvProtocol:
            // Fall-through: tapping either the protocol text or the checkbox opens the same
            // dialog.
            case R.id.cbProtocol:
                ProtocolDialog protocolDialog = new ProtocolDialog(this);
                // However the dialog is closed, dismissing it leaves the checkbox checked.
                protocolDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        protocolCheckBox.setChecked(true);
                    }
                });
                protocolDialog.show();
                break;
            case R.id.login:
                onLogin();
                break;
            case R.id.register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows a toast and stops; for example
     * "12345" fails the length check before the phone-number check is reached.
     */
    private void onLogin() {
        if (!NetworkUtil.isNetworkAvailable(this)) {
            T.showShort(this, "请链接网络");
            return;
        }
        username = username_edt.getText().toString().trim();
        password = password_edt.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            T.showShort(this, getString(R.string.username_not_null));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            T.showShort(this, getString(R.string.password_not_null));
            return;
        }
        if (username.length() < 6) {
            T.showShort(this, getString(R.string.username_length_not_short_six));
            return;
        }
        if (password.length() < 6) {
            T.showShort(this, getString(R.string.password_length_not_short_six));
            return;
        }
        // Accepted password lengths are 6 to 16 characters inclusive, so a 17-character password
        // is rejected here.
        if (password.length() > 16) {
            T.showShort(this, getString(R.string.confirm_password_length_not_long_32));
            return;
        }
        if (!AppValidationMgr.isPhone(username)) {
            T.showShort(this, getString(R.string.username_only_input_phone_number));
            return;
        }
        if (AppValidationMgr.hasSpecialCharacter(password)) {
            T.showShort(this, getString(R.string.password_only_input_char_and_number));
            return;
        }
        login();
    }

    private void login() {
        // The progress indicator stays visible until a reply handler hides it; on success it also
        // covers the VIP query.
        showProgress();
        //延迟 500 毫秒后在子线程中登录
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Init must run before AppConfig.Channel is read for devicechannel below.
                        AppConfig.Init(LoginActivity.this);
                        // Joins model, SDK level and release with commas; for example model X1,
                        // SDK 28 and release 9 give "X1,28,9".
                        String deviceName = android.os.Build.MODEL + "," + android.os.Build.VERSION.SDK + "," + android.os.Build.VERSION.RELEASE;
                        // Sized for the eight request fields put below.
                        Map<String, String> map = new HashMap<>(8);
                        map.put("username", username);
                        map.put("password", HttpManager.instance().EncodePassword(password));
                        map.put("devicename", deviceName);//设备名称：型号,安卓版本号，安卓版本名称
                        map.put("deviceversion", Build.VERSION.SDK);
                        map.put("softversion", getVersionName(LoginActivity.this, getPackageName()));
                        map.put("uniqueno", getUniqueno());
                        map.put("deviceplatformno", "2000");
                        map.put("devicechannel", AppConfig.Channel);

                        String jsonStr = GsonUtil.gson().toJson(map);
                        // No result is read here; the outcome is handled by loginEventBus when the
                        // matching LoginResponseBean event arrives.
                        HttpManager.instance().Login(jsonStr);
                    }
                }).start();
            }
        }, 500);
    }


    /**
     * Success means a non-null head with result code "0". It saves the credentials so initData
     * logs in automatically next time, then leaves the progress showing for checkVipInfo. On
     * failure it hides the progress and shows the server's message, clearing the password field
     * only for the wrong-credentials message.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void loginEventBus(LoginResponseBean loginResponseBean) {
        if (loginResponseBean.getHead() != null && "0".equals(loginResponseBean.getHead().getResultCode())) {
            SharePreferenceUtils.put("username", username);
            SharePreferenceUtils.put("userpwd", password);
            SharePreferenceUtils.put("user_id", loginResponseBean.getData().getUserid());
            checkVipInfo();
        } else {
            hideProgress();
            if (loginResponseBean.getHead() != null) {
                T.showShort(this, loginResponseBean.getHead().getResultMsg());
                if ("用户名或密码错误".equals(loginResponseBean.getHead().getResultMsg())) {
                    password_edt.setText(null);
                }
            }
        }
    }


    //查询VIP信息
    private void checkVipInfo() {
        // Network availability is checked again after the delay; without a network the progress is
        // hidden here, because no VIP reply will end the chain.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
                    T.showShort(LoginActivity.this, "请链接网络");
                    hideProgress();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        HttpManager.instance().VipInfo();
                    }
                }).start();
            }
        }, 200);
    }


    @Subscribe(threadMode = ThreadMode.MainThread)
    public void checkVipBus(VipInfoResponseBean vipInfoResponseBean) {
        // On result code "0" it stores the VIP flag and times, marks the protocol as read and
        // leaves the login screen. is_first_login defaults to true, so the first successful login
        // opens ProtocolActivity, which clears the flag; later logins go straight to MainActivity.
        // The progress is hidden in both branches.
        if (vipInfoResponseBean.getHead() != null && "0".equals(vipInfoResponseBean.getHead().getResultCode())) {
            boolean isVip = vipInfoResponseBean.getData().isVip();
            String endTime = vipInfoResponseBean.getData().getEndtime();
            String startTime = vipInfoResponseBean.getData().getStarttime();
            // An empty time is replaced with a fixed timestamp literal, so the stored vip_time and
            // start_time are never empty.
            if (TextUtils.isEmpty(endTime)) {
                endTime = "2017-11-11 11:11:11";
            }
            if (TextUtils.isEmpty(startTime)) {
                startTime = "2017-11-11 11:11:11";
            }
            SharePreferenceUtils.put("is_vip", isVip);
            SharePreferenceUtils.put("vip_time", endTime);
            SharePreferenceUtils.put("start_time", startTime);
            SharePreferenceUtils.put("is_read_protocol", true);
            //isFirstLogin 协议 弹框
            if ((Boolean) SharePreferenceUtils.get("is_first_login", true)) {
                startActivity(new Intent(LoginActivity.this, ProtocolActivity.class));
            } else {
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
            }
            // finish removes the login screen from the back stack, so Back from the next screen
            // does not return here.
            finish();

        } else {
            T.showShort(this, "登录失败，请重试");
        }
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Drops pending delayed login and VIP runnables so they cannot run after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 得到版本名
     *
     * @return 返回当前应用的版本名
     */
    private String getVersionName(Context context, String packageName) {
        // Returns null when the package cannot be found, and that null becomes the softversion
        // value.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        String version = null;
        try {
            packInfo = packageManager.getPackageInfo(packageName, 0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    /**
     * 获取设备deviceid
     *
     * @return 设备id，未授权时返回 null
     */
    private String getUniqueno() {
        // The permission check guards the getDeviceId call, and null is returned when
        // READ_PHONE_STATE has not been granted.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        //权限：android.permission.READ_PHONE_STATE
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return telephonyManager.getDeviceId();
    }
}
