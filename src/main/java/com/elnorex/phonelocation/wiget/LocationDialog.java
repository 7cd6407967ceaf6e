/*
 * Dialog that takes a phone number, validates it, and then either opens LocationActivity for that
 * number or sends the user to PayActivity when payment is required. Previously queried numbers are
 * kept as one dash-joined string through ObjectWriter. init reads that string to build tappable
 * entries, and clickLocation puts new numbers at the front after a free lookup. The OK button and
 * every history entry go through clickLocation, which dismisses the dialog on all paths except a
 * failed validation.
 */
package com.elnorex.phonelocation.wiget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnorex.ad.config.AppConfig;
import com.elnorex.phonelocation.R;
import com.elnorex.phonelocation.activity.LocationActivity;
import com.elnorex.phonelocation.activity.PayActivity;
import com.elnorex.phonelocation.util.AppPhoneMgr;
import com.elnorex.phonelocation.util.AppValidationMgr;
import com.elnorex.phonelocation.util.DensityUtil;
import com.elnorex.phonelocation.util.ObjectWriter;
import com.elnorex.phonelocation.util.SharePreferenceUtils;
import com.elnorex.phonelocation.util.T;

/***
 * 输入手机号码进行定位的对话框
 */
public class LocationDialog extends Dialog implements View.OnClickListener {
    /**
     * Key used both to read and to write the history string, so init and clickLocation must use
     * the same one.
     */
    private static final String PHONE_LIST_FILE_NAME = "phoneListFileName";
    private Context context;
    private AppCompatEditText editText;
    private LinearLayout llPhoneContainer;// 历史号码列表

    /**
     * Uses the app's myDialogTheme style unless a theme is passed in.
     */
    public LocationDialog(@NonNull Context context) {
        super(context, R.style.myDialogTheme);
        this.context = context;
        init();
    }

    public LocationDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        init();
    }

    protected LocationDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_location);
        editText = findViewById(R.id.etPhone);
        llPhoneContainer = findViewById(R.id.llPhoneContainer);
        // Back presses and outside touches do not close the dialog; only the cancel button or a
        // completed click does.
        setCancelable(false);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = null;
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            layoutParams = window.getAttributes();
        }
        if (layoutParams != null) {
            // Width is 280 converted by DensityUtil.dp2px, and height wraps the content.
            layoutParams.width = DensityUtil.dp2px(280);
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
        }
        findViewById(R.id.bt_cancel).setOnClickListener(this);
        findViewById(R.id.bt_ok).setOnClickListener(this);

        //显示以前查询过的号码
        String all = (String) ObjectWriter.read(context, PHONE_LIST_FILE_NAME);
        if (!TextUtils.isEmpty(all)) {
            PhoneItemClick clickListener = new PhoneItemClick();
            // A stored value such as "222-111" splits into two entries; empty pieces, for example
            // from a doubled dash, are skipped below.
            String[] list = all.split("-");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins and padding are raw pixel values, not converted like the dialog width.
            params.setMargins(4, 4, 4, 4);
            for (String phone : list) {
                if (!TextUtils.isEmpty(phone)) {
                    TextView phoneView = new TextView(context);
                    phoneView.setText(phone);
                    // The tag carries the number so that the single shared PhoneItemClick listener
                    // can read it back.
                    phoneView.setTag(phone);
                    phoneView.setOnClickListener(clickListener);
                    phoneView.setPadding(6, 2, 6, 2);
                    phoneView.setLayoutParams(params);
                    phoneView.setBackgroundResource(R.drawable.setting_login_selector);
                    llPhoneContainer.addView(phoneView);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_cancel:
                dismiss();
                break;
            case R.id.bt_ok:
                // Trimmed so that surrounding spaces do not fail validation.
                String phone = editText.getText().toString().trim();
                clickLocation(phone);
                break;
        }
    }

    private void clickLocation(String phone) {
        if (!AppValidationMgr.isPhone(phone)) {
            T.show(context, "请输入正确的手机号码", Toast.LENGTH_SHORT);
            return;
        }
        // Payment is demanded only when AppConfig requires it, the stored is_vip flag is false,
        // and the number differs (ignoring case) from the device's own number from AppPhoneMgr;
        // looking up your own number stays free.
        if (AppConfig.isNeedPay() && !((boolean) SharePreferenceUtils.get("is_vip", false)) && !phone.equalsIgnoreCase(AppPhoneMgr.getInstance().getPhoneNum(context))) {
            context.startActivity(new Intent(context, PayActivity.class));
        } else {
            LocationActivity.startIntent(context, phone);
            // History is updated only on the free path, after the location screen has been
            // started.
            String all = (String) ObjectWriter.read(context, PHONE_LIST_FILE_NAME);
            if (TextUtils.isEmpty(all)) {
                ObjectWriter.write(context, phone, PHONE_LIST_FILE_NAME);
            } else {
                // This is a substring check, so a number already stored, or one contained in a
                // longer stored number, is not added again. A new number goes to the front: "222"
                // with history "111" becomes "222-111".
                if (!all.contains(phone)) {
                    all = phone + "-" + all;
                    ObjectWriter.write(context, all, PHONE_LIST_FILE_NAME);
                }
            }
        }
        dismiss();
    }

    private boolean checkUserNameExist(String userName) {
        Object obj = ObjectWriter.read(context, userName);
        return obj != null;
    }

    /**
     * One instance serves all history entries and sends the tagged number through the same path as
     * the OK button.
     */
    public class PhoneItemClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String phone = (String) v.getTag();
            clickLocation(phone);
        }
    }
}
