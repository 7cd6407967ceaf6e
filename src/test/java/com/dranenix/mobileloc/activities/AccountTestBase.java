package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.task.LoginTask;
import com.dranenix.mobileloc.vos.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Own-account screens' tests: a user registered and logged in through the app's own managers; needs bash stubs/start.sh. */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTestBase {
	protected static final String PWD = "abc123";
	private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();

	protected static String newPhone() {
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** Registers a phone account (as the register screen's HTTP call does) and logs it in like the login screen. */
	protected User loginNewUser() throws Exception {
		String phone = newPhone();
		HttpManager.get().register("PHONE", phone, PWD, "M", "n" + phone.substring(7));
		return login(User.AccType.PHONE, phone, PWD);
	}

	/** The login screen's LoginTask (which also keeps the account, uid and password); null when it fails. */
	protected User login(User.AccType type, String account, String pwd) throws Exception {
		final User[] out = new User[1];
		LoginTask task = new LoginTask(type, account, pwd) {
			@Override
			protected void onSuccess(User user) {
				out[0] = user;
			}
		};
		task.execute();
		task.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return out[0];
	}

	protected <A extends Activity> A start(Class<A> type) {
		ActivityController<A> c = Robolectric.buildActivity(type, new Intent()).setup();
		mControllers.add(c);
		return c.get();
	}

	/** OK on the dialog in front; its click reaches the listener through the main looper. */
	protected static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work is on real threads). */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(cond.call()))
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Each test has a new Application with its own XmppManager, which the account manager holds. */
	@Before
	public void freshAccountManager() throws Exception {
		Field f = AccManager.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@After
	public void tearDownAccount() {
		for (ActivityController<?> c : mControllers) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished
			}
		}
		if (AccManager.get().getCurUser() != null)
			AccManager.get().logout();
	}
}
