/*
 * A started, unbindable Android service that logs the user in over XMPP with stored credentials
 * and uploads location fixes in the background. onCreate registers a connectivity receiver and
 * four XMPP listeners. onStartCommand then either starts location without logging in, or starts
 * location depending on preferences and map state and then logs in on a worker thread. A failed
 * first login starts a chain of retries on DefaultThreadHandler, and a successful login
 * unregisters the receiver. onDestroy reverses the listener and receiver registration and stops
 * location.
 */
package com.dranenix.mobileloc.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.dranenix.acmn.utils.andr.SysUtil;
import com.dranenix.acmn.utils.andr.VLog;
import com.dranenix.acmn.utils.andr.async.DefaultThreadHandler;
import com.dranenix.acmn.utils.andr.async.ThreadPool;
import com.dranenix.mobileloc.Receiver;
import com.dranenix.mobileloc.exeptions.VidException;
import com.dranenix.mobileloc.listeners.FriendRosterListener;
import com.dranenix.mobileloc.listeners.ShowMsgNotifListener;
import com.dranenix.mobileloc.managers.AccManager;
import com.dranenix.mobileloc.managers.LocationManager;
import com.dranenix.mobileloc.managers.MapManager;
import com.dranenix.mobileloc.utils.EncryptUtil;
import com.dranenix.mobileloc.vos.User;
import com.dranenix.xmpp.XmppManager;
import com.dranenix.xmpp.entities.XmppEnums;
import com.dranenix.xmpp.listeners.OnConnectionListener;
import com.dranenix.xmpp.listeners.OnUserStatusListener;

public class LoginLocateService extends Service {

    /**
     * mLocMgr is non-null only between initLocMgr and stopLocMgr, which is why every
     * requestLocation through it checks for null first.
     */
    private LocationManager mLocMgr;                      // 后台定位
    private LocationListener mLocListener;                        // 后台定位

    private IntentFilter mFilter = new IntentFilter();
    /**
     * Gates the retry chain. Once it is false it stays false, so no later retry run logs in.
     */
    private boolean mReconnect = true;
    /**
     * Never reset, so only a failure while it is still 0 starts a retry chain; later first-attempt
     * failures schedule nothing.
     */
    private int mReconnectTimes = 0;
    /**
     * Set when login() starts and cleared once the first attempt ends. It keeps the receiver and
     * onStartCommand from starting overlapping attempts, but it does not cover the retry chain.
     */
    private boolean mIsLoggingIn = false;
    /**
     * Starts true because onCreate always registers the receiver. It lets unregisterReceiver() run
     * from several paths, since unregistering twice throws IllegalArgumentException.
     */
    private boolean mReceiverIsRegistered = true;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // CONNECTIVITY_ACTION broadcasts carry the NetworkInfo under this extra.
                NetworkInfo networkInfo = bundle.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    VLog.i("test", "手机网络：" + (networkInfo.isConnected() ? "有网络连接了" : "断开了网络连接"));
                }
                // Logs in only when the network has just come up, there is no session and no
                // attempt is in progress.
                if (networkInfo != null && networkInfo.isConnected()
                        && !XmppManager.get().isAuthenticated() && !mIsLoggingIn) {
                    login();
                }
            }
        }
    };

    OnConnectionListener.AbsOnConnectionListener mConnectionListener = new OnConnectionListener.AbsOnConnectionListener() {
        @Override
        public void onReconnected() {
            VLog.i("test", "Reconnect Successful!");
            // After a reconnect a fresh fix is requested, but only if location was started.
            if (mLocMgr != null) mLocMgr.requestLocation();
        }
    };

    OnUserStatusListener.AbsOnUserStatusListener mOnUserStatusListener = new OnUserStatusListener.AbsOnUserStatusListener() {
        @Override
        public void onPresenceChanged(String jid, XmppEnums.VPresence presence) {
            if (presence == XmppEnums.VPresence.ONLINE) {
                VLog.i("test", "有好友上线");
                // Uses the singleton directly, so a friend coming online triggers a request even
                // when mLocMgr is null.
                LocationManager.get().requestLocation();
            }
        }
    };

    public LoginLocateService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VLog.i("test", "LoginLocateService onCreate");
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Matches the initial true value of mReceiverIsRegistered.
        registerReceiver(mReceiver, mFilter);
        XmppManager.get().addXmppListener(mConnectionListener);
        XmppManager.get().addXmppListener(mOnUserStatusListener);
        XmppManager.get().addXmppListener(FriendRosterListener.getInstance());
        XmppManager.get().addXmppListener(ShowMsgNotifListener.getInstance());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VLog.i("test", "LoginLocateService onStartCommand " + startId);
        // The intent is null when the system restarts a sticky service, so the null check is
        // needed. For a manual login or when no password is stored, the service only starts
        // location and drops the receiver.
        if ((intent != null && intent.getBooleanExtra("com.dranenix.extra.LOGIN_MANUAL", false))
                || SysUtil.getPref("com.dranenix.extra.PASSWORD") == null) {
            initLocMgr();
            unregisterReceiver();
        } else {
            if (!MapManager.isInstantiated()) {
                // With no MapManager instance, location starts only when the preference allows it
                // or the start came from boot; otherwise the service still logs in but sends no
                // fixes.
                if (SysUtil.getBooleanPref("com.dranenix.pref.EXIT_BUT_SEND_LOCATION") || Receiver.isFromBoot()) {
                    initLocMgr();
                    int freq = SysUtil.getIntPref("com.dranenix.pref.LOC_FREQUENCY");
                    // Any other stored interval, for example 60000, is kept as it is.
                    if (freq == -1 || freq == 30000) {       //默认频率时，后台改为每5分钟定位一次
                        mLocMgr.setLocationInterval(300000);
                    }
                }
            } else {
                initLocMgr();
            }
            if (!mIsLoggingIn) {
                login();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent case above.
        return START_STICKY;
    }

    /**
     * Can run on every start command; mLocListener is reused, so the same listener object is added
     * each time.
     */
    private void initLocMgr() {
        // One listener for the service's life, so a second start command adds no second upload.
        if (mLocListener == null) mLocListener = new LocationListener();
        mLocMgr = LocationManager.get();
        mLocMgr.start();
        mLocMgr.addListener(mLocListener);
    }

    private void stopLocMgr() {
        if (mLocMgr != null) {
            mLocMgr.removeListener(mLocListener);
            mLocMgr.stop();
            // Nulling the field makes the later mLocMgr null checks skip location requests.
            mLocMgr = null;
        }
    }

    private void unregisterReceiver() {
        if (mReceiverIsRegistered) {
            unregisterReceiver(mReceiver);
            mReceiverIsRegistered = false;
        }
    }

    private void login() {
        // Set before the credential check so that the receiver sees an attempt in progress at
        // once.
        mIsLoggingIn = true;
        VLog.i("test", "LoginLocateService:login...");
        final String uid = SysUtil.getPref("com.dranenix.extra.UID");
        final String encodedPwd = SysUtil.getPref("com.dranenix.extra.PASSWORD");
        if (uid != null && encodedPwd != null) {
            // The password is decrypted on the calling thread before the work is handed to the
            // pool.
            final String decodedPwd = EncryptUtil.decryptLocalPwd(encodedPwd);
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rechecked on the worker because a login by another path may have
                        // finished in the meantime.
                        if (!XmppManager.get().isAuthenticated()) {
                            AccManager.get().login(User.AccType.UID.name(), uid, decodedPwd);
                            VLog.i("test", "Service登录成功！");
                            if (mLocMgr != null) mLocMgr.requestLocation();
                            unregisterReceiver();
                        }
                    } catch (Throwable e) {
                        VLog.e("test", "service login err : " + e);
                        // Example: the first retry runs with no delay, and each failure reposts
                        // the runnable after 30000 ms. The 30th failure sets mReconnect false but
                        // still reposts once, and that final run does nothing.
                        if (mReconnectTimes == 0) {
                            // 首次失败后每30秒重试一次，最多30次
                            DefaultThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // mReconnect becomes false on success or on the 30th failed
                                    // retry, and a login by another path (network back) ends it too.
                                    // Retries stop after 30 × 30000 ms, about 15 minutes.
                                    if (mReconnect && !XmppManager.get().isAuthenticated()) {
                                        try {
                                            AccManager.get().login(User.AccType.UID.name(), uid, decodedPwd);
                                            VLog.i("test", "Service重连成功");
                                            mReconnect = false;
                                            if (mLocMgr != null) {
                                                mLocMgr.requestLocation();
                                            }
                                            unregisterReceiver();
                                        } catch (VidException e) {
                                            VLog.e("test", e);
                                            mReconnectTimes++;
                                            VLog.i("test", "Service重连第" + mReconnectTimes + "次");
                                            if (mReconnectTimes == 30) {
                                                mReconnect = false;
                                            }
                                            // Reposts this same runnable, so the counter and the
                                            // flag carry across attempts.
                                            DefaultThreadHandler.post(this, 30000L);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    // Runs on success and on failure alike, while any retry chain carries on
                    // without it.
                    mIsLoggingIn = false;
                }
            });
        } else {
            // Nothing to log in with: no attempt is in flight.
            mIsLoggingIn = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the same instances onCreate added, including the two shared singletons.
        XmppManager.get().removeXmppListener(mConnectionListener);
        XmppManager.get().removeXmppListener(mOnUserStatusListener);
        XmppManager.get().removeXmppListener(FriendRosterListener.getInstance());
        XmppManager.get().removeXmppListener(ShowMsgNotifListener.getInstance());
        stopLocMgr();
        // The registration flag makes this call harmless if a login already unregistered the
        // receiver.
        unregisterReceiver();
        VLog.i("test", "LoginLocateService onDestroy");
    }

    private class LocationListener extends LocationManager.AbsLocationListener {
        @Override
        public void onLocationChanged(Location location) {
            User account = AccManager.get().getCurUser();
            // A fix is uploaded only while logged in with a current user, and a null shareLoc
            // counts as sharing because only the exact string "false" blocks the upload.
            if (XmppManager.get().isAuthenticated() && account != null && !"false".equals(account.shareLoc)) {
                LocationManager.get().uploadLocation(location);
            }
        }
    }
}
