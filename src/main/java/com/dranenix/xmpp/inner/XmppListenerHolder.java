package com.dranenix.xmpp.inner;

import android.util.Log;

import com.dranenix.xmpp.listeners.IBaseXmppListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered app listeners. Events are handed out on the calling (Smack) thread; listeners
 * that touch views hop to the main thread themselves.
 */
public class XmppListenerHolder {

	public interface IXmppListenerExecutor<T> {
		void execute(T listener);
	}

	private static final CopyOnWriteArrayList<IBaseXmppListener> sListeners = new CopyOnWriteArrayList<IBaseXmppListener>();

	public static void addListener(IBaseXmppListener listener) {
		sListeners.addIfAbsent(listener);
	}

	public static void removeListener(IBaseXmppListener listener) {
		sListeners.remove(listener);
	}

	/**
	 * Calls executor for every registered listener of the given type. A listener that throws is
	 * logged and does not keep the event from the others.
	 */
	public static <T> void callListeners(Class<T> type, IXmppListenerExecutor<T> executor) {
		for (IBaseXmppListener listener : sListeners) {
			if (type.isInstance(listener)) {
				try {
					executor.execute(type.cast(listener));
				} catch (RuntimeException e) {
					Log.e("XmppListenerHolder", "listener " + listener + " failed", e);
				}
			}
		}
	}
}
