/*
 * Checks that the configured XMPP strategy's onError shows an error as a toast prefixed with
 * "操作失败：". A conflict shows "user already exists", while not_authorized shows its condition name
 * as is. The main looper is idled after each call, before the latest toast is read.
 */
package com.dranenix.mobileloc.xmpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
}
