/*
 * Clicks the login button and then the register button of LogRegActivity, and checks which
 * activity each click starts.
 */
package com.dranenix.mobileloc.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dranenix.mobileloc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LogRegActivityTest {

    @Test
    public void leadsToLoginOrRegister() {
        LogRegActivity act = Robolectric.buildActivity(LogRegActivity.class).setup().get();
        ShadowActivity s = shadowOf(act);
        act.findViewById(R.id.login).performClick();
        // getNextStartedActivity removes the intent it returns from the recorded queue, so the
        // check after the register click sees only that click's intent.
        assertEquals(LoginActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        act.findViewById(R.id.register).performClick();
        assertEquals(RegisterActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
    }
}
