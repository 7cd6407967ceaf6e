/*
 * Shared steps for the app's tests, run by Robolectric against a backend the client reaches over
 * HTTP. start builds and tracks activities, which closeActivities tears down after each test;
 * answer may swap in a local server with one fixed reply. waitUntil is the common wait: it
 * advances the main looper and gives background threads real time, up to 15 seconds. Accounts are
 * made through HttpManager, with replies caught on EventBus, and positionOnBackend polls PayDao
 * until a position exists.
 */
package com.elnorex.phonelocation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.elnorex.phonelocation.bean.LocationResponseBean;
import com.elnorex.phonelocation.gson.GsonUtil;
import com.elnorex.phonelocation.net.HttpManager;
import com.elnorex.phonelocation.net.LoginResponseBean;
import com.elnorex.phonelocation.net.PayDao;
import com.elnorex.phonelocation.net.RegisterResponseBean;
import com.elnorex.phonelocation.net.ResponseBaseBean;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

/** Shared steps of the app's tests; they need the stand-in backend (bash stubs/start.sh). */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneLocTestBase {
    /**
     * Six letters and digits, enough to pass the screens' length and character checks.
     */
    protected static final String PWD = "abc123";
    /**
     * Every activity from start, kept so closeActivities can take each one down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private HttpServer backend;

    /** A fresh mobile number under a prefix of the region table. */
    protected static String newPhone(String prefix) {
        // Appends four zero-padded random digits, so prefix 1380013 and draw 42 give 13800130042;
        // a draw can repeat an existing number, which newLoggedInUser retries.
        return prefix + String.format("%04d", new Random().nextInt(10000));
    }

    protected <A extends Activity> A start(Class<A> type, android.content.Intent intent) {
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        controllers.add(c);
        return c.get();
    }

    /** Points the client at a local backend that answers every request with the body once go is open. */
    protected void answer(String body, CountDownLatch go) throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the property.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", ex -> {
            try {
                // Every request blocks here until the latch opens; a latch of zero answers at
                // once.
                go.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer, -1 means no body, so an empty reply is sent without one; 0 would
            // mean a chunked body.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        backend.start();
        System.setProperty("pk10.server", "http://127.0.0.1:" + backend.getAddress().getPort());
    }

    @After
    public void closeActivities() {
        // Clearing the property returns later tests to the client's usual server.
        System.clearProperty("pk10.server");
        if (backend != null) {
            backend.stop(0);
        }
        for (ActivityController<?> c : controllers) {
            try {
                // A failure on one activity is ignored so the others still close.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** The next screen the activity starts (permission requests skipped). */
    protected static android.content.Intent next(Activity a) {
        AtomicReference<android.content.Intent> found = new AtomicReference<>();
        waitUntil("next screen", () -> {
            android.content.Intent i;
            // Drains the started-activity queue; intents without a component, such as permission
            // requests, are skipped and consumed.
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    found.set(i);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    protected static void waitUntil(String what, BooleanSupplier done) {
        // Each round fails after the 15 second deadline, else runs 100 ms of main looper time and
        // sleeps 10 ms of real time for background threads; the last idle runs what the final
        // round posted.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asks the backend for the number's position until it has one. */
    protected static LocationResponseBean.LocationInfo positionOnBackend(String phone) {
        AtomicReference<LocationResponseBean.LocationInfo> found = new AtomicReference<>();
        waitUntil("position on the backend", () -> {
            // A new callback each round catches the query's success; the 200 ms sleep gives the
            // reply time before found is checked.
            PayDao.getInstance().setLocationCallback(new HomeTest.LocationCallbackAdapter() {
                @Override
                public void onLocationQuerySuccess(LocationResponseBean.LocationInfo info) {
                    found.set(info);
                }
            }).locationQuery(phone);
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return found.get() != null;
        });
        return found.get();
    }

    protected static void grantPhoneAndLocation(String ownNumber) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number(ownNumber);
    }

    /** Catches the backend's replies for the steps below. */
    public static class Replies {
        /**
         * Holds the latest register or login reply; PostThread delivery runs the handler on the
         * posting thread, and the atomic reference makes the value visible to the waiting test
         * thread.
         */
        final AtomicReference<ResponseBaseBean<?>> last = new AtomicReference<>();

        @Subscribe(threadMode = ThreadMode.PostThread)
        public void on(RegisterResponseBean b) {
            last.set(b);
        }

        @Subscribe(threadMode = ThreadMode.PostThread)
        public void on(LoginResponseBean b) {
            last.set(b);
        }
    }

    /**
     * Sends the username and encoded password as JSON to Register or Login, waits for the reply on
     * EventBus and returns its head's result code; the subscriber is unregistered even when the
     * wait times out.
     */
    private static String call(boolean register, String phone, String pwd) {
        Replies r = new Replies();
        EventBus.getDefault().register(r);
        try {
            Map<String, String> m = new HashMap<>();
            m.put("username", phone);
            m.put("password", HttpManager.instance().EncodePassword(pwd));
            String json = GsonUtil.gson().toJson(m);
            if (register) {
                HttpManager.instance().Register(json);
            } else {
                HttpManager.instance().Login(json);
            }
            waitUntil("reply", () -> r.last.get() != null);
            return r.last.get().getHead().getResultCode();
        } finally {
            EventBus.getDefault().unregister(r);
        }
    }

    /** Registers a fresh account under the prefix and logs it in (the client keeps the session); its number. */
    protected static String newLoggedInUser(String prefix) {
        String phone;
        do {
            phone = newPhone(prefix);
        } while (!"0".equals(call(true, phone, PWD)));
        assertTrue("0".equals(call(false, phone, PWD)));
        return phone;
    }
}
