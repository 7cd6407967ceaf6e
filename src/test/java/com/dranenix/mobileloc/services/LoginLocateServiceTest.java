/*
 * Exercises LoginLocateService's background login with an account saved in prefs as a uid plus a
 * locally encrypted password. Tests start the service the way the system would: after a boot
 * broadcast, after ServiceManager's start request, or directly. They then wait for AccManager to
 * report a current user. The `prosody` helper runs shell scripts that stop and start the XMPP
 * server, and `serverStopped` records a stop so tearDown restarts the server even after a failure.
 * Retry tests advance the main looper's clock so the service's delayed retries fire within the
 * test.
 */
package com.dranenix.mobileloc.services;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.Receiver;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.managers.ServiceManager;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.xmpp.XmppManager;

import java.time.Duration;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Background login with the saved account (LoginTask saved it on an earlier manual login). */
@RunWith(RobolectricTestRunner.class)
public class LoginLocateServiceTest {
    /**
     * Null whenever there is no live service for tearDown to destroy.
     */
    private ServiceController<LoginLocateService> service;
    private boolean serverStopped;

    @After
    public void tearDown() throws Exception {
        // The server is restarted first, so later tests never run against a stopped server.
        if (serverStopped) {
            prosody("start");
        }
        if (service != null) {
            service.destroy();
        }
        AccManager.get().logout();
    }

    private static String saveAccount() throws Exception {
        String[] u = SocialTestSupport.register("后台", "M");
        // The password is stored in the form encryptLocalPwd gives, not as plain text.
        SysUtil.savePref("com.dranenix.extra.UID", u[0], "com.dranenix.extra.PASSWORD",
                EncryptUtil.encryptLocalPwd(SocialTestSupport.PWD));
        return u[0];
    }

    /** Runs the service the way the system would for the start request that was just made. */
    private void runStartedService() {
        // This takes the intent that the code under test passed to startService. The default of
        // true makes a missing LOGIN_MANUAL extra fail the check, so the start must explicitly be
        // a background one.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertFalse(start.getBooleanExtra("com.dranenix.extra.LOGIN_MANUAL", true));
        // create and then startCommand with flags 0 and start id 1, the calls the system would
        // make.
        service = Robolectric.buildService(LoginLocateService.class, start).create().startCommand(0, 1);
    }

    private static void prosody(String what) throws Exception {
        // Runs stubs/xmpp/<what>-prosody.sh in bash with the test's own output. A nonzero exit
        // fails the test here, rather than letting a server that did not stop or start show up
        // later as a confusing failure.
        Process p = new ProcessBuilder("bash", "stubs/xmpp/" + what + "-prosody.sh").inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    @Test
    public void logsInWithTheSavedAccountAfterBoot() throws Exception {
        String uid = saveAccount();
        // The boot broadcast is delivered straight to Receiver, which must remember that the start
        // came from boot.
        new Receiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Receiver.isFromBoot());
        runStartedService();
        await("background login", () -> AccManager.get().getCurUser() != null);
        assertTrue(XmppManager.get().isAuthenticated());
        assertEquals(uid, AccManager.get().getCurUser().uid);
    }

    /** The server is away at app start; the first try and the immediate retry fail. */
    private String startWhileServerIsAway() throws Exception {
        // Logs out first, so a session left from an earlier step cannot pass for a new login.
        AccManager.get().logout();
        String uid = saveAccount();
        prosody("stop");
        // Set right after the stop, so tearDown restarts the server even if a later step throws.
        serverStopped = true;
        // runStartedService then checks that this request is a background start, not a manual one.
        ServiceManager.get().startService(false);
        runStartedService();
        // Two seconds covers the first attempt and its immediate retry failing. The server is
        // started again before returning, so only a later attempt can succeed.
        Thread.sleep(2000);
        assertNull(AccManager.get().getCurUser());
        prosody("start");
        serverStopped = false;
        return uid;
    }

    @Test
    public void logsInWhenTheNetworkReturns() throws Exception {
        String uid = startWhileServerIsAway();
        // A connected WiFi NetworkInfo, carried in the extra of the CONNECTIVITY_ACTION broadcast.
        NetworkInfo up = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
        await("login when the network is back", () -> AccManager.get().getCurUser() != null);
        assertEquals(uid, AccManager.get().getCurUser().uid);
        // the pending retry finds the user logged in and leaves the session alone
        XMPPConnection session = XmppManager.get().conn();
        // 31 seconds of looper time passes the 30-second retry delay, and the one-second sleep
        // lets that retry's background work finish. Seeing the same connection object, still
        // authenticated, shows that the retry did not reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Thread.sleep(1000);
        assertSame(session, XmppManager.get().conn());
        assertTrue(session.isAuthenticated());
    }

    @Test
    public void aSecondStartAddsNoSecondUploader() throws Exception {
        // Reads LocationManager's private listener list by reflection; this is the live list, so
        // later additions show in its size.
        List<?> listeners = ReflectionHelpers.getField(LocationManager.get(), "mListeners");
        int before = listeners.size();
        Intent manual = new Intent(RuntimeEnvironment.getApplication(), LoginLocateService.class)
                .putExtra("com.dranenix.extra.LOGIN_MANUAL", true);
        // Two start commands with start ids 1 and 2 must still add exactly one listener in total.
        service = Robolectric.buildService(LoginLocateService.class, manual).create().startCommand(0, 1).startCommand(0, 2);
        assertEquals(before + 1, listeners.size());
    }

    @Test
    public void aFailedBackgroundLoginLeavesNoReceiverAfterDestroy() throws Exception {
        saveAccount();
        // Only the password is overwritten, so the background login fails for the saved uid.
        SysUtil.savePref("com.dranenix.extra.PASSWORD", EncryptUtil.encryptLocalPwd("wrong1"));
        // Counting beforehand lets the check ignore receivers registered by anything else.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        service = Robolectric.buildService(LoginLocateService.class).create().startCommand(0, 1);
        // its 30-second retry loop would outlive this test and run in the next one's environment
        ReflectionHelpers.setField(service.get(), "mReconnect", false);
        // Destroying the service must unregister every receiver it registered while its login was
        // failing.
        service.destroy();
        service = null;
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void retriesWhileTheXmppServerIsAway() throws Exception {
        String uid = startWhileServerIsAway();
        // Exactly 30 seconds of looper time fires the retry; the login then runs asynchronously,
        // hence the await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        await("login on retry", () -> AccManager.get().getCurUser() != null);
        assertTrue(XmppManager.get().isAuthenticated());
        assertEquals(uid, AccManager.get().getCurUser().uid);
    }
}
