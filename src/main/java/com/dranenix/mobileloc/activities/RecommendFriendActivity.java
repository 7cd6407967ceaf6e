/*
 * Matches address-book phone numbers against registered users and marks each contact as a friend,
 * addable or to invite. onCreate reads and normalizes all phone contacts once, gives their names
 * to the search box and sends a name-to-number map to the server on a worker thread. The returned
 * uids reorder a copy of the list, which is swapped in and shown on the main thread. Tapping a
 * contact either looks up that user and opens a friend request or shares an invitation text, by
 * its recommend type. Typing rebuilds the list one second later from the names the search adapter
 * holds.
 */
package com.dranenix.mobileloc.activities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.MainThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.Config;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.abs.AbsVidActivity;
import com.dranenix.mobileloc.dlgs.BeFriendDlg;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.http.HttpManager;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.ui.adapters.ContactsListAdapter;
import com.dranenix.mobileloc.ui.adapters.CustomArrayAdapter;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.Contact;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.entities.XmppEnums;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 推荐好友（从通讯录中匹配电话号码）
 */
public class RecommendFriendActivity extends AbsVidActivity implements View.OnClickListener {

    /**
     * Columns requested from the phone data table; each *_INDEX constant below is a position in
     * this array and must change with it.
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID};

    private static final int PHONES_DISPLAY_NAME_INDEX = 0;

    private static final int PHONES_NUMBER_INDEX = 1;

    private static final int PHONES_PHOTO_ID_INDEX = 2;

    private static final int PHONES_CONTACT_ID_INDEX = 3;

    /**
     * Filled once in onCreate. The recommend task reorders a copy, which replaces it on the main
     * thread. Matched friends go to the end and addable users go to the front.
     */
    private List<Contact> mAllPhoneContacts;

    private ListView mContactListView;

    private AutoCompleteTextView mSearchTxt;

    /**
     * Replaced each time the list is shown or filtered; item clicks read from the current adapter,
     * so positions index the displayed, possibly filtered, list.
     */
    private ContactsListAdapter mContactsListAdapter;

    private TextView mLoadingTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend_friend);
        initTitle();
        // Keeps the keyboard hidden on entry even though the screen has a search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mSearchTxt = (AutoCompleteTextView) findViewById(R.id.search_txt);
        mLoadingTxt = (TextView) findViewById(R.id.loading);
        mContactListView = (ListView) findViewById(R.id.contact_list);
        // Must run before getPhoneNames and getContactMap, which both read this list.
        mAllPhoneContacts = getPhoneContacts();
        CustomArrayAdapter<String> adapter = new CustomArrayAdapter<String>(RecommendFriendActivity.this, android.R.layout.simple_dropdown_item_1line, getPhoneNames());
        mSearchTxt.setAdapter(adapter);
        final Map<String, String> map = getContactMap();
        // The map is empty only when no contact passed the number filter, since each contact adds
        // one key; the screen then closes with a toast instead of asking the server.
        if (map.size() == 0) {
            MainThreadHandler.makeToast("您没有联系人注册！");
            this.finish();
        } else {
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocks on the network, hence the worker thread; each returned uid is
                        // resolved to a User below.
                        List<String> uids = HttpManager.get().getRecommendUsers(map);
                        // The search reads mAllPhoneContacts on the main thread meanwhile.
                        final List<Contact> contacts = new ArrayList<Contact>(mAllPhoneContacts);

                        for (String uid : uids) {
                            User user = AccManager.get().getUserInfo(uid);
                            // Each uid moves the first contact whose phone string equals the
                            // user's: mutual friends go to the end as FRIEND, others to the front
                            // as ADD. E.g. [A, B, C] with B a friend, then C not, gives [A, C, B],
                            // then [C, A, B].
                            for (int i = 0; i < contacts.size(); i++) {
                                Contact contact = contacts.get(i);
                                if (user.phone.equals(contact.phone)) {
                                    // Breaking right after re-adding keeps the index loop from
                                    // reaching the moved contact again.
                                    contacts.remove(contact);
                                    if (user.relationship != null && user.relationship == XmppEnums.Friendship.BOTH) {
                                        contact.recommendType = Contact.RecommendType.FRIEND;
                                        contacts.add(contacts.size(), contact);
                                    } else {
                                        contact.recommendType = Contact.RecommendType.ADD;
                                        contacts.add(0, contact);
                                    }
                                    // A contact with no address-book photo takes the user's
                                    // avatar, rounded like the others.
                                    if (contact.avatar == null) {
                                        contact.avatar = AvatarUtil.toRoundCorner(AvatarUtil.getBitmapFromUser(user, false));
                                    }
                                    break;
                                }
                            }
                        }

                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Swapped in on the main thread, so from here on search filtering
                                // uses the new order and recommend types.
                                mAllPhoneContacts = contacts;
                                mContactsListAdapter = new ContactsListAdapter(mAllPhoneContacts, RecommendFriendActivity.this);
                                mContactListView.setAdapter(mContactsListAdapter);
                                mLoadingTxt.setVisibility(View.GONE);
                            }
                        });


                    } catch (VidException e) {
                        // No adapter is set for the list when this path runs.
                        VidUtil.processException(e);
                    }
                }
            });

            //event
            mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final Contact contact = (Contact) mContactsListAdapter.getItem(position);
                    if (contact.recommendType == Contact.RecommendType.ADD) {
                        ThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The user is fetched again by account type PHONE and the
                                    // contact's number, taking the first result.
                                    final User friend = HttpManager.get().getUserInfo(User.AccType.PHONE.name(), contact.phone).get(0);
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The dialog is skipped if the activity is finishing
                                            // by the time the lookup returns.
                                            if (!isFinishing()) {
                                                BeFriendDlg addFriendDlg = new BeFriendDlg(RecommendFriendActivity.this, friend, false);
                                                addFriendDlg.show();
                                            }
                                        }
                                    });
                                } catch (VidException e) {
                                    VidUtil.processException(e);
                                }
                            }
                        });
                    } else if (contact.recommendType == Contact.RecommendType.INVITE) {
                        // INVITE contacts get a share text with their name, number and the latest
                        // APK address; FRIEND contacts do nothing on tap.
                        VidUtil.share(("Hello," + contact.name + "(" + contact.phone + ")，有款软件很不错，我正在使用，强烈推荐！软件下载地址:") + Config.URL_LATEST_APK, null);
                    }
                }
            });


            // Suggestions appear from the first typed character.
            mSearchTxt.setThreshold(1);

            mSearchTxt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Closes the suggestion popup; each edit schedules its own rebuild one second
                    // later.
                    RecommendFriendActivity.this.mSearchTxt.dismissDropDown();
                    //延时一秒后再过滤
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CustomArrayAdapter<String> adapter = ((CustomArrayAdapter<String>) mSearchTxt.getAdapter());
                            List<String> phoneNames = new ArrayList<String>();
                            // The names the search adapter holds at that moment decide which
                            // contacts are kept.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                phoneNames.add(adapter.getItem(i) + "");
                            }
                            List<Contact> filteredContacts;
                            // Empty text shows the full list; otherwise each name picks its first
                            // contact with that name, in adapter order.
                            if (s.length() == 0) {
                                filteredContacts = mAllPhoneContacts;
                            } else {
                                filteredContacts = getFilteredContacts(mAllPhoneContacts, phoneNames);
                            }
                            mContactsListAdapter = new ContactsListAdapter(filteredContacts, RecommendFriendActivity.this);
                            mContactListView.setAdapter(mContactsListAdapter);
                        }
                    }, 1000);
                }
            });
        }
    }

    private void initTitle() {
        ImageButton left = (ImageButton) findViewById(R.id.nav_left);
        left.setImageDrawable(getResources().getDrawable(R.drawable.selector_left_arrow));
        left.setOnClickListener(this);
        findViewById(R.id.nav_right).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("推荐好友");
    }


    /**
     * 获取全部通讯录联系人
     */
    private List<Contact> getPhoneContacts() {
        List<Contact> contacts = new ArrayList<Contact>();

        ContentResolver resolver = this.getContentResolver();

        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION, null,
                null, null);

        if (phoneCursor != null) {
            while (phoneCursor.moveToNext()) {

                String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX);

                if (!TextUtils.isEmpty(phoneNumber)) {

                    // Numbers are reduced to their last 11 characters: spaces are removed, numbers
                    // starting with 0 or shorter than 11 are dropped, and the kept tail must start
                    // with 1. E.g. "+86 139 1234 5678" becomes 13912345678, while "010 6666 7777"
                    // is dropped for its leading 0.
                    phoneNumber = phoneNumber.replace(" ", "");
                    if (phoneNumber.charAt(0) == '0') {
                        continue;
                    }
                    if (phoneNumber.length() < 11) {
                        continue;
                    }
                    phoneNumber = phoneNumber.substring(phoneNumber.length() - 11, phoneNumber.length());

                    if (phoneNumber.charAt(0) != '1') {
                        continue;
                    }
                    String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);

                    Long contactId = phoneCursor.getLong(PHONES_CONTACT_ID_INDEX);

                    Long photoId = phoneCursor.getLong(PHONES_PHOTO_ID_INDEX);

                    Bitmap contactPhoto = null;

                    // Only rows with a positive photo id open the photo stream, looked up by
                    // contact id; a decode that yields null leaves the contact without an avatar.
                    if (photoId > 0) {

                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
                        contactPhoto = BitmapFactory.decodeStream(input);
                        // The stream is closed only when one was returned; a close failure is only
                        // logged.
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                VLog.e("test", e);
                            }
                        }
                        if (contactPhoto != null) {
                            contactPhoto = AvatarUtil.toRoundCorner(contactPhoto);
                        }
                    }

                    Contact contact = new Contact();

                    contact.name = contactName;
                    contact.phone = phoneNumber;
                    contact.avatar = contactPhoto;
                    contacts.add(contact);
                }
            }
            // An IllegalStateException while closing the cursor is logged rather than thrown.
            try {
                phoneCursor.close();
            } catch (IllegalStateException e) {
                VLog.e("test", "cursor close err:" + e);
            }
        }
        return contacts;
    }


    /**
     * Names in contact order, duplicates kept, used as the search box suggestions.
     */
    private List<String> getPhoneNames() {
        List<String> result = new ArrayList<String>();
        for (Contact contact : mAllPhoneContacts) {
            result.add(contact.name);
        }
        return result;
    }

    private Map<String, String> getContactMap() {
        // IdentityHashMap compares keys by reference, so two contacts whose equal names are
        // separate String objects both keep their numbers in the map sent to the server.
        Map<String, String> result = new IdentityHashMap<String, String>();
        for (Contact contact : mAllPhoneContacts) {
            result.put(contact.name, contact.phone);
        }
        return result;
    }

    /**
     * For each name in order, adds the first contact in list with an equal name, and the labeled
     * break moves on to the next name; a name with no match adds nothing.
     */
    private List<Contact> getFilteredContacts(List<Contact> list, List<String> names) {
        List<Contact> result = new ArrayList<Contact>();
        for (String name : names) {
            loop:
            {
                for (Contact contact : list) {
                    if (contact.name.equals(name)) {
                        result.add(contact);
                        break loop;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back arrow is handled here; list taps go through the item listener.
        switch (v.getId()) {
            case R.id.nav_left:
                finish();
                break;
        }
    }
}
