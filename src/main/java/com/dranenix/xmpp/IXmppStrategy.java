/*
 * Callbacks for reporting errors and updating or deleting a user's stored details.
 */
package com.dranenix.xmpp;

public interface IXmppStrategy {

	public void onError(Exception e);

	public void updateUserInfo(String entityUid, String... args);

	public void deleteUserInfo(String entityUid);
}
