// Stand-in for the Alipay SDK's PayTask: no payment happens unless a test's own call says the next one is paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * payV2 answers "4000" (not paid) by default. After {@link #payNextOrder()} the next order is
 * paid: the stand-in tells the merchant server at the order's notify_url (as the payment service
 * does) and answers "9000".
 */
public class PayTask {
    private static volatile boolean payNext;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Test hook: the next payV2 call pays its order. */
    public static void payNextOrder() {
        payNext = true;
    }

    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        Map<String, String> order = parse(orderInfo);
        String status = "4000";
        String memo = "订单支付失败";
        if (payNext && order.containsKey("out_trade_no")) {
            payNext = false;
            if (notifyMerchant(order)) {
                status = "9000";
                memo = "";
            }
        }
        result.put("resultStatus", status);
        result.put("memo", memo);
        result.put("result", "{\"out_trade_no\":\"" + order.get("out_trade_no") + "\",\"status\":\"" + status + "\"}");
        return result;
    }

    private static Map<String, String> parse(String orderInfo) {
        Map<String, String> m = new HashMap<>();
        if (orderInfo == null) {
            return m;
        }
        for (String kv : orderInfo.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static boolean notifyMerchant(Map<String, String> order) {
        String url = order.get("notify_url");
        if (url == null) {
            return false;
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            String form = "trade_status=TRADE_SUCCESS&out_trade_no=" + URLEncoder.encode(order.get("out_trade_no"), StandardCharsets.UTF_8)
                    + "&total_amount=" + URLEncoder.encode(String.valueOf(order.get("total_amount")), StandardCharsets.UTF_8);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
