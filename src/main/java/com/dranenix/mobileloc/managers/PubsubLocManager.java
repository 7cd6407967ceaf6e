/*
 * Publishes the current user's location to an XMPP pubsub leaf node and subscribes to other users'
 * location nodes, passing received payloads on to registered listeners. Both pub and sub first
 * make sure the shared collection root node exists, then fetch or create the per-uid leaf node
 * under it. pub caches its own leaf and publishes one item. sub attaches a per-uid wrapper
 * listener and subscribes the current user's JID. unsub detaches that wrapper and removes the
 * user's subscriptions. The PubSubManager is static and is built from the XmppManager connection
 * each time the class is constructed. The wrapper listeners fan events out to the
 * OnLocationReceivedListener list.
 */
package com.dranenix.mobileloc.managers;

import com.dranenix.acmn.utils.andr.FLog;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.mobileloc.Const;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.utils.VidUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.mobileloc.xmpp.VXmppUtil;
import com.dranenix.xmpp.IXmppManager;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.exts.LocationExt;
import com.dranenix.xmpp.inner.XmppUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.NodeType;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;

public class PubsubLocManager {
	private static final String TAG = "PubsubLocManager";
	/**
	 * Static, but reassigned by every constructor call to a manager bound to the connection
	 * returned at that moment.
	 */
	private static PubSubManager pubsubMgr;
	/**
	 * Cached collection node; it stays null if both the fetch and the creation fail, so the next
	 * pub or sub tries again.
	 */
	private Node mRootNode;
	/**
	 * The current user's own leaf node, cached after the first pub that fetches or creates it.
	 */
	private LeafNode mMyLocNode;
	private static PubsubLocManager sInstance = null;

	/**
	 * The connection is read once here, so this instance keeps talking through whatever conn()
	 * returned at construction.
	 */
	public PubsubLocManager() {
		IXmppManager xmppMgr = XmppManager.get();
		XMPPConnection conn = xmppMgr.conn();
		pubsubMgr = new PubSubManager(conn, Const.PUBSUB_SERVICE);
	}

	/**
	 * Lazily creates one shared instance on the first call; later calls return that same object.
	 */
	public static PubsubLocManager get() {
		if (sInstance == null) {
			sInstance = new PubsubLocManager();
		}
		return sInstance;
	}

	/**
	 * publish my location,<br>if not created, just create it first
	 */
	public void pub(LocationExt locExt) {
		// The root is ensured first because the leaf's configuration form names it as its
		// collection.
		if (mRootNode == null) {
			mRootNode = createLocRootNode();
		}
		if (mMyLocNode == null) {
			AccManager.IAccManager accMgr = AccManager.get();
			String me = accMgr.getCurUser().uid;
			// getNode returns null both for a missing node and for any XMPP error, so a failed
			// lookup also leads to a creation attempt.
			Node myNode = getNode(me);
			if (myNode == null) {
				mMyLocNode = createUserLocationNode(me);
			} else {
				mMyLocNode = (LeafNode) myNode;
			}
		}
		// The node could be neither fetched nor created (the error is already reported).
		if (mMyLocNode == null)
			return;
		// Every publish reuses the item id "current" for the single location payload.
		Item item = new PayloadItem<LocationExt>("current", locExt);
		mMyLocNode.publish(item);
	}

	/**
	 * subscribe someone's location
	 */
	public synchronized void sub(String uid) {
		if (mRootNode == null) {
			mRootNode = createLocRootNode();
		}

		// The node named after the target uid is created when it cannot be fetched, even though it
		// belongs to another user.
		Node node = getNode(uid);
		if (node == null) {
			node = createUserLocationNode(uid);
		}
		// The node could be neither fetched nor created (the error is already reported).
		if (node == null)
			return;
		// The wrapper is kept per uid so unsub can detach the same instance later; a repeated sub
		// replaces the earlier one.
		ItemEventListenerWrapper itemEventListenerWrapper = new ItemEventListenerWrapper(uid);
		// Detaching the previous wrapper first keeps repeated sub calls from stacking listeners on
		// the node.
		if (nodeListenerMap.containsKey(uid))
			node.removeItemEventListener(nodeListenerMap.get(uid));
		nodeListenerMap.put(uid, itemEventListenerWrapper);
		node.addItemEventListener(itemEventListenerWrapper);
		try {
			// The root collection id is rejected; this exception is not an XMPPException, so it
			// escapes to the caller.
			if ("http://dranenix.com/pubsub/node/location".equals(uid))
				throw new IllegalArgumentException("location can't be subscribed!");
			AccManager.IAccManager accMgr = AccManager.get();
			User me = accMgr.getCurUser();
			// No subscription is made to one's own node, nor when there is no current user.
			if (me != null && !uid.equals(me.uid)) {
				List<Subscription> subscriptionList = node.getSubscriptions();
				boolean subscribed = false;
				for (Subscription subscription : subscriptionList) {
					// This is a substring match, so a subscription JID that contains the bare JID
					// with extra text, such as a resource, still counts.
					if (subscription.getJid().contains(XmppUtil.buildJid(me.uid))) {
						subscribed = true;
						break;
					}
				}
				if (!subscribed)
					node.subscribe(XmppUtil.buildJid(me.uid));
			}
		} catch (XMPPException e) {
			try {
				VXmppUtil.processXmppException(e);
			} catch (VidException e1) {
				VidUtil.processException(e1);
			}
		}
	}

	/**
	 * unsubscribe someone's location
	 */
	public synchronized void unsub(String uid) {
		// Unlike sub, this never creates the root or the node; an unknown uid does nothing.
		Node node = getNode(uid);
		if (node != null) {
			// A subscription left from an earlier session has no listener here.
			if (nodeListenerMap.containsKey(uid))
				node.removeItemEventListener(nodeListenerMap.get(uid));
			nodeListenerMap.remove(uid);
			try {
				AccManager.IAccManager accMgr = AccManager.get();
				User me = accMgr.getCurUser();
				List<Subscription> subscriptionList = node.getSubscriptions();
				// Every subscription containing the user's JID is removed, not only the first.
				for (Subscription subscription : subscriptionList) {
					if (subscription.getJid().contains(XmppUtil.buildJid(me.uid))) {
						try {
							String jid = subscription.getJid();
							String subId = subscription.getId();
							VLog.d("test", "subscriptions:" + jid + "/" + subId);
							// Tries the subscription-id form first; on an XMPPException it retries
							// with the JID alone.
							node.unsubscribe(jid, subId);
						} catch (XMPPException e) {
							VLog.d("test", e);
							node.unsubscribe(subscription.getJid());
						}
					}
				}
			} catch (XMPPException e) {
				try {
					VXmppUtil.processXmppException(e);
				} catch (VidException e1) {
					VidUtil.processException(e1);
				}
			}
		}
	}

	/**
	 * Failures are logged as warnings and turned into null, which callers read as "node absent".
	 */
	private Node getNode(String nodeId) {
		try {
			return pubsubMgr.getNode(nodeId);
		} catch (XMPPException e) {
			VLog.w(TAG, e);
			return null;
		}
	}

	/**
	 * Removes every item from the node, with errors going through the same exception handling as
	 * node creation.
	 */
	private void deleteAllItem(LeafNode node) {
		try {
			node.deleteAllItems();
		} catch (XMPPException e) {
			try {
				VXmppUtil.processXmppException(e);
			} catch (VidException e1) {
				VidUtil.processException(e1);
			}
		}
	}

	/**
	 * Fetches the collection root or creates it without payload delivery or persistence,
	 * restricted by presence access; returns null if both steps fail.
	 */
	private Node createLocRootNode() {
		Node locRoot = getNode("http://dranenix.com/pubsub/node/location");
		if (locRoot == null) {
			try {
				ConfigureForm form = new ConfigureForm(FormType.submit);
				form.setPersistentItems(false);
				form.setDeliverPayloads(false);
				form.setNodeType(NodeType.collection);
				form.setAccessModel(AccessModel.presence);
				form.setNotifyConfig(false);
				form.setNotifyDelete(false);
				form.setNotifyRetract(false);
				locRoot = pubsubMgr.createNode("http://dranenix.com/pubsub/node/location", form);
			} catch (XMPPException e) {
				try {
					VXmppUtil.processXmppException(e);
				} catch (VidException e1) {
					VidUtil.processException(e1);
				}
			}
		}
		return locRoot;
	}

	/**
	 * The leaf node delivers payloads with notifications and sends the last published item to new
	 * subscribers. Returns null when the server refuses or fails the creation.
	 */
	private LeafNode createUserLocationNode(String nodeId) {
		LeafNode leafNode = null;
		try {
			ConfigureForm form = new ConfigureForm(FormType.submit);
			form.setPersistentItems(false);
			form.setDeliverPayloads(true);
			form.setNodeType(NodeType.leaf);
			form.setAccessModel(AccessModel.presence);
			form.setNotifyConfig(false);
			form.setNotifyRetract(false);
			form.setCollection("http://dranenix.com/pubsub/node/location");
			form.setChildrenMax(1);
			// setAnswer only accepts variables already present in the form, so the field is
			// declared before its value is set.
			FormField field = new FormField("pubsub#send_last_published_item");
			field.setType("boolean");
			form.addField(field);
			form.setAnswer("pubsub#send_last_published_item", true);
			leafNode = (LeafNode) pubsubMgr.createNode(nodeId,
					form);
			} catch (XMPPException e) {
			try {
				VXmppUtil.processXmppException(e);
			} catch (VidException e1) {
				VidUtil.processException(e1);
			}
		}
		// This listener only writes a debug log line for each event on a newly created node.
		if (leafNode != null) leafNode.addItemEventListener(new ItemEventListener<Item>() {

			@Override
			public void
					handlePublishedItems(ItemPublishEvent<Item> evt) {
				VLog.d("test", "itemevt to create:" + evt.toString());
			}
		});
		return leafNode;
	}

	// Events are dispatched on the connection's thread while listeners come and go on others.
	private List<OnLocationReceivedListener> mLocationReceivedListeners = new CopyOnWriteArrayList<OnLocationReceivedListener>();

	/**
	 * Maps a subscribed uid to its attached wrapper; it is only touched inside the synchronized
	 * sub and unsub.
	 */
	private Map<String, ItemEventListenerWrapper> nodeListenerMap = new HashMap<String, ItemEventListenerWrapper>();

	/**
	 * Each node gets its own wrapper so that events can be reported along with the uid they were
	 * subscribed under.
	 */
	class ItemEventListenerWrapper implements ItemEventListener<PayloadItem<LocationExt>> {
		String uid;

		public ItemEventListenerWrapper(String uid) {
			this.uid = uid;
		}

		@Override
		public void handlePublishedItems(ItemPublishEvent<PayloadItem<LocationExt>> evt) {
			List<PayloadItem<LocationExt>> items = evt.getItems();
			// Extra items are only logged; the code below forwards just the first item.
			if (items.size() > 1) {
				for (PayloadItem<LocationExt> item : items) {
					VLog.w(TAG, "error items:" + item.toXML());
				}
				FLog.d("too many location item received");
			}
			PayloadItem<LocationExt> item = items.get(0);
			LocationExt locExt = item.getPayload();
			// The copy-on-write list is iterated over a snapshot, so adding or removing listeners
			// during a callback does not change the current round.
			for (OnLocationReceivedListener listener : mLocationReceivedListeners) {
				listener.onLocationReceived(uid, locExt);
			}
		}

	}

	public void addOnLocationReceivedListener(OnLocationReceivedListener listener) {
		mLocationReceivedListeners.add(listener);
	}

	public void removeOnLocationReceivedListener(OnLocationReceivedListener listener) {
		mLocationReceivedListeners.remove(listener);
	}

	/**
	 * Called with the uid passed to sub and the location payload of the first published item.
	 */
	public interface OnLocationReceivedListener {
		void onLocationReceived(String uid, LocationExt locExt);
	}
}
