/*
 * Tests SearchFriendActivity with four inputs: a registered phone, an unregistered phone, a
 * malformed entry and the searcher's own number. The search helper types into the activity held in
 * the act field and taps the search button. A registered account opens PersonInfoActivity marked
 * as a search result. An unknown number shows a result dialog whose positive button sends a share
 * chooser. A malformed entry is refused at the field, and the own number gives a toast with
 * nothing started.
 */
package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Searching an account by phone or email. */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendActivityTest {
    /**
     * Held in a field so the search helper acts on the activity under test.
     */
    private SearchFriendActivity act;

    @After
    public void tearDown() {
        SocialTestSupport.logout();
    }

    private void search(String account) {
        ((EditText) act.findViewById(R.id.search_content)).setText(account);
        act.findViewById(R.id.search_btn).performClick();
    }

    @Test
    public void registeredUnregisteredMalformedAndSelf() throws Exception {
        String[] me = SocialTestSupport.register("我", "M");
        final String[] other = SocialTestSupport.register("小李", "F");
        SocialTestSupport.login(me[1]);
        act = Robolectric.buildActivity(SearchFriendActivity.class).setup().get();

        // A registered phone opens that person.
        search(other[1]);
        // The search result arrives asynchronously, so the test peeks without consuming and then
        // takes the intent.
        await("person opened", () -> shadowOf(act).peekNextStartedActivity() != null);
        Intent person = shadowOf(act).getNextStartedActivity();
        assertEquals(PersonInfoActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(other[0], person.getStringExtra("com.dranenix.extra.FRIEND_UID"));
        assertTrue(person.getBooleanExtra("com.dranenix.extra.IS_SEARCH_FRIEND", false));

        // A phone of nobody shows its region and offers the invite.
        String nobody = "1380013" + (1000 + (int) (Math.random() * 8999));
        search(nobody);
        await("result dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "搜索结果".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        // The address view shows the region the app resolves for this number's prefix.
        assertEquals("北京 北京", ((TextView) shadowOf(dlg).getView().findViewById(R.id.address)).getText().toString());
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted. The chooser is started from the application
        // context, so it is read from the application's shadow rather than the activity's.
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // A malformed entry is refused at the field; one's own number says so.
        search("12345");
        // A five-digit entry is refused at once on the field, so no wait is needed.
        assertEquals("格式不正确！", ((EditText) act.findViewById(R.id.search_content)).getError().toString());
        search(me[1]);
        await("self toast", () -> "搜索到的是自己！".equals(ShadowToast.getTextOfLatestToast()));
        // For the searcher's own number nothing is started.
        assertNull(shadowOf(act).getNextStartedActivity());
    }
}
