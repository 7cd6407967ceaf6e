/*
 * Runs one long scenario on the friends screen against the live server. The app user logs in, two
 * other accounts connect and befriend it, one in a named group and one without a group; the first
 * sends a message and the second goes offline. The test checks group names, remarks, the unread
 * badge and online icons, then drives each row popup (rename friend, delete, move to a new group,
 * rename that group twice), checking the roster after each step. Rows are found through the
 * ExpandableListView's flat positions and popups through the window manager shadow's views;
 * destroying the screen must bring the adapter listener count back to where it was.
 */
package com.dranenix.mobileloc.activities;

import static com.dranenix.mobileloc.SocialTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.SocialTestSupport;
import com.dranenix.mobileloc.ui.adapters.FriendExpandableListAdapter;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.inner.XmppListenerHolder;
import com.dranenix.xmpp.listeners.IBaseXmppListener;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The friends list: groups, online state, unread counts, rename, delete, open a chat, move, rename a group. */
@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {
    /**
     * The friends' own connections; f2 is disconnected mid-test and then reused for a second login
     * as the app user, so tearDown handles either state.
     */
    private XMPPConnection f1, f2;

    @After
    public void tearDown() {
        for (XMPPConnection c : new XMPPConnection[]{f1, f2}) {
            if (c != null) {
                c.disconnect();
            }
        }
        SocialTestSupport.logout();
    }

    /** The shown row of that friend, or null. */
    private static View row(ExpandableListView list, int group, int child) {
        // getFlatListPosition gives a negative value when the child is not in the flattened list,
        // for example under a collapsed group; otherwise subtracting the first visible position
        // gives its index among attached views.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        View v = flat < 0 ? null : list.getChildAt(flat - list.getFirstVisiblePosition());
        // The tag check rejects a view at that index that is not a friend row, such as a group
        // header.
        return v != null && v.getTag() instanceof FriendExpandableListAdapter.ChildViewHolder ? v : null;
    }

    /** The shown row of that group, or null. */
    private static View groupRow(ExpandableListView list, int group) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        View v = list.getChildAt(flat - list.getFirstVisiblePosition());
        return v != null && v.getTag() instanceof FriendExpandableListAdapter.GroupViewHolder ? v : null;
    }

    private static void longPress(ExpandableListView list, int group, int child) {
        // Calls the long-click listener directly with the row's flat position and packed id, as a
        // real long press would.
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, group, child),
                list.getFlatListPosition(packed), packed);
    }

    /** A view of the popup shown last. */
    private static View popupItem(Activity act, int id) {
        // Popups are separate windows in the window manager, so views are searched from the last
        // added.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void groupsUnreadRenameDeleteChatAndMove() throws Exception {
        String[] me = SocialTestSupport.register("我", "M");
        final String[] u1 = SocialTestSupport.register("同学甲", "M");
        final String[] u2 = SocialTestSupport.register("老乡乙", "F");
        SocialTestSupport.login(me[1]);
        f1 = SocialTestSupport.connect(u1[0]);
        f2 = SocialTestSupport.connect(u2[0]);
        // The named group is expected as group 1 and the default group as group 0 in the checks
        // below.
        SocialTestSupport.befriend(f1, "同学");
        SocialTestSupport.befriend(f2, null);
        final String j1 = u1[0] + "@mobileloc.local", j2 = u2[0] + "@mobileloc.local";
        // One message before the screen opens, which later shows as a badge count of 1.
        f1.getChatManager().createChat(me[0] + "@mobileloc.local", null).sendMessage("在吗");
        // Offline from here, so its row shows the offline icon.
        f2.disconnect();

        // Baseline, to check after destroy that the screen left no listeners behind.
        int listeners = adapterListeners();
        ActivityController<FriendsActivity> screen = Robolectric.buildActivity(FriendsActivity.class).setup();
        FriendsActivity act = screen.get();
        final ExpandableListView list = act.findViewById(R.id.expandable_list);
        // Both groups must exist and both rows must be laid out with their users bound.
        await("rows", () -> list.getExpandableListAdapter().getGroupCount() == 2
                && row(list, 1, 0) != null && ((FriendExpandableListAdapter.ChildViewHolder) row(list, 1, 0).getTag()).user != null
                && row(list, 0, 0) != null && ((FriendExpandableListAdapter.ChildViewHolder) row(list, 0, 0).getTag()).user != null);
        await("unread badge", () -> {
            // Rebinds the existing row on each poll so an unread count arriving later is drawn
            // into it.
            list.getExpandableListAdapter().getChildView(1, 0, false, row(list, 1, 0), list);
            return ((FriendExpandableListAdapter.ChildViewHolder) row(list, 1, 0).getTag()).badgeView.isShown();
        });
        FriendExpandableListAdapter.ChildViewHolder h1 = (FriendExpandableListAdapter.ChildViewHolder) row(list, 1, 0).getTag();
        FriendExpandableListAdapter.ChildViewHolder h2 = (FriendExpandableListAdapter.ChildViewHolder) row(list, 0, 0).getTag();
        assertEquals("我的好友", ((TextView) list.getChildAt(0).findViewById(R.id.group_name)).getText().toString());
        assertEquals("同学甲", h1.remark.getText().toString());
        assertEquals("1", h1.badgeView.getText().toString());
        assertEquals("老乡乙", h2.remark.getText().toString());
        assertEquals(R.drawable.status_online, shadowOf(h1.netState.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.status_offline, shadowOf(h2.netState.getBackground()).getCreatedFromResId());

        // Rename the friend in the group through the row's popup.
        longPress(list, 1, 0);
        popupItem(act, R.id.remark_name).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText("老同学");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Roster roster = XmppManager.get().conn().getRoster();
        await("renamed", () -> "老同学".equals(roster.getEntry(j1).getName()));

        // Delete the other friend after confirming.
        longPress(list, 0, 0);
        popupItem(act, R.id.delete).performClick();
        // The confirm dialog is a new AlertDialog, so wait until the latest one differs from the
        // rename dialog.
        await("confirm", () -> ShadowAlertDialog.getLatestAlertDialog() != input);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("deleted", () -> roster.getEntry(j2) == null);

        // A tap on a friend opens the chat with them.
        list.performItemClick(row(list, 1, 0), list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // The tap starts the chat screen with that friend's JID as its extra.
        Intent chat = shadowOf(act).getNextStartedActivity();
        assertEquals(ChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(j1, chat.getStringExtra("com.dranenix.extra.JID"));

        // Move the friend into a new group.
        longPress(list, 1, 0);
        popupItem(act, R.id.move_to).performClick();
        final AlertDialog move = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) move.findViewById(R.id.group)).setSelection(1);
        // Spinner item 1 reveals the field for a new group name; wait until it is visible.
        await("new group field", () -> move.findViewById(R.id.new_group).getVisibility() == View.VISIBLE);
        ((EditText) move.findViewById(R.id.new_group)).setText("老朋友");
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Moved, the friend is in exactly one group, the new one.
        await("moved", () -> roster.getEntry(j1).getGroups().size() == 1
                && "老朋友".equals(roster.getEntry(j1).getGroups().iterator().next().getName()));

        // Rename that group: its row was made for the group 同学, gone from the list now.
        renameGroupRow(act, list, "老朋友", "工作");
        // Rename the group, then wait until the roster entry shows the new name.
        await("group renamed", () -> "工作".equals(roster.getEntry(j1).getGroups().iterator().next().getName()));

        // Renamed again, the friend is in the last name only, in the app and on the server.
        renameGroupRow(act, list, "工作", "项目");
        // groupNames prints the list in brackets, so a single entry holding the last name means no
        // earlier name remains.
        await("renamed again", () -> "[项目]".equals(groupNames(roster, j1)));
        // A second connection as the app user's own account reads the roster from the server,
        // showing the change got there too.
        f2 = SocialTestSupport.connect(me[0]);
        assertEquals("[项目]", groupNames(f2.getRoster(), j1));

        // Closed, the list follows no XMPP events any more.
        screen.destroy();
        // Destroying the screen must remove every listener it added.
        assertEquals(listeners, adapterListeners());
    }

    /** The XMPP listeners of friend lists (the list and its status listener). */
    private static int adapterListeners() {
        final int[] n = {0};
        // Counts listeners whose class name starts with the adapter's class name, so its inner and
        // anonymous classes are included.
        XmppListenerHolder.callListeners(IBaseXmppListener.class, l -> {
            if (l.getClass().getName().startsWith(FriendExpandableListAdapter.class.getName())) {
                n[0]++;
            }
        });
        return n[0];
    }

    /** Renames the second group through its row's popup, once the row shows that name. */
    private static void renameGroupRow(Activity act, final ExpandableListView list, final String name, String newName) throws Exception {
        // The group row can still show the old name after the previous change, so wait for it
        // before opening the popup.
        await("row of the group " + name, () -> groupRow(list, 1) != null
                && name.equals(((TextView) groupRow(list, 1).findViewById(R.id.group_name)).getText().toString()));
        long packed = ExpandableListView.getPackedPositionForGroup(1);
        list.getOnItemLongClickListener().onItemLongClick(list, groupRow(list, 1), list.getFlatListPosition(packed), packed);
        popupItem(act, R.id.beizhu).performClick();
        AlertDialog group = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(group).getView()).setText(newName);
        group.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Collects the entry's group names into a list string such as "[name]".
     */
    private static String groupNames(Roster roster, String jid) {
        List<String> names = new ArrayList<>();
        for (RosterGroup g : roster.getEntry(jid).getGroups()) {
            names.add(g.getName());
        }
        return names.toString();
    }
}
