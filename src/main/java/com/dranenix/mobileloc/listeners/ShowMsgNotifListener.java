/*
 * Handles each incoming chat message: it saves the message as a chat record and usually posts a
 * status-bar notification showing the sender's rounded avatar, nickname and a text summary.
 * setCurChatUser records the uid of the open chat. onMsgReceived compares the sender with that uid
 * to choose the flag passed to saveChatRecord and whether to skip the notification. notifyMsg is
 * static and can be called directly with a uid and content. getInstance hands out one shared
 * instance.
 */
package com.dranenix.mobileloc.listeners;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.mobileloc.R;
import com.dranenix.mobileloc.activities.ChattingActivity;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.utils.AvatarUtil;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.ChatRecord;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.mobileloc.xmpp.VXmppUtil;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.inner.XmppUtil;
import com.dranenix.xmpp.listeners.OnMsgReceivedListener;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;

public class ShowMsgNotifListener implements OnMsgReceivedListener {
    /**
     * Uid of the user whose chat is open, set by setCurChatUser. While it is null, no sender
     * matches.
     */
    private String uid;

    private static ShowMsgNotifListener uniqueInstance;

    public static ShowMsgNotifListener getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new ShowMsgNotifListener();
        }
        return uniqueInstance;
    }

    private ShowMsgNotifListener() {
    }

    public void setCurChatUser(String uid) {
        this.uid = uid;
    }

    @Override
    public void onMsgReceived(Chat chat, Message msg) {
        // Error messages, and messages with neither extensions nor a body, are ignored completely:
        // no sound, no record and no notification. Any other message plays media before anything
        // else, even when its notification is later suppressed.
        if (msg.getType() != Message.Type.error && (msg.getExtensions().size() != 0 || !TextUtils.isEmpty(msg.getBody()))) {
            VidUtil.playMedia();
            String uid = StringUtils.parseName(chat.getParticipant());
            ChatRecord chatRecord;

            // For the current chat partner, saveChatRecord gets true, and the notification is
            // skipped only if VidUtil.isTopActivity returns true. Otherwise the notification is
            // still shown.
            if (uid.equals(this.uid)) { // 当前正在跟此人聊天
                chatRecord = VXmppUtil.saveChatRecord(chat.getParticipant(), msg, true);
                if (VidUtil.isTopActivity()) {
                    // 当前界面属于聊天界面，即正在跟此人聊天
                    return;
                }
            } else {
                chatRecord = VXmppUtil.saveChatRecord(chat.getParticipant(), msg, false);
            }

            // 显示通知栏消息
            XmppEnums.ChatType type = chatRecord.type;
            // Only TXT, IMAGE and AUDIO records raise a notification. Text shows as is, images as
            // a fixed image label, and audio as a label holding chatRecord.during, so a during of
            // 5 yields a label containing 5. Other types are saved silently.
            if (type == XmppEnums.ChatType.TXT) {
                notifyMsg(chatRecord.uid, chatRecord.data);
            } else if (type == XmppEnums.ChatType.IMAGE) {
                notifyMsg(chatRecord.uid, "【图片】");
            } else if (type == XmppEnums.ChatType.AUDIO) {
                notifyMsg(chatRecord.uid, "【声音" + chatRecord.during + "秒】");
            }
        }
    }

    /**
     * Builds the notification from the custom msg_notification layout and posts it with id 2 and
     * the uid as tag, so each sender has one entry that a newer message replaces.
     */
    public static void notifyMsg(String uid, String content) {
        AccManager.IAccManager accMgr = AccManager.get();
        User fuser = accMgr.getUserInfo(uid);
        String nickname = fuser.displayName();
        Bitmap avatar = AvatarUtil.toRoundCorner(AvatarUtil.getBitmapFromUser(fuser, false));

        Notification n = new Notification();
        n.icon = R.drawable.ic_launcher;
        n.tickerText = nickname + " : " + content;
        n.when = System.currentTimeMillis();
        Intent i = new Intent(VLib.app(), ChattingActivity.class);
        i.putExtra("com.dranenix.extra.NOTIF_ID", 2);
        i.putExtra("com.dranenix.extra.NOTIF_TAG", uid);
        i.putExtra("com.dranenix.extra.JID", XmppUtil.buildJid(uid));//这样子可以获取字段
        
        // The uid, parsed as an int, is the request code, so it must be numeric. FLAG_ONE_SHOT
        // allows the PendingIntent to be sent only once.
        PendingIntent pi = PendingIntent.getActivity(VLib.app(), Integer.parseInt(uid), i, PendingIntent.FLAG_ONE_SHOT);
        RemoteViews contentView = new RemoteViews(VLib.app().getPackageName(), R.layout.msg_notification);
        contentView.setImageViewBitmap(R.id.avatar, avatar);
        contentView.setTextViewText(R.id.nickname, nickname);
        contentView.setTextViewText(R.id.message, content);
        n.contentView = contentView;
        n.contentIntent = pi;
        SysUtil.showNotification(2, uid, n);
    }
}
