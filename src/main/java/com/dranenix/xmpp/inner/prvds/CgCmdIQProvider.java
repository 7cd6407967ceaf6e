package com.dranenix.xmpp.inner.prvds;

/**
 * Server command IQ (&lt;cmd xmlns='dranenix.xmpp'/&gt;), kept as it came like the query IQ.
 */
public class CgCmdIQProvider extends CgIQProvider {
}
