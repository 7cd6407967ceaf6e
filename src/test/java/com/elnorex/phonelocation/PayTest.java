/*
 * Tests PayActivity in four cases. It loads the VIP plans behind a progress dialog, and a pay
 * attempt answered as not paid is reported. Two screens opened together each close their own
 * spinner. A paid order is then reported as VIP by a later login. The second test uses a local
 * server whose replies wait on a latch.
 */
package com.elnorex.phonelocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.elnorex.phonelocation.activity.LoginActivity;
import com.elnorex.phonelocation.activity.PayActivity;
import com.elnorex.phonelocation.util.SharePreferenceUtils;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends PhoneLocTestBase {

    /** PayActivity once the backend's VIP plans have arrived. */
    private PayActivity payScreen() {
        PayActivity p = start(PayActivity.class, new Intent());
        // Taken right after start, the latest dialog is the spinner shown while plans load; its
        // closing means they arrived.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("VIP plans", () -> !progress.isShowing());
        return p;
    }

    @Test
    public void plansAreListedAndANotPaidAnswerIsReported() {
        newLoggedInUser("1380013");
        PayActivity p = payScreen();
        ShadowToast.reset();
        p.findViewById(R.id.pay_btn).performClick();
        waitUntil("pay answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.FALSE, SharePreferenceUtils.get("is_vip", false));
    }

    @Test
    public void twoPayScreensEachCloseTheirOwnSpinner() throws Exception { // e.g. a double tap on the lookup's 确定
        CountDownLatch go = new CountDownLatch(1);
        // Replies wait on the latch, so both screens' requests are pending before any answer
        // comes.
        answer("{\"head\":{\"resultCode\":\"1\"}}", go);
        start(PayActivity.class, new Intent());
        // Kept now, since the second screen's spinner becomes the latest dialog.
        Dialog first = ShadowDialog.getLatestDialog();
        start(PayActivity.class, new Intent());
        go.countDown();
        waitUntil("first spinner closed", () -> !first.isShowing());
    }

    @Test
    public void aPaidOrderMakesTheUserVipOnTheBackend() {
        String phone = newLoggedInUser("1380013");
        PayActivity p = payScreen();
        // payNextOrder makes this order go through, as the success message below shows.
        PayTask.payNextOrder();
        p.findViewById(R.id.pay_btn).performClick();
        waitUntil("paid", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("开通成功", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Resetting is_vip and storing credentials makes the later login's own VIP check the step
        // that sets it again.
        SharePreferenceUtils.put("is_vip", false);
        SharePreferenceUtils.put("username", phone);
        SharePreferenceUtils.put("userpwd", PWD);
        LoginActivity login = start(LoginActivity.class, null);
        next(login);
        assertEquals(Boolean.TRUE, SharePreferenceUtils.get("is_vip", false));
        assertTrue(!((String) SharePreferenceUtils.get("vip_time", "")).isEmpty());
    }
}
