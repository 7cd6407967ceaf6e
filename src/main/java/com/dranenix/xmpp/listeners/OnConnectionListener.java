package com.dranenix.xmpp.listeners;

/**
 * Connection state of the logged-in account.
 */
public interface OnConnectionListener extends IBaseXmppListener {

	/** HTTP and XMPP login both succeeded. */
	void onConnected();

	/** The account logged out. */
	void onDisconnected();

	/** The same account logged in elsewhere and this session was closed by the server. */
	void onSameAccount();

	/** The connection broke on the client side (network gone). */
	void onNetClose();

	void onReconnected();

	void onError(Throwable e);

	/**
	 * Empty callbacks; subclasses override what they need.
	 */
	public static abstract class AbsOnConnectionListener implements OnConnectionListener {
		@Override
		public void onConnected() {
		}

		@Override
		public void onDisconnected() {
		}

		@Override
		public void onSameAccount() {
		}

		@Override
		public void onNetClose() {
		}

		@Override
		public void onReconnected() {
		}

		@Override
		public void onError(Throwable e) {
		}
	}
}
