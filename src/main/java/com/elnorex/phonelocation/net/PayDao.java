/*
 * Sends phone-location and payment-order requests to HttpManager as JSON strings and reports the
 * outcomes to registered callbacks. Replies arrive as EventBus events handled by the subscriber
 * methods on this one shared instance. For payment, pay() requests order data, onReceive picks
 * Alipay or WeChat from the returned platform code, and the blocking SDK call runs on a background
 * executor. Results are then posted back through the activity's UI thread. The activity, WeChat
 * api and callbacks are stored by the fluent setters and must be set before the flows that read
 * them; WeChat needs both the activity and the api.
 */
package com.elnorex.phonelocation.net;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.elnorex.phonelocation.bean.LocationResponseBean;
import com.elnorex.phonelocation.gson.GsonUtil;
import com.elnorex.phonelocation.util.PublicUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PayDao {
    /**
     * Start and stop bracket the server request for order data; onPaySuccess only fires for Alipay
     * status 9000, and onPayError covers server, network, cancel and parse failures.
     */
    public interface PayCallback {
        public void onPayStartGetPayInfo();

        public void onPayStopGetPayInfo();

        public void onPaySuccess();

        public void onPayError(String code, String msg);
    }

    /**
     * onStart fires before a query is sent and onStop on every reply, before either success or
     * error; onError receives only the message, not the code.
     */
    public interface LocationCallback {
        public void onStart();

        public void onStop();

        public void onLocationQuerySuccess(LocationResponseBean.LocationInfo info);

        public void onError(String msg);
    }

    /**
     * Joined with the app package name to form the softname request field.
     */
    public static final String SOFT_NAME = "phone_location";

    public static final String VIP = "vip";

    public static final String RANK_NAME = "打赏";

    /**
     * The paycode is sent as payplatformno in pay() and matched back from the server reply in
     * onReceive.
     */
    public enum PayEnum {
        ALIPAY("1000", "支付宝支付"), WEIXINPAY("2000", "微信支付"), UNKNOW("9999", "未知类型");
        private final String paycode;
        private final String payname;

        PayEnum(String paycode, String payname) {
            this.paycode = paycode;
            this.payname = payname;
        }

        public String getPaycode() {
            return paycode;
        }

        public String getPayname() {
            return payname;
        }

        /**
         * Linear search over the constants; any unmatched code, including null, yields UNKNOW,
         * e.g. "2000" gives WEIXINPAY while "3000" gives UNKNOW.
         */
        public static PayEnum payEnumOf(String paycode) {
            for (PayEnum pe : PayEnum.values()) {
                if (pe.getPaycode().equals(paycode)) {
                    return pe;
                }
            }
            return PayEnum.UNKNOW;
        }
    }

    /**
     * Cached pool so the blocking Alipay and WeChat SDK calls never run on the main thread.
     */
    private final Executor executor = Executors.newCachedThreadPool();
    /**
     * Volatile because the setters write these on the caller's thread while executor tasks and
     * EventBus handlers read them on other threads.
     */
    private volatile Activity activity;
    private volatile IWXAPI api;
    private volatile PayCallback payCallback;
    private volatile LocationCallback locationCallback;

    public PayDao setLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
        return this;
    }

    public PayDao setPayCallback(PayCallback payCallback) {
        this.payCallback = payCallback;
        return this;
    }

    public PayDao setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public PayDao setApi(IWXAPI api) {
        this.api = api;
        return this;
    }

    private static PayDao payDao;

    /**
     * Created lazily on first call; the lock is only taken while the instance is still null, and
     * the second check stops two racing threads from both constructing it.
     */
    public static PayDao getInstance() {
        if (null == payDao) {
            synchronized (PayDao.class) {
                if (null == payDao) {
                    payDao = new PayDao();
                }
            }
        }
        return payDao;
    }

    /**
     * Registering here means the single instance receives LocationResponseBean and PayResponseBean
     * events for as long as it exists.
     */
    private PayDao() {
        EventBus.getDefault().register(this);
    }

    /**
     * Fires no start or stop callbacks; only the request is sent.
     */
    public void locationAdd(String phone, String net, String latitude, String longitude) {
        Map<String, String> data = new HashMap<>();
        data.put("phone", phone);
        data.put("net", net);
        data.put("latitude", latitude);
        data.put("longitude", longitude);
        HttpManager.instance().LocationAdd(GsonUtil.gson().toJson(data));
    }

    public void locationQuery(String phone) {
        Map<String, String> data = new HashMap<>();
        data.put("phone", phone);
        // onStart is fired before sending so the caller sees it ahead of the onStop that
        // onLocationQuery fires for the reply.
        onLocationGetStart();
        HttpManager.instance().LocationQuery(GsonUtil.gson().toJson(data));
    }

    public void pay(PayEnum pe, String viptypeno, String payprice, String name, String comment, String payappname) {
        Map<String, String> data = new HashMap<>();
        data.put("viptypeno", viptypeno);
        data.put("name", name);
        data.put("comment", comment);
        data.put("payplatformno", pe.getPaycode() + "");
        data.put("deviceplatformno", "2000");
        // Joins model, SDK level and release with commas, e.g. "Pixel,30,11".
        data.put("devicename", Build.MODEL + "," + Build.VERSION.SDK + "," + Build.VERSION.RELEASE);
        data.put("softname", SOFT_NAME + "_" + PublicUtil.getAppPackage());
        data.put("payappname", payappname);
        data.put("payapppackage", PublicUtil.getAppPackage());
        data.put("devicechannel", PublicUtil.metadata("UMENG_CHANNEL"));
        data.put("paydesc", getPaydesc());
        data.put("payprice", payprice);
        HttpManager.instance().Pay(GsonUtil.gson().toJson(data));
        // Fired after the request is handed off; the matching stop comes from onReceive.
        onPayStartGetPayInfo();
    }

    /**
     * Reports which payment apps are installed, e.g. Alipay present and WeChat absent gives "有
     * 支付宝；无 微信。".
     */
    private String getPaydesc() {
        StringBuffer paydesc = new StringBuffer();
        if (PublicUtil.checkApkExist("com.eg.android.AlipayGphone")) {
            paydesc.append("有 支付宝；");
        } else {
            paydesc.append("无 支付宝；");
        }
        if (PublicUtil.checkApkExist("com.tencent.mm")) {
            paydesc.append("有 微信。");
        } else {
            paydesc.append("无 微信。");
        }
        return paydesc.toString();
    }

    private void onPayStartGetPayInfo() {
        if (null != payCallback) {
            payCallback.onPayStartGetPayInfo();
        }
    }

    private void onLocationGetStart() {
        if (null != locationCallback) {
            locationCallback.onStart();
        }
    }

    private void onLocationGetStop() {
        if (null != locationCallback) {
            locationCallback.onStop();
        }
    }

    private void onLocationQuerySuccess(LocationResponseBean.LocationInfo info) {
        if (null != locationCallback) {
            locationCallback.onLocationQuerySuccess(info);
        }
    }

    /**
     * Runs on a background thread, so every location callback fires off the main thread; a result
     * code of "0" means success, and a missing reply or header is reported as code "-1".
     */
    @Subscribe(threadMode = ThreadMode.BackgroundThread)
    public void onLocationQuery(LocationResponseBean data) {
        onLocationGetStop();
        if (null != data && null != data.getHead() && "0".equals(data.getHead().getResultCode())) {
            onLocationQuerySuccess(data.getData());
        } else {
            if (null != data && null != data.getHead()) {
                onLocationError(data.getHead().getResultCode(), data.getHead().getResultMsg());
            } else {
                onLocationError("-1", "网络错误");
            }
        }
    }

    /**
     * Runs on the main thread; an UNKNOW platform code ends the flow after onPayStopGetPayInfo
     * with no further callback.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void onReceive(PayResponseBean data) {
        onPayStopGetPayInfo();
        if (null != data && null != data.getHead() && "0".equals(data.getHead().getResultCode())) {
            PayEnum pe = PayEnum.payEnumOf(data.getData().getPayplatformno());
            switch (pe) {
                case ALIPAY:
                    goAlipay(data.getData().getPayorder());
                    break;
                case WEIXINPAY:
                    goWeiXinPay(data.getData().getPayorder());
                    break;
                case UNKNOW:
                    break;
            }
        } else {
            if (null != data && null != data.getHead()) {
                onPayError(data.getHead().getResultCode(), data.getHead().getResultMsg());
            } else {
                onPayError("-1", "网络错误");
            }
        }
    }

    private void onPayStopGetPayInfo() {
        if (null != payCallback) {
            payCallback.onPayStopGetPayInfo();
        }
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on the executor; the status is then
     * mapped on the UI thread: 9000 success, 6001 cancel, 6002 network error, anything else a
     * generic failure.
     */
    private void goAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());

                PayResult payResult = new PayResult(result);
                final String resultInfo = payResult.getResult();
                final String resultStatus = payResult.getResultStatus();
                // resultStatus 为9000代表支付成功
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.equals(resultStatus, "9000")) {
                            notifyPaySuccess();
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            onPayError(resultStatus, "用户取消");
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            onPayError(resultStatus, "网络错误");
                        } else {
                            // 其他值判断为支付失败
                            notifyPayFail(resultInfo);
                        }
                    }
                });
            }
        };

        // 在后台线程调用
        executor.execute(payRunnable);
    }

    private void goWeiXinPay(final String content) {
        Log.e("goWeiXinPay", "" + content);
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // Compares the installed WeChat API level with a fixed minimum; below it only a
                // toast is shown and payCallback is not notified.
                boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
                if (!isPaySupported) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "没有安装微信！", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                try {
                    if (!TextUtils.isEmpty(content)) {
                        JSONObject json = new JSONObject(content);
                        // A retcode key marks an error reply from the server instead of payment
                        // parameters.
                        if (!json.has("retcode")) {
                            PayReq req = new PayReq();
                            // getString throws JSONException for any missing key, which the catch
                            // below turns into onPayError with code "-1".
                            req.appId = json.getString("appid");
                            req.partnerId = json.getString("partnerid");
                            req.prepayId = json.getString("prepayid");
                            req.nonceStr = json.getString("noncestr");
                            req.timeStamp = json.getString("timestamp");
                            req.packageValue = json.getString("package");
                            req.sign = json.getString("sign");
                            // The app name travels with the request as extData.
                            req.extData = PublicUtil.getAppName();
                            // sendReq only reports whether the request was handed to WeChat; a
                            // false result shows a toast, and no callback fires either way.
                            boolean sent = api.sendReq(req);
                            if (!sent) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, "返回数据错误！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, "服务器请求错误！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("PAY_GET", "异常：" + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPayError("-1", "返回数据错误！");
                        }
                    });
                }
            }
        };

        // 在后台线程调用
        executor.execute(payRunnable);
    }

    /**
     * Public, so the callback runs on whichever thread the caller uses.
     */
    public void onPayError(String code, String msg) {
        if (null != payCallback) {
            payCallback.onPayError(code, msg);
        }
    }

    /**
     * The code argument is dropped; LocationCallback.onError only takes the message.
     */
    public void onLocationError(String code, String msg) {
        if (null != locationCallback) {
            locationCallback.onError(msg);
        }
    }

    /**
     * 支付失败
     */
    private void notifyPayFail(String resultInfo) {
        if (null != payCallback) {
            payCallback.onPayError("", "支付失败");
        }
    }

    private void notifyPaySuccess() {
        if (null != payCallback) {
            payCallback.onPaySuccess();
        }
    }

    /**
     * Removes the EventBus registration made in the constructor once the instance is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }
}
