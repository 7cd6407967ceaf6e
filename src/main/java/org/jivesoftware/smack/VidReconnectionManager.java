/*
 * Keeps an XMPP connection alive through one static instance that hooks into each Connection as it
 * is created. It reacts to connection-closed callbacks, connectivity broadcasts, and outgoing IQ
 * requests that get no reply. NORMAL mode reconnects only when the connection is down, with up to
 * TRY_CNT fixed-interval tries. BROKEN mode is entered on a reply timeout, a 502 remote-server
 * error or a stream error. It forces disconnect, connect and login, and retries with growing
 * delays. closeXmppManually suppresses reconnecting, and the next connectionClosed then removes
 * every hook.
 */
package org.jivesoftware.smack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.acmn.utils.andr.FLog;
import com.dranenix.acmn.utils.andr.NetUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.DefaultThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.acmn.utils.java.CommUtil;
import com.dranenix.xmpp.XmppErrorCode;

import java.net.SocketException;
import java.util.Random;
import java.util.Set;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Automatically reconnects to the server when the connection is closed unexpectedly
 * or when the network state changes.
 */
public class VidReconnectionManager extends BroadcastReceiver implements ConnectionListener,
        PacketInterceptor {

    /**
     * Set by closeXmppManually and cleared whenever a new connection is created.
     */
    private static boolean sCloseManually = false;
    /**
     * NORMAL-mode limit: the tenth failed attempt of one chain reports reconnectionFailed instead
     * of retrying, and TRY_INTERVAL is the gap between tries in milliseconds.
     */
    private static int TRY_CNT = 10;
    private static int TRY_INTERVAL = 10 * 1000;

    private static int MOD_CABLE_NORMAL = 1;
    private static int MOD_CABLE_BROKEN = 2; //网线被拔
    //MOD_CABLE_BROKEN模式，则持续尝试重连
    private static int mod = MOD_CABLE_NORMAL;

    /**
     * Created when the class loads so the static block below can register it.
     */
    private static VidReconnectionManager sInstance = new VidReconnectionManager();
    
    static {
        ConnectionCreationListener connectionCreationListener = new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                // The newest connection replaces any earlier one, and a manual close from a
                // previous connection no longer blocks reconnecting.
                sInstance.mConn = connection;
                sCloseManually = false;
                connection.addConnectionListener(sInstance);

                // Only IQ requests are watched: a get or set always gets a result or an error, while
                // a chat message or an IQ answer gets no reply with its id.
                PacketFilter pktFilter = new AndFilter(new PacketTypeFilter(IQ.class),new OrFilter(new IQTypeFilter(IQ.Type.GET),new IQTypeFilter(IQ.Type.SET)));
                connection.addPacketInterceptor(sInstance, pktFilter);
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // Registered on the application context; it is unregistered only in
                // connectionClosed after a manual close.
                VLib.app().registerReceiver(sInstance, filter);
                
            }
        };
        
        Connection.addConnectionCreationListener(connectionCreationListener);
        
    }

    /**
     * Base delay of 5 to 15 seconds (nextInt(11) gives 0 to 10), picked once for the singleton, so
     * timeDelay's steps are fixed multiples of it.
     */
    private int randomBase = new Random().nextInt(11) + 5;
    private int attempts = 0;
    private Connection mConn;

    /**
     * Only sets the flag and doesn't close anything; set it before closing so connectionClosed
     * tears down the hooks instead of reconnecting.
     */
    public static void closeXmppManually() {
        sCloseManually = true;
        FLog.d("手工关闭连接。。");
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bdl = intent.getExtras();
        Set<String> set = bdl.keySet();

        StringBuilder sb = new StringBuilder();
        for (String s : set) {
            sb.append(s).append("=").append(bdl.get(s)).append(";\n");
        }

        VLog.d("test", "网络变化:" + sb);
        FLog.d("网络变化:" + sb);
        // The connectivity broadcast carries its NetworkInfo under this key; nothing happens
        // unless it reports connected.
        NetworkInfo info = bdl.getParcelable("networkInfo");

        if (!sCloseManually && mConn!=null && mConn.isReconnectionAllowed()) {
            if (info != null && info.isConnected()) {
                // In BROKEN mode the connected flag can't be trusted, so reconnect regardless; in
                // NORMAL mode reconnect only if the connection is down.
                if(mod == MOD_CABLE_BROKEN) {
                    FLog.d("网络变化，但是网线被拔，立即重连");
                    reconnect();
                } else {
                    if(!mConn.isConnected()) {
                        FLog.d("网络变化，上次没有处于连接，立即重连");
                        reconnect();
                    }
                }
            }
        }

    }

    /**
     * attempts counts across all retries of this instance. With base 10, attempts 1-7 give 10,
     * 8-13 give 60, and 14 and above give 300 (seconds).
     */
    private int timeDelay() {
        attempts++;
        return 
                attempts > 13 ? this.randomBase * 6 * 5 :
                    attempts > 7 ? this.randomBase * 6 :
                        this.randomBase;
    }

    private void reconnect() {
        // Each call posts a fresh runnable with its own cnt; retries repost this same runnable, so
        // cnt counts failures across one chain.
        DefaultThreadHandler.post(new Runnable() {

            private int cnt = 0;
            
            @Override
            public void run() {
                // Without network the chain ends and drops back to NORMAL; a later connectivity
                // broadcast starts a new one.
                if (!NetUtil.isNetworkAvailable()) {
                    mod = MOD_CABLE_NORMAL;
                    return;
                }
                
                if (sCloseManually || (mConn!=null && !mConn.isReconnectionAllowed()) ) {
                    return;
                }
                
                try {
                    // Locking the connection keeps two chains from connecting or logging in at the
                    // same time.
                    synchronized (mConn) {
                        // A possibly dead socket is closed first, then connect and login with the
                        // stored credentials, after which the mode returns to NORMAL.
                        if(mod == MOD_CABLE_BROKEN) {
                            FLog.d("网线被拔,直接开始重连....");
                            if(mConn.isConnected()) {
                                FLog.d("网线被拔,先断开连接。。");
                                mConn.disconnect();
                            }

                            FLog.d("网线被拔,重新开始连接");
                            mConn.connect();

                            ConnectionConfiguration conf = mConn.getConfiguration();
                            FLog.d("reconnect username:" + conf.getUsername());
                            mConn.login(conf.getUsername(), conf.getPassword(), conf.getResource());

                            mod = MOD_CABLE_NORMAL;

                        } else {
                            if (!mConn.isConnected()) {
                                FLog.d("开始重连....");
                                mConn.connect();
                            }
                        }

                        // Covers a fresh connect in NORMAL mode and a connection that is up but
                        // not logged in.
                        if (!mConn.isAuthenticated()) {
                            FLog.d("开始登陆....");
                            ConnectionConfiguration conf = mConn.getConfiguration();
                            FLog.d("reconnect username:"+conf.getUsername());
                            mConn.login(conf.getUsername(), conf.getPassword(), conf.getResource());
                            FLog.d("重连登陆成功!");
                        }

                        // All listeners are notified, this instance included, whose callback is
                        // empty.
                        for (ConnectionListener listener : mConn.connectionListeners) {
                            listener.reconnectionSuccessful();
                        }
                        return; //成功
                    }
                } catch (final IllegalStateException e) {
                    // Treated as an already logged-in session: the chain ends with no retry and no
                    // listener call.
                    FLog.d("reconnetion error:重连时重复登陆,不再重复连接", e);
                }  catch (final XMPPException e) {
                    XMPPError xmppErr = e.getXMPPError();
                    StreamError streamErr = e.getStreamError();
                    if(xmppErr == null) {
                        FLog.d("xmpp reconnection error:" + CommUtil.formatException(e));
                    }
                    
                    // A 502 remote-server error or any stream error switches to BROKEN; other
                    // errors keep the current mode.
                    if(xmppErr != null && xmppErr.getCode()==XmppErrorCode.ERR_REMOTE_SERVER_ERROR) {
                        FLog.d("拔网线重连错误[xmpp502]，将继续重连:"+e);
                        mod = MOD_CABLE_BROKEN;
                    } else if(streamErr != null) {
                        FLog.d("拔网线重连错误[auth error["+streamErr.getCode()+"]，将继续重连:"+e);
                        mod = MOD_CABLE_BROKEN;
                    }


                    // mod may already be BROKEN from the reply watchdog, so any XMPPException then
                    // takes the backoff path and retries with no limit.
                    if(mod == MOD_CABLE_BROKEN) {
                        FLog.d("拔网线重连错误，将继续重连:"+e);
                        int delay = timeDelay();
                        for (ConnectionListener listener : mConn.connectionListeners) {
                            listener.reconnectingIn(delay);
                        }
                        // timeDelay gives seconds, so 60 becomes 60000 ms here.
                        DefaultThreadHandler.post(this, delay * 1000L);
                        return; //继续尝试重连
                    }

                    FLog.d("重连时发生错误,将继续重连"+e);
                    cnt++;
                    // The first failure leaves cnt at 1 and retries in 10 s; the tenth leaves cnt
                    // at 10, fails this check and falls through to reconnectionFailed.
                    if(cnt < TRY_CNT) {
                        for (ConnectionListener listener : mConn.connectionListeners) {
                            listener.reconnectingIn(TRY_INTERVAL / 1000);
                        }
                        DefaultThreadHandler.post(this, TRY_INTERVAL);
                        return; //继续尝试重连
                    }
                    
                    Log.e("test", "xmpp reconnect error", e);
                    for (ConnectionListener listener : mConn.connectionListeners) {
                        listener.reconnectionFailed(e);
                    }
                }
            }
        });
    }

    @Override
    public void connectionClosed() {
        // After a manual close, everything registered in connectionCreated is removed and mConn is
        // cleared, so later broadcasts do nothing.
        mod = MOD_CABLE_NORMAL;
        if(sCloseManually) {
            VLib.app().unregisterReceiver(sInstance);
            mConn.removeConnectionListener(sInstance);
            mConn.removePacketInterceptor(sInstance);
            mConn = null;
        } else if (NetUtil.isNetworkAvailable()) {
            reconnect();
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        mod = MOD_CABLE_NORMAL;
        //手工关闭连接时不自动重连
        if (!sCloseManually) {
           
            // Only socket errors trigger a reconnect here, after a two-minute wait; when it fires,
            // the manual flag, connection state and network are checked again.
            if (e instanceof SocketException) {
                if(NetUtil.isNetworkAvailable()) {
                    FLog.d("服务端断开连接，2分钟后自动重连...");
                    DefaultThreadHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            FLog.d("服务端断开连接后自动重连...");
                            if(!sCloseManually) {
                                if (!isReconnectionAllowed()) {
                                    return;
                                }

                                if (NetUtil.isNetworkAvailable()) {
                                    reconnect();
                                }
                            }
                        }
                    }, 2*60*1000L); //多缓冲2分钟
                    
                }
            }
        }
    }

    private boolean isReconnectionAllowed() {
        // False when there is no connection, it is already connected, or it forbids reconnection.
        return mConn != null && !mConn.isConnected() && mConn.isReconnectionAllowed();
    }

    /**
     * Left empty: this class only emits these callbacks to the connection's listeners.
     */
    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void interceptPacket(final Packet packet) {
        // Reply watchdog for the outgoing packets the filter passes (IQ requests). The collector for
        // a packet with the same ID is made here, before the packet is sent, so an early reply is not
        // missed; a pool thread waits for it. No reply within the timeout while the network is
        // up switches to BROKEN and reconnects. It is skipped while already BROKEN so one outage
        // triggers one reconnect chain.
        if( mod != MOD_CABLE_BROKEN && 
            NetUtil.isNetworkAvailable() && 
            (packet instanceof Message || packet instanceof IQ)  ) {
            final PacketCollector collector=mConn.createPacketCollector(new PacketIDFilter(packet.getPacketID()));
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Blocks a pool thread for up to the reply timeout; cancel then removes the
                    // collector from the connection whether a reply came or not.
                    Packet result=collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
                    collector.cancel();
                    
                    if (result == null && NetUtil.isNetworkAvailable()) {
                        if(packet instanceof Message) {
                            FLog.d("发送message没有回复，网线被拔了。。。");
                        }  else if(packet instanceof IQ) {
                            FLog.d("发送IQ没有回复，网线被拔了。。。");
                        }
                        // The network is up but the reply never came, so the link is treated as
                        // dead and a forced reconnect starts.
                        mod = MOD_CABLE_BROKEN;
                        reconnect();
                    }
                }
            });
        }
        
    }

}
