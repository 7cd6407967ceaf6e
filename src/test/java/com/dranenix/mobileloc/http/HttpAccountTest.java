/*
 * Checks the account calls of the shared HttpManager instance against the backend. These cover
 * registration, login by phone or uid, errors for a taken account or wrong password, reading and
 * changing user info, and what happens when the server ends a session. newPhone and
 * registerAndLogin are package helpers the other HTTP tests use to make fresh accounts.
 * expireSessions calls an admin endpoint so that a session ends at once.
 */
package com.dranenix.mobileloc.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.task.LoginTask;
import com.dranenix.mobileloc.vos.User;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Accounts and user info through HttpManager.get(), against the running stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class HttpAccountTest {
	/**
	 * One shared instance from HttpManager.get(); calls made after a login act as that user.
	 */
	private final HttpManager.IHttpManager http = HttpManager.get();

	static String newPhone() {
		// A random suffix zero-padded to eight digits after "137" makes an 11-digit number; for
		// example, 42 gives 13700000042.
		return "137" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** Registers a new phone account with password "pw1" and logs it in; answers its uid. */
	static String registerAndLogin(HttpManager.IHttpManager http, String phone, String sex) throws VidException {
		String uid = http.register("PHONE", phone, "pw1", sex, "nick" + phone);
		http.login("PHONE", phone, "pw1");
		return uid;
	}

	/** Ends the stand-in's sessions of a user now, as if they had timed out. */
	static void expireSessions(String uid) throws Exception {
		// POSTs the uid to the admin expire endpoint and requires a 200 answer.
		HttpURLConnection c = (HttpURLConnection) new URL(Config.WEB_API_SERVER + "/admin/session/expire?uid=" + uid).openConnection();
		c.setRequestMethod("POST");
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	@Test
	public void registerThenLogin() throws Exception {
		String phone = newPhone();
		String uid = http.register("PHONE", phone, "pw1", "M", "Tom");
		User user = http.login("PHONE", phone, "pw1");
		assertEquals(uid, user.uid);
		assertEquals("Tom", user.nick);
		assertEquals(phone, user.phone);
		// Logging in by uid with the same password yields the same account.
		assertEquals(uid, http.login("UID", uid, "pw1").uid);
	}

	@Test
	public void takenAccountAndWrongPassword() throws Exception {
		String phone = newPhone();
		http.register("PHONE", phone, "pw1", "M", "Tom");
		try {
			// Registering the same phone a second time fails with code 10, and logging in with the
			// other password fails with code 11.
			http.register("PHONE", phone, "pw2", "F", "Ann");
			fail();
		} catch (VidException e) {
			assertEquals(10, e.getCode());
		}
		try {
			http.login("PHONE", phone, "pw2");
			fail();
		} catch (VidException e) {
			assertEquals(11, e.getCode());
		}
	}

	@Test
	public void readAndSetUserInfo() throws Exception {
		String phone = newPhone();
		String uid = registerAndLogin(http, phone, "M");
		// setUserInfo takes alternating field names and values; the boolean is sent as the string
		// "false" and comes back the same.
		http.setUserInfo("nick", "Tommy", "email", phone + "@mail.test", "shareLoc", "false");
		User user = http.getUserInfo("UID", uid).get(0);
		assertEquals("Tommy", user.nick);
		assertEquals(phone + "@mail.test", user.email);
		assertEquals("false", user.shareLoc);
		// Asking for this uid and "1" returns a single entry, the registered user's.
		List<User> both = http.getMultUserInfo(Arrays.asList(uid, "1"));
		assertEquals(1, both.size());
		assertEquals(phone, both.get(0).phone);
	}

	@Test
	public void emailOfAnotherUserIsRefused() throws Exception {
		String first = newPhone();
		registerAndLogin(http, first, "M");
		http.setUserInfo("email", first + "@mail.test");
		registerAndLogin(http, newPhone(), "F");
		try {
			// The second account may not take an email already set by the first; the refusal uses
			// code 10, as for a taken phone.
			http.setUserInfo("email", first + "@mail.test");
			fail();
		} catch (VidException e) {
			assertEquals(10, e.getCode());
		}
	}

	@Test
	public void unknownUserGivesNull() throws Exception {
		registerAndLogin(http, newPhone(), "M");
		// A phone that was never registered gives null, not an empty list.
		assertNull(http.getUserInfo("PHONE", newPhone()));
	}

	@Test
	public void expiredSessionIsRenewedAndTheCallRetried() throws Exception {
		String phone = newPhone();
		http.register("PHONE", phone, "pw1", "F", "Ann");
		final User[] loggedIn = new User[1];
		// Logging in through LoginTask rather than through http.login is what separates this test
		// from the last one, where an expired session without a current user fails.
		new LoginTask(User.AccType.PHONE, phone, "pw1") {
			@Override
			protected void onSuccess(User user) {
				loggedIn[0] = user;
			}
		}.execute();
		// Polls up to 300 times with 50 ms sleeps, about 15 s, idling the main looper so that
		// onSuccess can run on it.
		for (int i = 0; i < 300 && loggedIn[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(loggedIn[0]);
		expireSessions(loggedIn[0].uid);
		// The session has ended, yet this call succeeds and its change is read back, so the
		// session was renewed and the call retried.
		http.setUserInfo("signature", "renewed");
		assertEquals("renewed", http.getUserInfo("UID", loggedIn[0].uid).get(0).signature);
		// Logging out leaves no current user for later tests.
		AccManager.get().logout();
	}

	@Test
	public void expiredSessionWithoutCurrentUserIsReported() throws Exception {
		// Logging out first and logging in only through http.login leaves no current user, so the
		// expired session is reported with code 3 instead of being renewed.
		AccManager.get().logout();
		String uid = registerAndLogin(http, newPhone(), "M");
		expireSessions(uid);
		try {
			http.setUserInfo("nick", "x");
			fail();
		} catch (VidException e) {
			assertEquals(3, e.getCode());
		}
	}
}
