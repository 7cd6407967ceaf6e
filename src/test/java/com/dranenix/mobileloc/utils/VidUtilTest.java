package com.dranenix.mobileloc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.vos.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class VidUtilTest {

	@Test
	public void searchFindsUsersAndTellsTheRegionOfOtherNumbers() throws Exception {
		String phone = "1380013" + String.format("%04d", new Random().nextInt(10000));
		String uid = HttpManager.get().register(User.AccType.PHONE.name(), phone, "pwd123", "M", "Sam");
		HttpManager.get().login(User.AccType.PHONE.name(), phone, "pwd123");

		assertEquals(Collections.singletonMap(true, uid), VidUtil.search(phone));
		// a number of no user: its region from the phone-number service
		String other = "1360210" + String.format("%04d", new Random().nextInt(10000));
		assertEquals(Collections.singletonMap(false, "上海 上海"), VidUtil.search(other));
		// an unknown email: nothing
		assertTrue(VidUtil.search("nobody" + System.nanoTime() + "@example.com").isEmpty());
	}
}
