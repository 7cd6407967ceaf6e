package com.dranenix.acmn.utils.java;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.jivesoftware.smack.XMPPException;
import org.junit.Test;

import java.io.IOException;
import java.net.ConnectException;

public class CommUtilTest {
    @Test
    public void getCauseFollowsWrappedThrowableOfXmppException() {
        ConnectException refused = new ConnectException("Connection refused");
        XMPPException xe = new XMPPException("connect failed", refused);
        RuntimeException outer = new RuntimeException(xe);

        assertSame(refused, CommUtil.getCause(outer, IOException.class));
        assertSame(xe, CommUtil.getCause(xe, XMPPException.class));
        assertNull(CommUtil.getCause(outer, IllegalStateException.class));
    }
}
