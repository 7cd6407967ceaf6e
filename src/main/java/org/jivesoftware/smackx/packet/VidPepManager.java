/*
 * Rewires the PEP listener that the parent manager registers, so that event handling skips error
 * messages and delayed location events. The constructor reads the parent's private listener and
 * filter by field name, removes that listener, and adds it back under a stricter combined filter.
 * It then adds a second listener under the original filter that only logs packets carrying an
 * error.
 */
package org.jivesoftware.smackx.packet;

import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.java.ReflectUtil;
import com.dranenix.xmpp.exts.LocationExt;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.PEPManager;

public class VidPepManager extends PEPManager{

    public VidPepManager(Connection connection) {
        super(connection);
        // Removing the listener before adding it back means it runs only under the narrowed filter
        // below.
        PacketListener listener = (PacketListener) ReflectUtil.getField(this, "packetListener");
        connection.removePacketListener(listener);
        // Drops error messages and delayed (offline) location events
        PacketFilter liveMessageFilter = new PacketFilter() {
			
			@Override
			public boolean accept(Packet packet) {
				boolean accepted = false;
				if(packet instanceof Message){
					Message msg = (Message)packet;
					if(!msg.getType().equals(Message.Type.error)){
						// The cast needs the parsed event to be a VidPepEvent, which
						// VidPepProvider returns.
						VidPepEvent pepEvent = (VidPepEvent) msg.getExtension("event", "http://jabber.org/protocol/pubsub#event");
						if(pepEvent != null){
							VidPepItem pepItem = (VidPepItem) pepEvent.getPepItem();
							PacketExtension pktExt  = pepItem.getPayload();
							if(pktExt instanceof LocationExt){
			    				// Only location payloads are dropped when delayed; other delayed
			    				// events still pass.
			    				if(packet.getExtension("x", "jabber:x:delay") != null){
									return accepted;
			    				}
							}
						} 
						// A non-error message with no event extension, or with a non-location
						// payload, is accepted here.
						accepted = true;
					}
				}
				return accepted;
			}
		};
		PacketFilter origFilter = (PacketFilter) ReflectUtil.getField(this, "packetFilter");
		// Both filters must accept, so the parent's filter still decides which packets count as
		// PEP events.
		PacketFilter filter = new AndFilter(liveMessageFilter,origFilter);
        connection.addPacketListener(listener, filter);
        PacketListener logPktListener = new PacketListener() {
			
			@Override
			public void processPacket(Packet packet) {
				XMPPError error = packet.getError();
				if(error != null){
					// The error is wrapped in an exception so the log records it with a stack
					// trace.
					VLog.e("test", new XMPPException(packet.getError()));
				}
			}
		};
		// This uses the unnarrowed filter, so errors dropped by liveMessageFilter are still logged.
		connection.addPacketListener(logPktListener, origFilter);
    }

}
