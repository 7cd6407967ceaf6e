/*
 * Collects a phone-number account and a password entered twice, checks them locally, asks for
 * acceptance in a protocol dialog, then sends a JSON registration request through the HttpManager
 * singleton. The call returns at once. The reply comes back later as a RegisterResponseBean posted
 * on EventBus, and registerEventBus receives it on the main thread. EventBus registration happens
 * in initView and is undone in onDestroy, so the reply is handled only while this screen lives.
 * The username and password fields persist from register until the reply, because the success
 * branch saves them.
 */
package com.elnorex.phonelocation.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.NetworkUtil;
import com.elnorex.ad.config.AppConfig;
import com.elnorex.phonelocation.R;
import com.elnorex.phonelocation.gson.GsonUtil;
import com.elnorex.phonelocation.net.HttpManager;
import com.elnorex.phonelocation.net.RegisterResponseBean;
import com.elnorex.phonelocation.util.AppValidationMgr;
import com.elnorex.phonelocation.util.SharePreferenceUtils;
import com.elnorex.phonelocation.util.T;
import com.elnorex.phonelocation.wiget.ProtocolDialog;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity {
    private EditText username_edt, password_edt, confirm_edt;
    private TextView tvReturn, register;
    /**
     * Trimmed input copied in register(); loadRegister and registerEventBus read these later, so
     * they hold the values from the last press of the register button.
     */
    private String username, password, confirmPwd;
    /**
     * Spinner shown by loadRegister and dismissed only when registerEventBus receives the reply.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected int layoutId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initView() {
        // Must be registered before any request goes out; otherwise the posted
        // RegisterResponseBean reaches no subscriber here and the spinner is never dismissed.
        EventBus.getDefault().register(this);
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        initViews();
    }

    private void initViews() {
        username_edt = findViewById(R.id.account_edt);
        password_edt = findViewById(R.id.pwd_edt);
        confirm_edt = findViewById(R.id.con_edt);
        tvReturn = findViewById(R.id.tvHas);
        register = findViewById(R.id.register);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The activity itself is the listener for both views, and onClick tells them apart by view
        // id.
        register.setOnClickListener(this);
        tvReturn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register:
                register();
                break;
            case R.id.tvHas:
                // The tvHas view closes this screen without sending anything.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure: network, three non-empty fields,
     * 6 to 16 characters for each password, username as a phone number, no special characters,
     * then equal passwords. For example, password "abc12" has 5 characters, so it stops at the
     * length check before the phone check runs. Only when every check passes is the protocol
     * dialog shown, and the request is sent only from its onOk.
     */
    private void register() {

        if (!NetworkUtil.isNetworkAvailable(this)) {
            T.showShort(this, "请链接网络");
            return;
        }
        // trim() drops leading and trailing spaces, so a field holding only spaces counts as empty
        // below.
        username = username_edt.getText().toString().trim();
        password = password_edt.getText().toString().trim();
        confirmPwd = confirm_edt.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            T.showShort(this, getString(R.string.username_not_null));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            T.showShort(this, getString(R.string.password_not_null));
            return;
        }
        if (TextUtils.isEmpty(confirmPwd)) {
            T.showShort(this, getString(R.string.confirm_password_not_null));
            return;
        }
        if (password.length() < 6) {
            T.showShort(this, getString(R.string.password_length_not_short_six));
            return;
        }
        if (password.length() > 16) {
            T.showShort(this, getString(R.string.confirm_password_length_not_long_32));
            return;
        }
        if (confirmPwd.length() < 6) {
            T.showShort(this, getString(R.string.confirm_password_length_not_short_six));
            return;
        }
        if (confirmPwd.length() > 16) {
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
        if (AppValidationMgr.hasSpecialCharacter(confirmPwd)) {
            T.showShort(this, getString(R.string.confirm_password_only_input_char_and_number));
            return;
        }

        if (!confirmPwd.equals(password)) {
            T.showShort(this, getString(R.string.password_compare_fail));
            return;
        }

        ProtocolDialog dialog = new ProtocolDialog(this);
        dialog.setListener(new ProtocolDialog.OnClickListener() {
            @Override
            public void onOk() {
                loadRegister();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    /**
     * Sends the already validated fields: the password goes through EncodePassword before entering
     * the map, and Gson turns the whole map into one JSON object string. The int returned by
     * Register is ignored; the outcome arrives later through EventBus.
     */
    private void loadRegister() {
        loadingDialog.show();
        // Joins model, SDK level and release with commas; for example, a device with model X on
        // API 28, release 9, gives "X,28,9".
        String devicename = Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
        Map<String, String> data = new HashMap<>(8);
        data.put("username", username);// 账号
        String pwd = HttpManager.instance().EncodePassword(password);
        data.put("password", pwd);
        data.put("devicename", devicename);
        data.put("deviceversion", Build.VERSION.SDK);
        data.put("softversion", getVersionName(this, getPackageName()));
        // Null when READ_PHONE_STATE is not granted; see getUniqueno.
        data.put("uniqueno", getUniqueno());//手机串号
        data.put("deviceplatformno", "2000");
        data.put("devicechannel", AppConfig.Channel);
        String body = GsonUtil.gson().toJson(data);
        HttpManager.instance().Register(body);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in initView; a reply arriving after this is not delivered
        // to this activity.
        EventBus.getDefault().unregister(this);
    }


    /**
     * Returns the device id only when READ_PHONE_STATE is already granted, otherwise null; the
     * permission is never requested here.
     */
    private String getUniqueno() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        //判断是否有权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            return tm.getDeviceId();
        }
    }

    /**
     * [获取应用程序版本名称信息]
     *
     * @param context
     * @return 当前应用的版本名称
     */
    private String getVersionName(Context context, String packageName) {
        // Reads this app's own package info; on NameNotFoundException the trace is printed and
        // null is returned.
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Runs on the main thread, so the dialog and views can be touched here. A head result code of
     * "0" counts as success: the username and password as typed are saved to preferences and the
     * screen closes. Otherwise the head's message is shown, or a fixed text when there is no head,
     * which is what HttpManager posts for a body that is not JSON.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void registerEventBus(RegisterResponseBean bean) {
        loadingDialog.dismiss();
        if (bean.getHead() != null && "0".equals(bean.getHead().getResultCode())) {
            SharePreferenceUtils.put("username", username);
            SharePreferenceUtils.put("userpwd", password);
            T.showShort(this, "注册成功!");
            finish();

        } else {
            T.showShort(this, bean.getHead() != null ? bean.getHead().getResultMsg() : "注册失败，请重试");
        }
    }

    /**
     * Builds the same fields as loadRegister, including the encoded password, but hands them to
     * Login instead of Register.
     */
    private void autoLogin() {
        String devicename = Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE;
        Map<String, String> data = new HashMap<>(8);
        data.put("username", username);// 账号
        String pwd = HttpManager.instance().EncodePassword(password);
        data.put("password", pwd);
        data.put("devicename", devicename);
        data.put("deviceversion", Build.VERSION.SDK);
        data.put("softversion", getVersionName(this, getPackageName()));
        data.put("uniqueno", getUniqueno());//手机串号
        data.put("deviceplatformno", "2000");
        data.put("devicechannel",AppConfig.Channel);
        String body = GsonUtil.gson().toJson(data);
        HttpManager.instance().Login(body);
    }
}
