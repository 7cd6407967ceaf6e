/*
 * Checks that IntroduceActivity chooses between showing its introduction and moving straight on,
 * based on whether it has been launched before. The first build stays open, starts nothing and
 * shows the intro text. The second build shows a loading text, finishes itself and starts
 * MainActivity. Whatever marks the first launch must therefore last from one build to the next.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroduceActivityTest {
	@Test
	public void firstLaunchShowsIntroLaterLaunchLoadsMainScreen() {
		Activity first = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		assertFalse(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());
		assertTrue(texts(first.findViewById(android.R.id.content)).contains("输入手机号查找好友"));

		// This second build depends on state left by the first build in the same test; run on its
		// own, it would take the first-launch branch.
		Activity later = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
		assertTrue(texts(later.findViewById(android.R.id.content)).contains("正在加载..."));
		assertTrue(later.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
	}

	private static String texts(View v) {
		// Gathers the text of this view and then, depth first, of every descendant, so a phrase
		// can be found anywhere under the content root; a view that is not a TextView adds nothing
		// of its own.
		StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}
}
