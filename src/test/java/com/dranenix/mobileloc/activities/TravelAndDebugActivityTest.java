/*
 * Tests two small screens. On TravelActivity's WebView it checks the URL loaded first, that
 * password saving is off, and that each browser button makes one matching call; back with no
 * history left finishes the screen. DebugActivity must show the HTTP host, no current user and no
 * connection, and its crash button must throw a NullPointerException.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class TravelAndDebugActivityTest extends AccountTestBase {

	@Test
	public void travelPageGoesBackForwardAndRefreshes() {
		TravelActivity act = start(TravelActivity.class);
		ShadowWebView web = shadowOf((WebView) act.findViewById(R.id.webview));
		assertEquals("http://trip.taobao.com", web.getLastLoadedUrl());
		assertFalse(((WebView) act.findViewById(R.id.webview)).getSettings().getSavePassword());
		// Two history entries make both back and forward possible.
		web.pushEntryToHistory("http://trip.taobao.com/a");
		web.pushEntryToHistory("http://trip.taobao.com/b");
		act.findViewById(R.id.browser_back).performClick();
		act.findViewById(R.id.browser_forward).performClick();
		act.findViewById(R.id.browser_refresh).performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals(1, web.getReloadInvocations());
		assertFalse(act.isFinishing());
		// With no history to go back to, back finishes the activity instead.
		web.setCanGoBack(false);
		act.findViewById(R.id.browser_back).performClick();
		assertTrue(act.isFinishing());
	}

	@Test
	public void debugScreenShowsSettingsAndCrashButtonThrows() {
		DebugActivity act = start(DebugActivity.class);
		assertEquals("httphost:" + Config.WEB_API_SERVER, ((TextView) act.findViewById(R.id.debug_httphost)).getText().toString());
		// No user is logged in for this test, so the uid reads "NONE" and there is no connection.
		assertEquals("current uid:NONE", ((TextView) act.findViewById(R.id.debug_curUid)).getText().toString());
		assertEquals("connected:false", ((TextView) act.findViewById(R.id.debug_connected)).getText().toString());
		// The click must throw a NullPointerException. Catching it passes the test; reaching fail
		// means nothing was thrown.
		try {
			act.findViewById(R.id.crash).performClick();
			fail();
		} catch (NullPointerException expected) {
			// the crash button's purpose
		}
	}
}
