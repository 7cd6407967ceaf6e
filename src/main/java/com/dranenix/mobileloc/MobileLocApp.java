package com.dranenix.mobileloc;

import android.app.Application;

import com.dranenix.acmn.abs.VLib;
import com.dranenix.mobileloc.xmpp.XmppCacheStrategy;
import com.dranenix.xmpp.XmppManager;

/**
 * The app's Application: sets up the maker's library and the XMPP settings.
 */
public class MobileLocApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		VLib.init(this, Config.DEBUG);
		// once per process: the managers keep the XmppManager they got first
		if (XmppManager.get() == null)
			XmppManager.init(Config.DEBUG, Config.XMPP_HOST, Config.XMPP_PORT, Config.XMPP_DOMAIN, Config.APK_NAME, new XmppCacheStrategy());
	}
}
