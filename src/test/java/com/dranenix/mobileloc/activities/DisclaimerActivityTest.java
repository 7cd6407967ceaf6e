/*
 * Checks the disclaimer screen: its title text, the disclaimer string shown inside the scroll
 * view, and that the left navigation button finishes the activity.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dranenix.mobileloc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {
	@Test
	public void showsDisclaimerTextAndBackCloses() {
		DisclaimerActivity act = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		assertEquals("免责声明", ((TextView) act.findViewById(R.id.title)).getText().toString());
		ViewGroup content = act.findViewById(android.R.id.content);
		// Reaches the text by layout position: the root's second child is the ScrollView and its
		// first child the TextView, so a layout change breaks these casts.
		TextView text = (TextView) ((ScrollView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getChildAt(0);
		assertTrue(text.isShown());
		assertEquals(act.getString(R.string.disclaimer), text.getText().toString());

		act.findViewById(R.id.nav_left).performClick();
		assertTrue(act.isFinishing());
	}
}
