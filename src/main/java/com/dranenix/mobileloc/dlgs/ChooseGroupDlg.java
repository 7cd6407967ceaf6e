/*
 * Builds a dialog that moves the roster contact mJid into another group. The spinner lists
 * XmppManager's groups; if the contact has a named group, that one is swapped for the default
 * "我的好友" entry. A trailing add-new-group entry reveals a text field. On OK, the typed or selected
 * name goes to moveToGroup, with the default entry mapped to null. The friend list adapter is
 * refreshed 1000 ms later through MainThreadHandler.
 */
package com.dranenix.mobileloc.dlgs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.exeptions.VBadNetException;
import com.dranenix.mobileloc.ui.adapters.FriendExpandableListAdapter;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.xmpp.XmppManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;

public class ChooseGroupDlg extends BaseDialogBuilder {
    private String mJid;
    private FriendExpandableListAdapter mAdapter;

    public ChooseGroupDlg(Activity context, String jid,FriendExpandableListAdapter adapter) {
        super(context);
        mJid = jid;
        mAdapter=adapter;
    }

    @Override
    public AlertDialog create() {
        setTitle("移动到新分组");
        setBtnName(DialogInterface.BUTTON_POSITIVE, "确定");
        setBtnName(DialogInterface.BUTTON_NEGATIVE, "取消");

        final LayoutInflater li = LayoutInflater.from(mActivity);
        View spinnerView = li.inflate(R.layout.dialog_spinner_message, null);
        setView(spinnerView);

        final Spinner spinner = (Spinner) spinnerView.findViewById(R.id.group);
        final EditText dialogNewGroupName = (EditText) spinnerView.findViewById(R.id.new_group);
        final List<String> groups = XmppManager.get().getGroups();

        // ArrayAdapter built from a List keeps that list as its backing store, so the adapter's
        // remove and add calls below also change groups.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(VLib.app(), R.layout.custom_drop_down_item, groups);
        Roster roster = XmppManager.get().conn().getRoster();
        RosterEntry rosterEntry = roster.getEntry(mJid);
        // Only the contact's first group is looked at.
        Iterator<RosterGroup> iterator = rosterEntry.getGroups().iterator();
        if (iterator.hasNext()) {
            RosterGroup rosterGroup = iterator.next();
            // The contact's current group is removed so it cannot be picked again, and the default
            // entry is added so the contact can leave all groups. For example, groups [A, B] with
            // the contact in A becomes [B, 我的好友, 添加新分组].
            if (rosterGroup.getName()!=null){
                adapter.remove(rosterGroup.getName());
                adapter.add("我的好友");
            }
        }
        adapter.add("添加新分组");

        if (groups.size() == 0) {
            dialogNewGroupName.setVisibility(View.VISIBLE);
        }
        adapter.setDropDownViewResource(R.layout.custom_drop_down_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Because groups shares the adapter's list, groups.size() - 1 is the position of
                // the appended add-new-group entry.
                if (groups.size() == 0 || position == groups.size() - 1) {
                    dialogNewGroupName.setVisibility(View.VISIBLE);
                } else {
                    dialogNewGroupName.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        DialogClickListener dialogClickListener = new DialogClickListener() {
            @Override
            public void onOK(DialogInterface dlg, Bundle data) {
                super.onOK(dlg, data);
                String groupName;
                // The visible text field takes priority over the spinner, matching how the
                // listener above shows it.
                if (dialogNewGroupName.getVisibility() == View.VISIBLE) {
                    groupName = dialogNewGroupName.getText().toString();
                } else {
                    groupName = spinner.getSelectedItem().toString();
                }
                // The default entry stands for having no group, so it is passed to moveToGroup as
                // null.
                if (groupName.equals("我的好友")){
                    groupName=null;
                }
                try {
                    XmppManager.get().moveToGroup(mJid, groupName);
                    // The refresh waits 1000 ms and runs through MainThreadHandler, not directly
                    // after the move call.
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.refreshList();
                        }
                    }, 1000);
                } catch (IOException e) {
                    VidUtil.processException(new VBadNetException());
                }
            }
        };

        setOnClickListener(dialogClickListener);

        return super.create();
    }
}
