/*
 * Builds the chat list's rows from a list of ChatRecord, reusing a chat_item layout per row. The
 * constructor turns two parallel resource arrays into a map from face text to drawable id. getView
 * resets every recycled row, then picks the content by record type: audio label, downscaled
 * picture, HTML, or plain text with faces. Taps on media send a broadcast restricted to this app's
 * package.
 */
package com.dranenix.mobileloc.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.vos.ChatRecord;
import com.dranenix.xmpp.entities.XmppEnums;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat rows, oldest first: the friend's bubbles on the left, one's own on the right. Text
 * shows face names such as [微笑] as their pictures. A voice bubble, tapped, broadcasts
 * NEW_VOICE_NOTICE and a picture IMAGE_CLICK_NOTICE, with the sdcard-relative file in MEDIA_URI,
 * for the chat screen to play or open it.
 */
public class ChatListAdapter extends BaseAdapter {
    /**
     * Matches brackets with no bracket inside: "[微笑]" is one match, and in "[[a]]" only "[a]"
     * matches.
     */
    private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");
    /**
     * decodeSmall halves the picture until its longer side is at most this many pixels.
     */
    private static final int IMG_MAX_SIDE = 240;

    private final Context mContext;
    private final List<ChatRecord> mRecords;
    private final Map<String, Integer> mFaces = new HashMap<String, Integer>();
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    public ChatListAdapter(Context context, List<ChatRecord> records) {
        mContext = context;
        mRecords = records;
        TypedArray ids = context.getResources().obtainTypedArray(R.array.face_ids);
        String[] strs = context.getResources().getStringArray(R.array.face_strs);
        // Pairs names and ids only up to the shorter array; an id read as 0 is skipped when faces
        // are drawn.
        for (int i = 0; i < strs.length && i < ids.length(); i++) {
            mFaces.put(strs[i], ids.getResourceId(i, 0));
        }
        ids.recycle();
    }

    @Override
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = SysUtil.inflate(R.layout.chat_item);
        }
        final ChatRecord rec = mRecords.get(position);
        TextView time = (TextView) convertView.findViewById(R.id.chat_time);
        LinearLayout row = (LinearLayout) convertView.findViewById(R.id.chat_row);
        View bubble = convertView.findViewById(R.id.chat_bubble);
        TextView content = (TextView) convertView.findViewById(R.id.chat_content);
        ImageView img = (ImageView) convertView.findViewById(R.id.chat_img);

        time.setText(rec.sayTime == null ? "" : mTimeFormat.format(rec.sayTime));
        row.setGravity(rec.isSelf ? Gravity.RIGHT : Gravity.LEFT);
        bubble.setBackgroundColor(rec.isSelf ? 0xffc5e1a5 : 0xffffffff);
        // A recycled row may still hold the last record's listener, picture or hidden text, so
        // each one is reset before this record is applied.
        bubble.setOnClickListener(null);
        content.setVisibility(View.VISIBLE);
        img.setVisibility(View.GONE);
        img.setImageBitmap(null);

        if (rec.type == XmppEnums.ChatType.AUDIO) {
            content.setText("语音 " + rec.during + "″");
            // The click listener carries the sdcard-relative path; the receiver resolves it.
            bubble.setOnClickListener(mediaClick("com.dranenix.extra.NEW_VOICE_NOTICE", rec.data));
        } else if (rec.type == XmppEnums.ChatType.IMAGE) {
            content.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
            img.setImageBitmap(decodeSmall(new File(VLib.getSdcardDir(), rec.data).getAbsolutePath()));
            bubble.setOnClickListener(mediaClick("com.dranenix.extra.IMAGE_CLICK_NOTICE", rec.data));
        } else if (rec.type == XmppEnums.ChatType.HTML) {
            content.setText(Html.fromHtml(rec.data));
        } else {
            content.setText(withFaces(rec.data, content));
        }
        return convertView;
    }

    private View.OnClickListener mediaClick(final String action, final String mediaUri) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(action);
                // Limits delivery to this app's own receivers.
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("com.dranenix.extra.MEDIA_URI", mediaUri);
                mContext.sendBroadcast(intent);
            }
        };
    }

    /**
     * Each known face name in the text is covered by its picture, one line high; unknown bracketed
     * text stays as typed.
     */
    private CharSequence withFaces(String text, TextView tv) {
        if (text == null) {
            return "";
        }
        SpannableString ss = new SpannableString(text);
        // Face pictures are 1.3 times the text size, so 40px text gives 52px squares.
        int side = (int) (tv.getTextSize() * 1.3f);
        Matcher m = FACE_PATTERN.matcher(text);
        while (m.find()) {
            Integer resId = mFaces.get(m.group());
            if (resId != null && resId != 0) {
                Drawable d = mContext.getResources().getDrawable(resId);
                d.setBounds(0, 0, side, side);
                ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    private static Bitmap decodeSmall(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the size. For an unreadable file the size stays -1, the loop
        // doesn't run, and the second decode gives null, which leaves the picture empty.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        // For a 1000x600 picture: 1000 → 500 → 250 are still above 240, so sample reaches 8 and
        // the result is about 125x75.
        while (Math.max(opts.outWidth, opts.outHeight) / sample > IMG_MAX_SIDE) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
