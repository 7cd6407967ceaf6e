/*
 * Checks the About screen: its title and version text, the rows that open the software and
 * recommend screens, and the software screen's links, which go out as ACTION_VIEW intents.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class AboutUsTest extends AccountTestBase {

	@Test
	public void aboutUsLeadsToSoftwareAndRecommendAndSoftwareOpensItsLinks() {
		UsActivity us = start(UsActivity.class);
		assertEquals("关于我们", ((TextView) us.findViewById(R.id.title)).getText().toString());
		// The version row must show the package's versionName as SysUtil.getPkgInfo reports it.
		assertEquals(SysUtil.getPkgInfo().versionName, ((TextView) us.findViewById(R.id.version)).getText().toString());
		us.findViewById(R.id.software).performClick();
		// getNextStartedActivity takes intents off Robolectric's queue in start order, so each
		// click is checked against its own intent.
		assertEquals(UsSoftwareActivity.class.getName(), shadowOf(us).getNextStartedActivity().getComponent().getClassName());
		us.findViewById(R.id.recommend).performClick();
		assertEquals(UsRecommendActivity.class.getName(), shadowOf(us).getNextStartedActivity().getComponent().getClassName());

		UsSoftwareActivity soft = start(UsSoftwareActivity.class);
		ShadowActivity s = shadowOf(soft);
		soft.findViewById(R.id.weibo).performClick();
		Intent weibo = s.getNextStartedActivity();
		// The weibo row hands its page to whichever app views web links, as a plain ACTION_VIEW
		// with the page as data.
		assertEquals(Intent.ACTION_VIEW, weibo.getAction());
		assertEquals("http://weibo.com/1234567890", weibo.getDataString());
		soft.findViewById(R.id.net).performClick();
		assertEquals("http://vendor.example", s.getNextStartedActivity().getDataString());
	}
}
