/*
 * Tests RecommendFriendActivity against a phone book this run controls. PhoneBook is registered
 * under the "com.android.contacts" authority and serves the rows put into sBook. Three accounts
 * are registered and one of them is befriended over XMPP. The book lists those accounts together
 * with an unregistered mobile written in +86 form with spaces, and a landline. The activity is
 * first only created, so its private contact list can be read by reflection before matching
 * results arrive. It is then run through the rest of its lifecycle to check order and type, the
 * request dialog and the name filter.
 */
package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.vos.Contact;

import java.lang.reflect.Field;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Friends recommended from the phone book. */
@RunWith(RobolectricTestRunner.class)
public class RecommendFriendActivityTest {
    /** The device's phone book as this run fills it: {name, number} rows. */
    static String[][] sBook;
    /**
     * The befriended account's XMPP connection, kept so tearDown can close it.
     */
    private XMPPConnection friend;

    /** The phone rows of the device's contacts provider. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds one row per sBook entry, with columns in the order the caller asked for.
            // Selection, args and sort order are ignored, so every query returns the whole book in
            // sBook order.
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < sBook.length; i++) {
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    String col = projection[k];
                    // The display name and number come from the book, and the contact id is i + 1,
                    // so ids start at 1 and are unique. Any other requested column gets 0L.
                    row[k] = col.equals(Phone.DISPLAY_NAME) ? sBook[i][0] : col.equals(Phone.NUMBER) ? sBook[i][1]
                            : col.equals(Phone.CONTACT_ID) ? (Object) (long) (i + 1) : (Object) 0L;
                }
                c.addRow(row);
            }
            return c;
        }

        /**
         * Only query returns data. The type and write methods return null or 0, so inserts,
         * deletes and updates change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        if (friend != null) {
            friend.disconnect();
        }
        SocialTestSupport.logout();
    }

    /**
     * Renders the rows as "name:type" separated by spaces, e.g. "小王:ADD 李四:INVITE". A null adapter
     * gives "", so a poll before the list is set simply fails to match.
     */
    private static String names(ListView list) {
        StringBuilder b = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Contact c = (Contact) a.getItem(i);
            b.append(c.name).append(':').append(c.recommendType).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void friendsAddableAndInvitesThenNameFilter() throws Exception {
        String[] me = SocialTestSupport.register("我", "M");
        String[] f = SocialTestSupport.register("老张", "M");
        String[] other = SocialTestSupport.register("小王", "F");
        // An unregistered mobile: the seven-digit prefix plus a random value from 1000 to 9998
        // gives eleven digits.
        String nobody = "1360210" + (1000 + (int) (Math.random() * 8999));
        // The unregistered number is written as "+86 136 0210xxxx". The later check that row 1's
        // phone equals the bare number shows the prefix and spaces are stripped during matching.
        sBook = new String[][]{{"老张", f[1]}, {"李四", "+86 " + nobody.substring(0, 3) + " " + nobody.substring(3)},
                {"小王", other[1]}, {"单位", "01062345678"}};
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        SocialTestSupport.login(me[1]);
        friend = SocialTestSupport.connect(f[0]);
        SocialTestSupport.befriend(friend, null);

        // Only onCreate runs here, so the contact list can be inspected before the start and
        // resume steps.
        ActivityController<RecommendFriendActivity> ctl = Robolectric.buildActivity(RecommendFriendActivity.class).create();
        RecommendFriendActivity act = ctl.get();
        // While matching runs in the background, the contacts the search filters keep their order.
        Field all = RecommendFriendActivity.class.getDeclaredField("mAllPhoneContacts");
        all.setAccessible(true);
        List<Contact> searched = (List<Contact>) all.get(act);
        // After pending posted work settles, the list still opens with the book's first entry.
        SocialTestSupport.awaitPost();
        assertEquals("老张", searched.get(0).name);
        // Finishes the lifecycle so the activity shows the matched results in its list.
        ctl.start().postCreate(null).resume().visible();
        final ListView list = act.findViewById(R.id.contact_list);
        await("matched", () -> list.getAdapter() != null);
        // Addable users first, friends last; the landline is left out.
        assertEquals("小王:ADD 李四:INVITE 老张:FRIEND", names(list));
        // Row 1 is the unregistered contact, and its phone is the bare eleven-digit number.
        assertEquals(nobody, ((Contact) list.getAdapter().getItem(1)).phone);

        // An addable user opens the friend request.
        list.getOnItemClickListener().onItemClick(list, null, 0, 0);
        await("request dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // Typing part of a name keeps the matching contacts.
        ((AutoCompleteTextView) act.findViewById(R.id.search_txt)).setText("李");
        await("filtered", () -> "李四:INVITE".equals(names(list)));
    }
}
