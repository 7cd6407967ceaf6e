package com.dranenix.mobileloc.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dranenix.mobileloc.cache.MemCacheHolder;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.inner.XmppConfig;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XmppCacheStrategyTest {

    @Test
    public void xmppErrorsAreShownAsVidExceptions() {
        XmppConfig.get().getXmppStrategy().onError(new XMPPException(new XMPPError(XMPPError.Condition.conflict)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("操作失败：user already exists", ShadowToast.getTextOfLatestToast());
        XmppConfig.get().getXmppStrategy().onError(new XMPPException(new XMPPError(XMPPError.Condition.not_authorized)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("操作失败：not-authorized", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userInfoAFriendPublishesReachesTheCache() {
        User friend = new User();
        friend.uid = "4711";
        MemCacheHolder.updateUser(friend);
        XmppConfig.get().getXmppStrategy().updateUserInfo("4711@mobileloc.local", "nick", "阿明", "sex", "M",
                "birth", "0", "uid", "1", "unknownKey", "v");
        assertEquals("阿明", friend.nick);
        assertEquals("M", friend.sex);
        assertEquals(0L, friend.birth.getTime());
        assertEquals("4711", friend.uid);
    }
}
