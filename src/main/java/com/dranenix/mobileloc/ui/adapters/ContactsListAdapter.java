/*
 * Binds a list of Contact objects to rows of the contacts_item layout, showing name, phone, avatar
 * and a label whose text, color and left icon follow the contact's recommendType. Rows are
 * recycled through a Holder kept in the view's tag, so each getView call rebinds every field it
 * sets.
 */
package com.dranenix.mobileloc.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.vos.Contact;

import java.util.List;

public class ContactsListAdapter extends BaseAdapter {
    private List<Contact> mContacts;
    private Context mContext;

    public ContactsListAdapter(List<Contact> contacts, Context context) {
        this.mContacts = contacts;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than the contact itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // A new row is inflated and its child views are looked up once; recycled rows reuse the
        // Holder stored in their tag.
        if (convertView == null) {
            convertView = SysUtil.inflate(R.layout.contacts_item);
            holder = new Holder();
            holder.nameTxt = (TextView) convertView.findViewById(R.id.name);
            holder.phoneTxt = (TextView) convertView.findViewById(R.id.number);
            holder.avatarImg = (ImageView) convertView.findViewById(R.id.head);
            holder.recommendFriendTxt = (TextView) convertView.findViewById(R.id.recommend_friend);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Contact contact = mContacts.get(position);
        holder.nameTxt.setText(contact.name);
        holder.phoneTxt.setText(contact.phone);
        // Contacts without an avatar bitmap get the default_avatar_online drawable, so a recycled
        // row never keeps the previous contact's picture.
        holder.avatarImg.setImageBitmap(contact.avatar == null ? SysUtil.getBitmap(R.drawable.default_avatar_online) : contact.avatar);
        // Each branch sets the label's icon, text and color together; a recommendType outside
        // these three leaves the label as the recycled row last set it.
        if (contact.recommendType == Contact.RecommendType.FRIEND) {
            holder.recommendFriendTxt.setCompoundDrawables(null, null, null, null);
            holder.recommendFriendTxt.setText("已添加");
            holder.recommendFriendTxt.setTextColor(Color.GRAY);
        } else if (contact.recommendType == Contact.RecommendType.INVITE) {
            holder.recommendFriendTxt.setCompoundDrawables(null, null, null, null);
            holder.recommendFriendTxt.setText("邀请");
            holder.recommendFriendTxt.setTextColor(SysUtil.getColor(R.color.darkgreen));
        }else if (contact.recommendType == Contact.RecommendType.ADD) {
            holder.recommendFriendTxt.setCompoundDrawables(SysUtil.getDrawable(R.drawable.add_friend_small),null,null,null);
            holder.recommendFriendTxt.setText("添加");
            holder.recommendFriendTxt.setTextColor(SysUtil.getColor(R.color.ice_blue));
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.add_friend_small);
            // setCompoundDrawables draws a drawable at its own bounds, so the bounds are set to
            // the drawable's minimum size before it is attached to the left side.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.recommendFriendTxt.setCompoundDrawables(drawable,null, null, null);
        }
        return convertView;
    }

    class Holder {
        TextView nameTxt;

        TextView phoneTxt;

        ImageView avatarImg;

        TextView recommendFriendTxt;
    }
}
